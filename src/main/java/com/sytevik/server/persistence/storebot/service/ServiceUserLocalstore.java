/*
 * Implements a per-user key/value store in which each (user, key) pair is its own document in a
 * "users_localstore" collection, indexed by user and by user plus key. Single values are read and
 * written by querying both fields. Whole stores are assembled into, or written from, a JSONObject
 * by iterating the user's documents. setLocalstore funnels every key through setLocalstoreValue,
 * and the bulk readers share the same user-only query.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelUserLocalstore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.MapBuilder;

public class ServiceUserLocalstore extends BaseService<ModelUserLocalstore> {
    private static final String COLL_NAME = "users_localstore";

    private static final String FLD_USER_ID = "user_id";
    private static final String FLD_ITEM_KEY = "key";


    private ServiceUserLocalstore(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelUserLocalstore.class);
        // indexes
        super.collection().schema().addIndex(new String[]{FLD_USER_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_USER_ID, FLD_ITEM_KEY}, true);
    }

    public ModelUserLocalstore getById(String id) {
        return super.collection().get(id);
    }

    /**
     * Collects the item keys of the user's entries, not their document ids. The set is empty when
     * the user has no entries.
     */
    public Set<String> getLocalstoreKeys(String user_id) {
        Collection<ModelUserLocalstore> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).toMap());
        Set<String> keys = new HashSet<>();
        for (ModelUserLocalstore item : items) {
            keys.add(item.itemKey());
        }

        return keys;
    }

    /**
     * Builds a fresh JSONObject from the user's documents. In org.json, putting a null value
     * removes the key, so entries that hold null do not appear in the result.
     */
    public JSONObject getLocalstore(String user_id) {
        Collection<ModelUserLocalstore> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).toMap());
        JSONObject localstore = new JSONObject();
        for (ModelUserLocalstore entity : items) {
            localstore.put(entity.itemKey(), entity.itemValue());
        }

        return localstore;
    }



    /**
     * Writes each key separately and then rereads the whole store, so the result also contains
     * keys that were not in the input: stored {a:1} plus input {b:2} returns {a:1, b:2}.
     */
    public JSONObject setLocalstore(String user_id, JSONObject localstore) {
        Set<String> keys = localstore.keySet();
        for (String key : keys) {
            Object value = localstore.opt(key);
            setLocalstoreValue(user_id, key, value);

        }
        return getLocalstore(user_id);
    }

    public Object getLocalstoreValue(String user_id, String key) {
        ModelUserLocalstore item = super.collection().findOneEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).put(FLD_ITEM_KEY, key).toMap());
        if (null != item) {
            return item.itemValue();
        } else {
            return null;
        }
    }

    /**
     * Loads the existing document for the pair first, so the upsert updates it instead of adding a
     * second one. User id and key are set only on a new document, while the value is always
     * replaced.
     */
    public ModelUserLocalstore setLocalstoreValue(String user_id, String key, Object value) {
        ModelUserLocalstore entity = super.collection().findOneEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).put(FLD_ITEM_KEY, key).toMap());
        if (null == entity) {
            entity = new ModelUserLocalstore();
            entity.userId(user_id);
            entity.itemKey(key);

        }
        entity.itemValue(value);

        return upsert(entity);
    }

    public ModelUserLocalstore removeLocalstoreKey(String user_id, String key) {
        return super.collection().removeOneEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).put(FLD_ITEM_KEY, key).toMap());

    }

    /**
     * Deletes the user's documents one at a time by their document key from key(), which is not
     * the item key returned by itemKey().
     */
    public void resetLocalstore(String user_id) {
        Collection<ModelUserLocalstore> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).toMap());
        for (ModelUserLocalstore item : items) {
            String key = item.key();
            remove(key);
        }

    }


    /* singleton */
    private static final Map<String, ServiceUserLocalstore> __instances = new HashMap<>();

    public static ServiceUserLocalstore instance(final String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceUserLocalstore(db_name));
        }
        return __instances.get(db_name);
    }
}
