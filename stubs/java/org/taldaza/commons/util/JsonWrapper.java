package org.taldaza.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.converters.MapConverter;

/**
 * Stand-in for the maker's library class (not served anywhere): lenient, dotted-path access to a JSONObject wrapped
 * by reference, and conversions between JSON values and Java collections, written from the project's callers.
 */
public class JsonWrapper {

    private final JsonItem _item;

    /**
     * Wraps item (by reference: changes go to it); null gives an empty object.
     */
    public JsonWrapper(final JSONObject item) {
        _item = new JsonItem(null != item ? item : new JSONObject());
    }

    @Override
    public String toString() {
        return _item.toString();
    }

    // ------------------------------------------------------------------------
    //                      a c c e s s
    // ------------------------------------------------------------------------

    /**
     * The value at the dotted path as a boolean (false when missing).
     */
    public boolean deepBoolean(final String path) {
        return _item.getBoolean(path);
    }

    /**
     * The object at the dotted path, null when missing or not an object.
     */
    public JSONObject deepJSONObject(final String path) {
        return _item.getJSONObject(path);
    }

    /**
     * The value at key (dotted paths followed), null when missing.
     */
    public Object get(final String key) {
        return _item.get(key);
    }

    public JSONArray getJSONArray(final String key) {
        return _item.getJSONArray(key);
    }

    public JSONObject getJSONObject(final String key) {
        return _item.getJSONObject(key);
    }

    /**
     * The value at key as text, "" when missing.
     */
    public String getString(final String key) {
        return _item.getString(key);
    }

    public Object opt(final String key) {
        return _item.get(key);
    }

    public JSONArray optJSONArray(final String key) {
        return _item.getJSONArray(key);
    }

    public String optString(final String key) {
        return _item.getString(key);
    }

    public void put(final String key, final Object value) {
        _item.put(key, value);
    }

    // ------------------------------------------------------------------------
    //                      c o n v e r s i o n s
    // ------------------------------------------------------------------------

    /**
     * The elements' text forms (JSON null gives null); empty for null.
     */
    public static String[] toArrayOfString(final JSONArray array) {
        return toListOfString(array).toArray(new String[0]);
    }

    public static JSONArray toJSONArray(final String[] array) {
        final JSONArray result = new JSONArray();
        if (null != array) {
            for (final String item : array) {
                result.put(null != item ? item : JSONObject.NULL);
            }
        }
        return result;
    }

    public static JSONArray toJSONArray(final Collection<String> collection) {
        final JSONArray result = new JSONArray();
        if (null != collection) {
            for (final String item : collection) {
                result.put(null != item ? item : JSONObject.NULL);
            }
        }
        return result;
    }

    /**
     * A new list with a map (nested values converted) for each object element; other elements are skipped.
     */
    public static List<Map<String, Object>> toListOfMaps(final JSONArray array) {
        final List<Map<String, Object>> result = new ArrayList<>();
        if (null != array) {
            for (final Object item : array) {
                if (item instanceof JSONObject) {
                    result.add(MapConverter.toMap((JSONObject) item));
                }
            }
        }
        return result;
    }

    /**
     * A new (mutable) list of the elements' text forms (JSON null gives null); empty for null.
     */
    public static List<String> toListOfString(final JSONArray array) {
        final List<String> result = new ArrayList<>();
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                final Object item = array.opt(i);
                result.add(null == item || JSONObject.NULL.equals(item) ? null : item.toString());
            }
        }
        return result;
    }

    /**
     * A new (mutable) map of item, nested objects and arrays converted to maps and lists; empty for null.
     */
    public static Map<String, Object> toMap(final JSONObject item) {
        return MapConverter.toMap(item);
    }

    /**
     * A new map of item's values as text (JSON null gives null); empty for null.
     */
    public static Map<String, String> toMapOfString(final JSONObject item) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (null != item) {
            for (final String key : item.keySet()) {
                final Object value = item.opt(key);
                result.put(key, null == value || JSONObject.NULL.equals(value) ? null : value.toString());
            }
        }
        return result;
    }

    /**
     * A map built from the object elements of array: key from keyField, value from valueField (as text). Elements
     * without the key field are skipped; a later element wins on the same key.
     */
    public static Map<String, String> toMapOfString(final JSONArray array, final String keyField,
                                                    final String valueField) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (null != array) {
            for (final Object item : array) {
                if (item instanceof JSONObject && ((JSONObject) item).has(keyField)) {
                    final JSONObject json = (JSONObject) item;
                    result.put(json.optString(keyField), json.optString(valueField));
                }
            }
        }
        return result;
    }

    /**
     * Wraps a new JSONObject holding the map's entries (nested maps and lists converted).
     */
    public static JsonWrapper wrap(final Map<String, Object> map) {
        return new JsonWrapper(null != map ? new JSONObject(map) : new JSONObject());
    }
}
