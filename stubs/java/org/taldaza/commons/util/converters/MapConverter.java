package org.taldaza.commons.util.converters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Stand-in for the maker's library class (not served anywhere): turns JSON values into plain Java maps and lists,
 * written from the project's callers.
 */
public class MapConverter {

    private MapConverter() {
    }

    /**
     * An exportable (plain Java) form of value: JSONObject/JsonItem become maps, JSONArray becomes a list, nested
     * values are converted too, JSONObject.NULL becomes null; anything else is returned as is.
     */
    public static Object convert(final Object value) {
        if (null == value || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JsonItem) {
            return toMap(((JsonItem) value).json());
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final List<Object> list = new ArrayList<>();
            for (final Object item : (JSONArray) value) {
                list.add(convert(item));
            }
            return list;
        }
        return value;
    }

    /**
     * A new map (in the object's key order) holding the converted values of item; empty for null.
     */
    public static Map<String, Object> toMap(final JSONObject item) {
        final Map<String, Object> result = new LinkedHashMap<>();
        if (null != item) {
            for (final String key : item.keySet()) {
                result.put(key, convert(item.opt(key)));
            }
        }
        return result;
    }
}
