package com.sytevik.server.persistence.commons;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Memorizza il valore di una proprietà per ogni canale, con un valore di default
 * usato quando il canale non ha un valore proprio.
 */
public class PlatformAttrValue<T> {

    // ------------------------------------------------------------------------
    //                      c o s t a n t s
    // ------------------------------------------------------------------------

    /**
     * utilizza sempre un valore di default.
     */
    private final static String CHANNEL_DEFAULT = "default";

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final JsonItem _item;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public PlatformAttrValue() {
        this._item = new JsonItem();
    }

    public PlatformAttrValue(Object item) {

        // Picks the JsonItem constructor by runtime type; anything else goes to the Object
        // overload.
        if (item instanceof JSONObject) {
            this._item = new JsonItem((JSONObject) item);
        } else if (item instanceof String) {
            this._item = new JsonItem((String) item);
        } else if (item instanceof Map) {
            this._item = new JsonItem((Map) item);
        } else {
            this._item = new JsonItem(item);
        }
    }

    public PlatformAttrValue(JSONObject item) {
        this._item = new JsonItem(item);
    }

    public PlatformAttrValue(String item) {
        this._item = new JsonItem(item);
    }

    public PlatformAttrValue(Map<String, ?> item) {
        this._item = new JsonItem(item);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        return _item.toString();
    }

    private Set<String> platforms() {
        return _item.keys();
    }

    public JSONObject json() {
        return _item.json();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public PlatformAttrValue<T> setDefaultValue(T value) {
        return setValue(CHANNEL_DEFAULT, value);
    }

    /**
     * getValue() already falls back to the default key, so this gives the stored default or
     * defValue.
     */
    public Object getDefaultValue(T defValue) {
        return getValue(CHANNEL_DEFAULT, defValue);
    }

    public PlatformAttrValue<T> setValue(String channel, T value) {
        _item.put(channel, value);
        return this;
    }

    public T getValue(String channel, T defValue) {
        // The cast to T is unchecked, so a stored value of another type fails only where the
        // caller uses it.
        T result = (T) _item.get(channel);
        // A missing or null channel value uses the default key, then defValue, e.g.
        // {"default":"hi"} with channel "channel_web" and defValue "x" gives "hi".
        if(null == result){
            result = (T) _item.get(CHANNEL_DEFAULT);
        }
        return (null != result ? result : defValue);
    }
}
