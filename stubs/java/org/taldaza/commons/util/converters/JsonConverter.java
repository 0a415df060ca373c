package org.taldaza.commons.util.converters;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): turns Java values (maps, lists, arrays, JSON text)
 * into org.json values, written from the project's callers.
 */
public class JsonConverter {

    private JsonConverter() {
    }

    /**
     * The JSON form of value: JSON text is parsed, maps/beans become a JSONObject, collections and arrays a
     * JSONArray; JSON values are returned as they are. Plain scalars come back unchanged.
     */
    public static Object toJson(final Object value) {
        if (value instanceof String) {
            final String text = (String) value;
            if (StringUtils.isJSONObject(text)) {
                return new JSONObject(text);
            }
            if (StringUtils.isJSONArray(text)) {
                return new JSONArray(text);
            }
            return text;
        }
        return toJsonCompatible(value);
    }

    /**
     * A value a JSONObject can hold: JsonItem gives its live object, maps a JSONObject, collections and arrays a
     * JSONArray (elements converted too), null gives JSONObject.NULL; JSON values, strings, numbers, booleans and
     * other objects are returned unchanged.
     */
    public static Object toJsonCompatible(final Object value) {
        if (null == value) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof JsonItem) {
            return ((JsonItem) value).json();
        }
        if (value instanceof Map) {
            final JSONObject result = new JSONObject();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), toJsonCompatible(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            final JSONArray result = new JSONArray();
            for (final Object item : (Collection<?>) value) {
                result.put(toJsonCompatible(item));
            }
            return result;
        }
        if (value.getClass().isArray()) {
            final JSONArray result = new JSONArray();
            final int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                result.put(toJsonCompatible(Array.get(value, i)));
            }
            return result;
        }
        return value;
    }

    /**
     * A new JSONObject with the entries of map; empty for null.
     */
    public static JSONObject toObject(final Map<String, String> map) {
        final JSONObject result = new JSONObject();
        if (null != map) {
            map.forEach((k, v) -> result.put(k, null != v ? v : JSONObject.NULL));
        }
        return result;
    }
}
