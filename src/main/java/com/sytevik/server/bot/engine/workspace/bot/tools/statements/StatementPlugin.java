/*
 * Lets scripts evaluate bot statements by id, singly or in batches, and pick one statement out of
 * a group at random. eval handles a single id or a script array of ids and flattens array results
 * into one JSONArray. evalRnd walks a script array where each entry is either an id to evaluate or
 * a nested array from which evalArray chooses one element through the user profile's randomizer.
 * All evaluation ends in the bot's statements controller, reached through bot() on each call.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.statements;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items.ItemRandomizer;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class StatementPlugin extends AbstractPlugin {

   public static final String NAME = "statement";

   // ---------------------------------------------------------------------------------------
   //     m o d e    c o n s t a n t s
   // ---------------------------------------------------------------------------------------
   private static final int MODE_SEQUENTIAL = 0;


   // --------------------------------------------------------------------------------------
   //     c o n s t r u c t o r
   // --------------------------------------------------------------------------------------


   public StatementPlugin(final Bot bot)  {
      super(bot);
   }

   // ----------------------------------------------------------------------------------
   //    m e t h o d s
   // ----------------------------------------------------------------------------------

   public boolean isStatement(final String statement_id){
      return super.bot().statements().isStatement(statement_id);
   }

   public Object eval(final Object statement_id){

      // A script array of ids: non-string items are skipped, null results are dropped, and array
      // results are spliced in element by element, so ["a","b"] where a yields [1,2] and b yields
      // 3 gives [1,2,3].
      if ( statement_id instanceof ScriptObjectMirror ){

         final ScriptObjectMirror statement = (ScriptObjectMirror) statement_id;
         final JSONArray array = JavascriptConverter.forceJSONArray(statement);
         final JSONArray response = new JSONArray();
         CollectionUtils.forEach(array, item->{
            if ( item instanceof String ){
               final Object value = super.bot().statements().eval((String)item);
               if ( null != value ){
                  if ( value instanceof JSONArray ){
                     CollectionUtils.forEach((JSONArray)value, response::put);
                  }
                  else{
                     response.put(value);
                  }
               }
            }
         });
         return response;
      }

      else if ( statement_id instanceof String ){
         return super.bot().statements().eval((String)statement_id);
      }

      return null;
   }

   public JSONArray evalRnd(final Object values, final Object o_rnd_mode){

      if ( values instanceof ScriptObjectMirror ){

         final ScriptObjectMirror statement = (ScriptObjectMirror) values;
         final JSONArray array = JavascriptConverter.forceJSONArray(statement);
         final JSONArray response = new JSONArray();
         // The mode is converted once and used for every nested group in this call.
         final int rnd_mode = ConversionUtils.toInteger(o_rnd_mode, MODE_SEQUENTIAL);
         CollectionUtils.forEach(array, item->{
            final Object resp = evalStatement(item, rnd_mode);
            // Array results are flattened one level into the response, and anything else is passed
            // to put as a single element.
            if ( resp instanceof JSONArray ){
               CollectionUtils.forEach((JSONArray)resp, response::put);
            }
            else{
               response.put(resp);
            }
         });
         return response;
      }

      return null;
   }

   // ----------------------------------------------------------------------------------
   //    p r i v a t e
   // ----------------------------------------------------------------------------------

   private Object evalStatement(final Object statement, final int rnd_mode){
      // Strings are statement ids, JSONArrays are groups from which one element is drawn, and
      // other types yield null.
      if ( statement instanceof String ){
         return evalString((String)statement);
      }
      else if ( statement instanceof JSONArray ){
         return evalArray((JSONArray)statement, rnd_mode);
      }
      return null;
   }

   private Object evalString(final String statement_id){
      return super.bot().statements().eval(statement_id);
   }

   private Object evalArray(final JSONArray statements, final int rnd_mode){
      // The seed is the MD5 of the group's JSON text, so identical groups share a seed wherever
      // they appear, while a change to the group's content normally gives a different seed.
      final String statements_seed = MD5.encode(statements.toString());
      final ItemRandomizer rnd = super.bot().userProfile().localstore().randomizer();
      // Asks for an index between 0 and length-1: for ["a","b","c"] the bounds are 0 and 2, and an
      // index of 1 selects "b".
      final int index = rnd.randomize(statements_seed, rnd_mode, 0, statements.length()-1);
      final Object statement = CollectionUtils.get(statements, index);
      // A chosen string is treated as a statement id and evaluated, while any other element, such
      // as a nested array or a number, is returned as it is for evalRnd to flatten or append.
      if ( statement instanceof String ){
         return evalString((String)statement);
      }
      return statement;
   }


}
