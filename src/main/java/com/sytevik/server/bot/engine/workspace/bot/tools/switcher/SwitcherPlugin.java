/*
 * Exposes the bot's operator switcher to scripts: it reports the operators stored for this bot and
 * passes init, close, confirm and the active check to the bot's switcher controller. Operator data
 * comes from ServiceUser keyed by the bot id and is loaded again on every call, because nothing is
 * cached here.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.switcher;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SwitcherPlugin extends AbstractPlugin {

   public static final String NAME = "switcher";

   // ---------------------------------------------------------------------------------------
   //     c o n s t r u c t o r
   // ---------------------------------------------------------------------------------------


   public SwitcherPlugin(final Bot bot)  {
      super(bot);
   }

   // ----------------------------------------------------------------------------------
   //    m e t h o d s
   // ----------------------------------------------------------------------------------

   public Map<String, Object> getInfo(){
      // countOperators loads the operator list itself, so building this map queries the operators
      // twice.
      final Map<String, Object> info = new HashMap<>();
      info.put("operators_count", countOperators());
      info.put("operators", getOperators());
      return info;
   }

   // ----------------------------------------------------------------------------------
   //    g e t s / s e t s
   // ----------------------------------------------------------------------------------

   public boolean isEmpty(){
      return  countOperators() == 0;
   }

   public int countOperators(){
      return getOperators().size();
   }

   public Collection<Map<String, Object>> getOperators(){
      final Collection<Map<String, Object>> response = new LinkedList<>();
      // Without a bot there is no id to query, so the list is empty and isEmpty reports true.
      final Collection<ModelUser> users = super.hasBot() ?
              ServiceUser.instance(super.botId()).getOperators() : new ArrayList<ModelUser>();
      for ( ModelUser user : users ){
         // Each ModelUser is added as a Map<String, Object>, which compiles only because ModelUser
         // is one. The response is a new list, so callers can add or remove entries without
         // changing the loaded collection.
         response.add(user);
      }
      return response;
   }

   public void init(final String message){
      super.bot().switcher().init(message);
   }

   public void close(final String switch_id){
      super.bot().switcher().close(switch_id);
   }

   public void confirm(final String switch_id){
      super.bot().switcher().confirm(switch_id);
   }


   public boolean isActive(){
      return super.bot().switcher().isActive();
   }

}
