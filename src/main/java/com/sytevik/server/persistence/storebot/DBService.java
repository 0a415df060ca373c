/*
 * Gives access to one collection in a per-bot database, where every entity is kept as a raw
 * string. The constructor turns the bot id into a database name through DBController, fetches that
 * database, then opens the named collection typed to String. Each data method passes straight
 * through to that one collection. Two helpers parse the stored strings into org.json objects, and
 * two static helpers normalise collection names to a "tb_" prefix.
 */
package com.sytevik.server.persistence.storebot;

import com.sytevik.server.persistence.DBController;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.db.IDatabase;
import org.taldaza.ext.db.IDatabaseCollection;

public class DBService extends AbstractLogEmitter {

    protected static final String FLD_KEY = "_key";


    private final IDatabase _db;
    private final Class<String> _entity_class;
    private final IDatabaseCollection<String> _collection;

    public DBService(final String bot_id,
                     final String collection_name) {
        super();
        String db_name = DBController.DBNameBot((bot_id));
        _db = DBController.instance().db(db_name);
        // This must be assigned before collection(collection_name) on the next line, because that
        // helper passes _entity_class to the database; with the order swapped the collection would
        // be opened with a null type.
        _entity_class = String.class;
        _collection = collection(collection_name);
    }

    public IDatabaseCollection<String> collection() {
        return _collection;
    }

    public boolean exists(final String id) {
        return this.collection().exists(id);
    }

    public String get(final String id) {
        String item = this.collection().get(id);
        return item;
    }

    public boolean remove(final String id) {
        return this.collection().remove(id);
    }

    public Collection<String> removeEqual(final Map<String, Object> bindArgs) {
        return this.collection().removeEqual(bindArgs);
    }

    public String upsert(final String item) {
        return this.collection().upsert(item);
    }

    public int insertAll(final Collection<String> entities) {
        return this.collection().insert(entities);
    }

    public long count() {
        return this.collection().count();
    }

    // methods:

    public JSONArray toJSONArray(final Collection<String> items) {
        JSONArray response = new JSONArray();
        if (null != items) {
            for (String item : items) {
                // Every item must be a JSON object string, because a parse failure here is not
                // caught and aborts the whole conversion; a null collection instead yields an
                // empty array.
                response.put(new JSONObject(item));
            }
        }
        return response;
    }

    public JSONObject toJSONobject(final String item) {
        // Any Throwable from parsing is caught, including one from a null item, so callers always
        // get an object back.
        try {
            final JSONObject jroot = new JSONObject(item);
            return jroot;
        } catch (Throwable e) {
            // invalid json: empty object
        }
        return new JSONObject();
    }

    // internal


    private IDatabaseCollection<String> collection(final String name) {
        return _db.collection(name, _entity_class);
    }


    // static:


    public static boolean isTbName(String collection_name){
        // collection_name must be non-null; the check is case-sensitive, so "TB_x" does not count
        // as prefixed.
        return collection_name.startsWith("tb_");
    }

    public static String tbName(String collection_name){
        // The prefix is only added once: "users" becomes "tb_users", while "tb_users" is returned
        // unchanged.
        return (isTbName(collection_name)) ? collection_name : "tb_".concat(collection_name);
    }

}
