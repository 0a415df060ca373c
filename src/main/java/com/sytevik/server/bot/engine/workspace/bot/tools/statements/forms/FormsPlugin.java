/*
 * Gives scripts a narrow view of the named forms kept in the bot's session: get returns a form's
 * data as a JsonItem and close ends it, both going to the BotSession captured when the plugin is
 * built, and toString shows that session.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.statements.forms;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotSession;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.taldaza.commons.util.JsonItem;

public class FormsPlugin extends AbstractPlugin {

   public static final String NAME = "forms";


   // ------------------------------------------------------------------------
   //                      f i e l d s
   // ------------------------------------------------------------------------

   private final BotSession _bot_session;

   public FormsPlugin(final Bot bot)  {
      super(bot);
      _bot_session = bot.session();
   }

   @Override
   public String toString() {
      return _bot_session.toString();
   }

   public JsonItem get(final String form_name) {
      return _bot_session.form(form_name);
   }

   public void close(final String form_name) {
      _bot_session.closeForm(form_name);
   }



}
