/*
 * Keeps, in a JSON object, a list of string values for each channel plus a "default" list that is
 * used when a channel's own list is empty. Construction adds an empty array for the default key
 * and for each name in IBotConstants.CHANNELS when they are missing. Every setter ends by storing
 * a JSONArray under the channel name. Every read goes through getArrayValue, which adds an empty
 * array for unknown names and wraps a non-array value in a one-element array.
 */
package com.sytevik.server.persistence.commons;

import com.sytevik.server.bot.IBotConstants;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;

/**
 * classe di utilità per gestire le proprietà relative ai canali
 */
public class BaseChannelArrayProperty extends JsonItem {

    // ------------------------------------------------------------------------
    //                      c o s t a n t s
    // ------------------------------------------------------------------------

    private final static String CHANNEL_DEFAULT = "default";
    private final static String CHANNEL_API = "channel_api";
    private final static String CHANNEL_MESSENGER = "channel_messenger";
    private final static String CHANNEL_TELEGRAM = "channel_telegram";
    private final static String CHANNEL_WEB = "channel_web";
    private final static String[] CHANNELS = IBotConstants.CHANNELS;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BaseChannelArrayProperty() {
        super();
        // init() runs after super(item), so keys already in the given item are kept and only
        // missing ones get empty arrays.
        init();
    }

    public BaseChannelArrayProperty(Object item) {
        super(item);
        init();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public JSONArray getDefault() {
        return getArrayValue(CHANNEL_DEFAULT);
    }

    public BaseChannelArrayProperty setDefault(String value) {
        // The text is split on commas before storing, so one string can set several default
        // entries.
        setValue(CHANNEL_DEFAULT, StringUtils.split(value, ","));
        return this;
    }

    public JSONArray getValue(String channel_name) {
        JSONArray value = getArrayValue(channel_name);
        // The fallback applies only to an empty array: a stored [] returns the default list, while
        // a stored ["x"] returns ["x"] with nothing merged in.
        return value.length() > 0 ? value : getDefault();
    }

    public void setValue(String channel_name, String value) {
        setValue(channel_name, StringUtils.split(value, ","));
    }

    public void setValue(String channel_name, String[] value) {
        JSONArray array = JsonWrapper.toJSONArray(value);
        setValue(channel_name, array);
    }

    public void setValue(String channel_name, JSONArray value) {
        // Replaces whatever value the key held before.
        super.put(channel_name, value);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public boolean contains(String channel_name, String value) {
        // recupera la proprietà
        final JSONArray array = getArrayValue(channel_name);
        // Only the channel's own array is checked, not the default: with the channel at [] and the
        // default at ["x"], contains(channel, "x") is false.
        return CollectionUtils.contains(array, value);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void init() {
        // crea i default anche se non richiesti
        if (!super.has(CHANNEL_DEFAULT)) {
            super.put(CHANNEL_DEFAULT, new JSONArray());
        }
        // verifica i canali
        for (String channel : CHANNELS) {
            if (!super.has(channel)) {
                super.put(channel, new JSONArray());
            }
        }
    }

    private JSONArray getArrayValue(String name) {
        if (!super.has(name)) {
            // Reading an unknown name writes an empty array into the item, so this getter can
            // change the stored JSON.
            super.put(name, new JSONArray());
        }
        Object value = super.get(name);
        // un valore singolo viene restituito dentro un array
        if (value instanceof JSONArray) {
            return ((JSONArray) value);
        } else {
            JSONArray array = new JSONArray();
            // A stored "x" comes back as ["x"]; this wrapper is built fresh and never put back, so
            // changes made to it are not stored.
            array.put(value);
            return array;
        }
    }
}
