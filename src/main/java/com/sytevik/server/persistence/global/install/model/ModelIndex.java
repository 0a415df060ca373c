/*
 * Model record that links an entry to a bot through its bot_id field, on top of the base model's
 * map.
 */
package com.sytevik.server.persistence.global.install.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Map;

import org.json.JSONObject;

public class ModelIndex extends BaseModel {

    public static final String FLD_BOT_ID = "bot_id";

    public ModelIndex() {
        super();
    }

    public ModelIndex(Map<String, Object> item) {
        super(item);
    }

    public ModelIndex(JSONObject item) {
        super(item);
    }

    public ModelIndex(String item) {
        super(item);
    }

    /**
     * Returns the stored bot_id string; the setter below returns this for chaining.
     */
    public String botId() {
        return this.getString(FLD_BOT_ID);
    }

    public ModelIndex botId(String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }
}
