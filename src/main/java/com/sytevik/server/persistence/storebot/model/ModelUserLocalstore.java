/*
 * Stores one key/value entry for a user as a document: a user id, an item key and a value of any
 * type. Fluent setters write each field through BaseModel and return this for chaining, and the
 * getters read the same fields back. The Object constructor wraps existing data without adding
 * defaults.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

public class ModelUserLocalstore extends BaseModel {

    /* collection */
    public static final String COLLECTION = "users_localstore";

    /* chiavi */
    public static final String FLD_USER_ID = "user_id";
    public static final String FLD_ITEM_KEY = "key";
    public static final String FLD_ITEM_VALUE = "value";

    public ModelUserLocalstore() {
    }

    public ModelUserLocalstore(Object item) {
        super(item);
    }

    /**
     * id utente
     *
     * @return
     */
    public String userId() {
        return super.getString(FLD_USER_ID);
    }

    /**
     * id utente
     *
     * @param value
     * @return
     */
    public ModelUserLocalstore userId(String value) {
        super.put(FLD_USER_ID, value);
        return this;
    }

    /**
     * item key
     *
     * @return
     */
    public String itemKey() {
        return super.getString(FLD_ITEM_KEY);
    }

    /**
     * item key
     *
     * @param value
     * @return
     */
    public ModelUserLocalstore itemKey(String value) {
        super.put(FLD_ITEM_KEY, value);
        return this;
    }

    /**
     * item value
     *
     * @return
     */
    public Object itemValue() {
        // Returns the stored value untyped; callers must cast it to what they saved.
        return super.get(FLD_ITEM_VALUE);
    }

    /**
     * item value
     *
     * @param value
     * @return
     */
    public ModelUserLocalstore itemValue(Object value) {
        super.put(FLD_ITEM_VALUE, value);
        return this;
    }


}
