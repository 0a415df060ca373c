/*
 * Gives scripts access to the bot's datasources: listing their names, reading or replacing each
 * one's session filter, and fetching the next batch of data. Every per-datasource method first
 * checks has, so a blank or unknown id never reaches the datasources controller and yields null,
 * an empty array or no change instead. getFilters and getFilters_text build new maps over all
 * names by calling filter for each name, leaving out datasources that have no filter.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.statements.datasources;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class DatasourcesPlugin extends AbstractPlugin {

   public static final String NAME = "datasources";

   // --------------------------------------------------------------------------------------
   //     c o n s t r u c t o r
   // --------------------------------------------------------------------------------------


   public DatasourcesPlugin(final Bot bot)  {
      super(bot);
   }



   // ----------------------------------------------------------------------------------
   //    m e t h o d s
   // ----------------------------------------------------------------------------------

   public Set<String> getNames(){
      return super.bot().datasources().keys();
   }

   /**
    * Blank ids are rejected before the controller lookup, so null and "" return false.
    */
   public boolean has(final String datasource_id){
      return StringUtils.hasText(datasource_id) && super.bot().datasources().has(datasource_id);
   }

   public Map<String, BotDataSessionFilter> getFilters(){
      final Map<String, BotDataSessionFilter> result = new HashMap<>();
      final Set<String> names = getNames();
      for ( String name : names ){
         final BotDataSessionFilter filter = filter(name);
         if ( null != filter ){
            result.put(name, filter);
         }
      }
      return result;
   }

   /**
    * Same walk as getFilters, but each filter is rendered with toTextAND, giving a map from
    * datasource name to its text form.
    */
   public Map<String, String> getFilters_text(){
      final Map<String, String> result = new HashMap<>();
      final Set<String> names = getNames();
      for ( String name : names ){
         final BotDataSessionFilter filter = filter(name);
         if ( null != filter ){
            result.put(name, filter.toTextAND());
         }
      }
      return result;
   }

   public BotDataSessionFilter filter(final String datasource_id){
      if ( has(datasource_id) ){
         final BotDatasource ds = super.bot().datasources().get(datasource_id);
         // has can pass while get still returns null, so the datasource is checked again here.
         return null != ds ? ds.filter() : null;
      }
      return null;
   }


   public void filter(final String datasource_id, final Object raw_filter){
      if ( has(datasource_id) ){
         Object filter = raw_filter;
         // Script objects are turned into a JSONObject before reaching the datasource, and every
         // other value, including null or a string, is passed on untouched.
         if ( raw_filter instanceof ScriptObjectMirror ){
            filter = JavascriptConverter.forceJSONObject((ScriptObjectMirror) raw_filter);
         }
         final BotDatasource ds = super.bot().datasources().get(datasource_id);
         if ( null != ds ){
            ds.filter(filter);
         }
      }
   }

   /**
    * Returns the datasource's next batch as a JSONArray; an unknown id or a missing batch gives an
    * empty array rather than null, so scripts can iterate the result directly.
    */
   public JSONArray data(final String datasource_id){
      if ( has(datasource_id) ){
         final BotDatasource ds = super.bot().datasources().get(datasource_id);
         if ( null != ds ){
            final BotDataList data = ds.nextData();
            if ( null != data ){
               return data.toArray();
            }
         }
      }
      return new JSONArray();
   }

}
