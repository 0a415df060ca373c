package org.taldaza.commons.io.db.jdbm.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for the maker's library class (not served anywhere): turns JSON objects into plain Java maps and lists; written from the project's callers. */
public class JDBConverter {

    private JDBConverter() {
    }

    /**
     * A new, modifiable map of item's fields; empty for null.
     */
    public static Map<String, Object> toMap(final JSONObject item) {
        final Map<String, Object> result = new LinkedHashMap<>();
        if (null != item) {
            for (final String key : item.keySet()) {
                final Object value = convert(item.opt(key));
                if (null != value) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    private static Object convert(final Object value) {
        if (null == value || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        return value;
    }
}
