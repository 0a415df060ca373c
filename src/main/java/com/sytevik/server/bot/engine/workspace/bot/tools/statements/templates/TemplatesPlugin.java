/*
 * Lets scripts look up block templates by URI and merge data into them. has guards lookups against
 * blank or unknown URIs, and get and merge return Boolean false instead of null when they cannot
 * produce a result, so a script can test the result directly. toArray normalises the data
 * argument, which may arrive as a script array, a JSONArray or JSON text.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.statements.templates;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class TemplatesPlugin extends AbstractPlugin {

   public static final String NAME = "templates";

   // --------------------------------------------------------------------------------------
   //     c o n s t r u c t o r
   // --------------------------------------------------------------------------------------


   public TemplatesPlugin(final Bot bot)  {
      super(bot);
   }



   // ----------------------------------------------------------------------------------
   //    m e t h o d s
   // ----------------------------------------------------------------------------------

   public boolean has(final String template_uri){
      return StringUtils.hasText(template_uri) && super.bot().blocksTemplate().has(template_uri);
   }

   public Object get(final String template_uri){
      if ( has(template_uri) ){
         // The URI is parsed with BotUri.create here, while merge below passes the raw string to
         // the template controller.
         final JSONObject response = super.bot().blocksTemplate().get(BotUri.create(template_uri));
         if ( null != response ){
            return response;
         }
      }
      // false, not null, marks both an unknown URI and a template the controller did not return.
      return false;
   }

   public Object merge(final String template_uri, final Object data, final String next_btn_to_remove ){
      final JSONArray data_array = toArray(data);
      if ( null != data_array ){
         // A blank button name selects the two-argument merge; otherwise the name is passed on as
         // the button to remove.
         if ( !StringUtils.hasText(next_btn_to_remove) ){
            return super.bot().blocksTemplate().merge(template_uri, data_array);
         }
         return super.bot().blocksTemplate().merge(template_uri, data_array, next_btn_to_remove);
      }
      return false;
   }

   // ----------------------------------------------------------------------------------
   //    p r i v a t e
   // ----------------------------------------------------------------------------------


   private JSONArray toArray(final Object data){
      if ( data instanceof ScriptObjectMirror ){
         return JavascriptConverter.forceJSONArray((ScriptObjectMirror) data);
      }
      if ( data instanceof JSONArray ){
         return (JSONArray) data;
      }
      // Any other value is turned into text and parsed only if it reads as a JSON array, such as
      // the string "[1,2]"; a JSON object or plain text gives null, which makes merge return
      // false.
      final String sdata = StringUtils.toString(data);
      if ( StringUtils.isJSONArray(sdata) ){
         return new JSONArray(sdata);
      }
      return null;
   }

}
