/*
 * Gives bot scripts access to database collections scoped to one bot id: index management, upsert,
 * remove, lookups, queries, iteration and a geo radius search. Each call resolves the collection
 * name, adding the DBService.tbName prefix when use_prefix is true, and reuses one cached
 * DBService per resolved name. Untyped script arguments are converted through Converter into
 * string arrays, JSON items or maps. Query results are returned as JSON array text.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.storebot.DBService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.IDatabaseCollection;
import org.taldaza.ext.db.IDatabaseCollectionSchema;
import org.taldaza.ext.db.arango.query.ArnQuery;
import org.taldaza.ext.script.utils.Converter;

public class BotDBService {

    // -----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------

    private final String _bot_id;
    /**
     * Cache of services keyed by resolved collection name. Prefixed and unprefixed uses of one
     * name are stored under different keys whenever tbName changes the name. Entries are never
     * removed.
     */
    private final Map<String, DBService> _services;

    // -----------------------------------------------------------------------------------------------------------------
    // INIT
    // -----------------------------------------------------------------------------------------------------------------

    public BotDBService(Bot bot) {
        // Only the bot's id is kept; the Bot itself is not retained.
        this(bot.id());
    }

    public BotDBService(String bot_id) {
        _bot_id = bot_id;
        _services = new HashMap<>();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------------------------------------------------

    public void createIndex(boolean use_prefix, String collection, Object fields_array, Object is_unique) {
        // -----------------------------------------------------
        // extract arguments
        // -----------------------------------------------------
        String[] field_names = toStringArray(fields_array);
        // is_unique is converted with false as the fallback value. fields_array goes through
        // toStringArray, so a script array such as ["name","age"] becomes two field names.
        boolean unique = ConversionUtils.toBoolean(is_unique, false);
        // -----------------------------------------------------
        // do work
        // -----------------------------------------------------
        schema(collection, use_prefix).addIndex(field_names, unique);
    }

    /**
     * Field names are converted the same way as for createIndex.
     */
    public void createGeoIndex(boolean use_prefix, String collection, Object fields_array) {
        // -----------------------------------------------------
        // extract arguments
        // -----------------------------------------------------
        String[] field_names = toStringArray(fields_array);
        // -----------------------------------------------------
        // do work
        // -----------------------------------------------------
        schema(collection, use_prefix).addGeoIndex(field_names, false);
    }

    /**
     * The index to drop is identified by its list of field names, converted as in createIndex.
     */
    public void removeIndex(boolean use_prefix, String collection, Object fields_array) {
        // -----------------------------------------------------
        // extract arguments
        // -----------------------------------------------------
        String[] field_names = toStringArray(fields_array);
        // -----------------------------------------------------
        // do work
        // -----------------------------------------------------
        schema(collection, use_prefix).removeIndex(field_names);
    }

    public String upsert(boolean use_prefix, String collection, Object entity) {
        // The entity is converted to a JsonItem and serialized to JSON text; the return value is
        // whatever DBService.upsert gives back.
        return service(collection, use_prefix).upsert(toJsonItem(entity).toString());
    }

    public boolean remove(boolean use_prefix, String collection, String key) {
        // Removes a single document by its key.
        return service(collection, use_prefix).remove(key);
    }

    public String removeEqual(boolean use_prefix, String collection, Object argsMap) {
        Map<String, Object> bindArgs = toMap(argsMap);
        // argsMap is converted to a map for removeEqual, and the returned result is converted to a
        // JSON array and serialized.
        return toJSONArray(service(collection, use_prefix).removeEqual(bindArgs)).toString();
    }

    /**
     * Returns the stored document text for the key, exactly as DBService.get returns it.
     */
    public String findOne(boolean use_prefix, String collection, String key) {
        return service(collection, use_prefix).get(key);
    }

    public String findEqual(boolean use_prefix, String collection, Object argsMap) {
        Map<String, Object> bindArgs = toMap(argsMap);
        return toJSONArray(service(collection, use_prefix).collection().findEqual(bindArgs)).toString();
    }

    /**
     * Paged variant: skips offset matches and returns up to count, passing an empty array of sort
     * fields to findEqualAsc.
     */
    public String findEqual(boolean use_prefix, String collection, String argsMap, int offset, int count) {
        Map<String, Object> bindArgs = toMap(argsMap);
        return toJSONArray(service(collection, use_prefix).collection().findEqualAsc(bindArgs, new String[0], offset, count)).toString();
    }

    /**
     * Runs the query text with argsMap converted to bind parameters.
     */
    public String find(boolean use_prefix, String collection, String query, Object argsMap) {
        Map<String, Object> bindArgs = toMap(argsMap);
        return toJSONArray(service(collection, use_prefix).collection().find(query, bindArgs)).toString();
    }

    /**
     * Dispatch: a query together with args runs the query; args alone iterate equality matches;
     * every other combination, including a query with a null argsMap, iterates the whole
     * collection.
     */
    public void forEach(boolean use_prefix, String collection, Delegates.FunctionArg<String, Boolean> callback, String query, Object argsMap) {
        IDatabaseCollection<String> db = service(collection, use_prefix).collection();
        if (StringUtils.hasText(query) || null != argsMap) {
            if (StringUtils.hasText(query) && null != argsMap) {
                Map<String, Object> bindArgs = toMap(argsMap);
                db.forEach(query, bindArgs, callback);
                return;
            } else if (null != argsMap) {
                Map<String, Object> bindArgs = toMap(argsMap);
                db.forEachEqual(bindArgs, callback);
                return;
            }
        }
        db.forEach(callback);
    }

    /**
     * The raw values are converted to doubles. For example, "45.1", "9.2" and "500" become lat
     * 45.1, lon 9.2 and radius 500.0. The resolved collection name goes directly into the query
     * text, while the coordinates, radius and distance field name are passed as bind parameters.
     */
    public String within(boolean use_prefix, String collection, Object raw_lat, Object raw_lon, Object raw_radius_mt) {
        String collection_name = tbName(collection, use_prefix);
        double lat = ConversionUtils.toDouble(raw_lat);
        double lon = ConversionUtils.toDouble(raw_lon);
        double radius = ConversionUtils.toDouble(raw_radius_mt);
        // ----------------------------------------------
        Map<String, Object> bindArgs = new HashMap<>();
        bindArgs.put("lat", lat);
        bindArgs.put("lon", lon);
        bindArgs.put("radius", radius);
        bindArgs.put("distance_name", "distance_mt");
        // Builds the radius query with the ArangoDB query builder, referring to each bound value
        // by its @ name.
        String query = new ArnQuery()
                .WITHIN(collection_name, "@lat", "@lon", "@radius", "@distance_name")
                .RETURN("t1")
                .toString();
        return toJSONArray(service(collection, use_prefix).collection().find(query, bindArgs)).toString();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------------------------------------------------

    private String tbName(String collection, boolean use_prefix) {
        // Both the cache key and the name in geo queries come from here, so the two always agree
        // on prefixing.
        return use_prefix ? DBService.tbName(collection) : collection;
    }

    private IDatabaseCollection<String> collection(String collection, boolean use_prefix) {
        return service(collection, use_prefix).collection();
    }

    private IDatabaseCollectionSchema schema(String collection, boolean use_prefix) {
        return collection(collection, use_prefix).schema();
    }

    /**
     * The first call for a resolved name creates a DBService for this bot and that name; later
     * calls return the same instance.
     */
    private DBService service(String collection, boolean use_prefix) {
        String key = tbName(collection, use_prefix);
        if (!_services.containsKey(key)) {
            _services.put(key, new DBService(_bot_id, key));
        }
        return _services.get(key);
    }

    /**
     * Converts the value to a JSON array, then to a list of strings, then to a String array.
     */
    private static String[] toStringArray(Object value) {
        final Collection<String> fields = JsonWrapper.toListOfString(Converter.toJsonArray(value));
        return fields.toArray(new String[fields.size()]);
    }

    private static JSONArray toJSONArray(Object value) {
        return Converter.toJsonArray(value);
    }

    private static JsonItem toJsonItem(Object value) {
        return Converter.toJsonItem(value);
    }

    /**
     * Converts any script value to a JsonItem and returns its map form, used as bind arguments.
     */
    private static Map<String, Object> toMap(Object value) {
        JsonItem item = Converter.toJsonItem(value);
        return item.map();
    }
}
