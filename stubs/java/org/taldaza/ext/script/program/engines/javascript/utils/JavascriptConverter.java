package org.taldaza.ext.script.program.engines.javascript.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.taldaza.ext.script.utils.Converter;

/** Stand-in for the maker's library class (not served anywhere): turns Nashorn script values into org.json values, written from the project's callers. */
public class JavascriptConverter {

    private JavascriptConverter() {
    }

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Converts a script value: an array gives a JSONArray, a Date its ISO text, a function
     * JSONObject.NULL, any other object a JSONObject. Nested values are converted too; undefined
     * and function members of an object are left out, as JSON.stringify does.
     */
    public static Object toJSON(final ScriptObjectMirror value) {
        if (null == value) {
            return JSONObject.NULL;
        }
        if (value.isArray()) {
            final JSONArray array = new JSONArray();
            final Object raw_length = value.getMember("length");
            final int length = raw_length instanceof Number ? ((Number) raw_length).intValue() : 0;
            for (int i = 0; i < length; i++) {
                final Object item = value.getSlot(i);
                array.put(isSkipped(item) ? JSONObject.NULL : jsonValue(item));
            }
            return array;
        }
        if (value.isFunction()) {
            return JSONObject.NULL;
        }
        if ("Date".equals(value.getClassName())) {
            // an invalid date has no ISO text (JSON.stringify gives null too)
            final Object time = value.callMember("getTime");
            return time instanceof Number && Double.isNaN(((Number) time).doubleValue())
                    ? JSONObject.NULL : value.callMember("toISOString");
        }
        final JSONObject object = new JSONObject();
        for (String key : value.keySet()) {
            final Object item = value.getMember(key);
            if (!isSkipped(item)) {
                object.put(key, jsonValue(item));
            }
        }
        return object;
    }

    /**
     * Always an array: a script array as is, any other value as the only item (null gives an empty
     * array).
     */
    public static JSONArray forceJSONArray(final ScriptObjectMirror value) {
        if (null == value) {
            return new JSONArray();
        }
        final Object json = toJSON(value);
        if (json instanceof JSONArray) {
            return (JSONArray) json;
        }
        final JSONArray array = new JSONArray();
        if (JSONObject.NULL != json) {
            array.put(json);
        }
        return array;
    }

    /**
     * Always an object: a script object as is, an array keyed by index, anything else empty.
     */
    public static JSONObject forceJSONObject(final ScriptObjectMirror value) {
        if (null == value) {
            return new JSONObject();
        }
        final Object json = toJSON(value);
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        final JSONObject object = new JSONObject();
        if (json instanceof JSONArray) {
            final JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                object.put(String.valueOf(i), array.get(i));
            }
        }
        return object;
    }

    // ------------------------------------------------------------------------
    //  p r i v a t e
    // ------------------------------------------------------------------------

    private static Object jsonValue(final Object item) {
        final Object converted = Converter.toJsonCompatible(item);
        return null == converted ? JSONObject.NULL : converted;
    }

    private static boolean isSkipped(final Object item) {
        return ScriptObjectMirror.isUndefined(item)
                || (item instanceof ScriptObjectMirror && ((ScriptObjectMirror) item).isFunction());
    }
}
