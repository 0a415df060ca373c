/*
 * Exposes the bot's session to scripts under the name held in NAME, forwarding every call to the
 * BotSession captured from the bot at construction. Plain keyed values go through put, get and
 * has, while a number slot, a string slot and named forms have their own accessors, and reset
 * clears the session through the same object. Because the reference is taken once, the plugin
 * keeps working on that session object even if the bot later returns a different one.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.session;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotSession;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.taldaza.commons.util.JsonItem;

/**
 * plugin di interazione con la session
 */
public class SessionPlugin extends AbstractPlugin {

   public static final String NAME = "session";


   // ------------------------------------------------------------------------
   //                      f i e l d s
   // ------------------------------------------------------------------------

   private final BotSession _bot_session;

   public SessionPlugin(final Bot bot)  {
      super(bot);
      _bot_session = bot.session();
   }

   @Override
   public String toString() {
      return _bot_session.toString();
   }

   // ------------------------------------------------------------------------
   //                      m e t h o d s
   // ------------------------------------------------------------------------

   /**
    * resetta la sessione del bot
    */
   public void reset() {
      _bot_session.reset();
   }

   /**
    * ritorna l'identificativo univoco della sessione
    */
   public String getId() {
      return _bot_session.id();
   }

   /**
    * Alias of getId, so scripts get the same value whether they call id() or getId().
    */
   public String id(){
      return this.getId();
   }

   /**
    * ritorna la dimensione della sessione (numero di campi)
    */
   public int getSize() {
      return _bot_session.size();
   }


   /**
    * Alias of getSize, returning the same field count.
    */
   public int size(){
      return this.getSize();
   }


   /**
    * Returns this plugin so several put calls can be chained in one script expression.
    */
   public SessionPlugin put(final String key, final Object value) {
      _bot_session.put(key, value);
      return this;
   }

   public Object get(final String key) {
      return _bot_session.get(key);
   }

   public boolean has(final String key) {
      return _bot_session.has(key);
   }

   // special FIELDS
   public int getNumber() {
      return _bot_session.getNumber();
   }

   /**
    * Accepts any object, and turning it into the stored number is left to BotSession.
    */
   public void setNumber(final Object value) {
      _bot_session.setNumber(value);
   }

   public String getString() {
      return _bot_session.getString();
   }

   public void setString(final Object value) {
      _bot_session.setString(value);
   }

   public JsonItem form(final String form_name) {
      return _bot_session.form(form_name);
   }

   public void closeForm(final String form_name) {
      _bot_session.closeForm(form_name);
   }

}
