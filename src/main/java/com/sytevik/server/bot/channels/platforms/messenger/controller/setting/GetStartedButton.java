/*
 * Builds the get_started JSON block holding a payload, plus a separate body that lists get_started
 * in a fields array.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.setting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Get Started
 */
public class GetStartedButton extends JsonItem {

    private final static String FLD_FIELDS = "fields";
    private final static String FLD_GET_STARTED = "get_started";
    private final static String FLD_PAYLOAD = "payload";

    /**
     * Ensures a payload key exists, empty by default, so payload() can read it before any value is
     * set.
     */
    public GetStartedButton() {
        this.getStarted().put(FLD_PAYLOAD, "");
    }

    // region properties

    public JSONObject getStarted() {
        // Lazily creates the nested object, so callers always find it present.
        if (!super.has(FLD_GET_STARTED)) {
            super.put(FLD_GET_STARTED, new JSONObject());
        }
        return super.getJSONObject(FLD_GET_STARTED);
    }

    public GetStartedButton payload(String value) {
        this.getStarted().put(FLD_PAYLOAD, value);
        return this;
    }

    public String payload() {
        return getStarted().getString(FLD_PAYLOAD);
    }

    // endregion

    // region utilities

    public static JsonItem initRemove() {
        // Produces {"fields":["get_started"]}, independent of any button instance.
        JsonItem item = new JsonItem();
        item.put(FLD_FIELDS, new JSONArray());
        item.getJSONArray(FLD_FIELDS).put(FLD_GET_STARTED);
        return item;
    }

    // endregion

}
