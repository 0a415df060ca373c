package org.taldaza.ext.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.ext.db.memory.Values;

/**
 * Stand-in for the maker's library class (not served anywhere): a JSON document as an ordered map with typed
 * getters; nested objects and arrays read through getMap/getList/getJSONArray/getJSONObject are the stored ones
 * (live), written from the project's callers.
 */
@SuppressWarnings({"unchecked"})
public class MapDocument extends LinkedHashMap<String, Object> {

    public MapDocument() {
        super();
    }

    /**
     * A deep copy of a map, JSONObject, wrapper or JSON object text; null gives an empty document.
     */
    public MapDocument(final Object item) {
        super();
        super.putAll(Values.toDocument(item));
    }

    // ------------------------------------------------------------------------
    //                      p u t
    // ------------------------------------------------------------------------

    @Override
    public MapDocument put(final String key, final Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Puts the value unless it is null, blank text or an empty array/object.
     */
    public void putNotEmpty(final String key, final Object value) {
        final boolean empty = null == value
                || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty())
                || (value instanceof JSONArray && ((JSONArray) value).isEmpty())
                || (value instanceof JSONObject && ((JSONObject) value).isEmpty());
        if (!empty) {
            this.put(key, value);
        }
    }

    /**
     * Copies every field of the item; an existing field is replaced only when overwrite is true.
     */
    public void putAll(final JSONObject item, final boolean overwrite) {
        if (null != item) {
            for (final String key : item.keySet()) {
                if (overwrite || !this.containsKey(key)) {
                    this.put(key, Values.normalize(item.opt(key)));
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      g e t
    // ------------------------------------------------------------------------

    /**
     * True when the field is there with a value other than null.
     */
    public boolean has(final String key) {
        final Object value = super.get(key);
        return null != value && !JSONObject.NULL.equals(value);
    }

    /**
     * "" when the field is missing or null (callers use the result without a null check, e.g. a crawled knowledge
     * entry has no name and its model copies name() into its document).
     */
    public String getString(final String key) {
        return this.getString(key, "");
    }

    public String getString(final String key, final String defaultValue) {
        if (!this.has(key)) {
            return defaultValue;
        }
        final Object value = super.get(key);
        return value instanceof String ? (String) value : Values.toJson(value);
    }

    /**
     * true, "true" (any case) or a non-zero number.
     */
    public boolean getBoolean(final String key) {
        final Object value = super.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0D;
        }
        return null != value && "true".equalsIgnoreCase(value.toString().trim());
    }

    public int getInt(final String key) {
        return (int) this.getDouble(key, 0D);
    }

    public long getLong(final String key) {
        final Object value = super.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return null != value ? Long.parseLong(value.toString().trim()) : 0L;
        } catch (NumberFormatException e) {
            return (long) this.getDouble(key, 0D);
        }
    }

    public double getDouble(final String key) {
        return this.getDouble(key, 0D);
    }

    /**
     * A number, or text holding one; otherwise the default.
     */
    public double getDouble(final String key, final double defaultValue) {
        final Object value = super.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return null != value ? Double.parseDouble(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The array of the field as a JSONArray kept in the document (changes are the document's); null when missing.
     */
    public JSONArray getJSONArray(final String key) {
        final Object value = super.get(key);
        if (null == value || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        final JSONArray response = new JSONArray(this.getList(key));
        super.put(key, response);
        return response;
    }

    /**
     * The object of the field as a JSONObject kept in the document (changes are the document's); null when missing.
     */
    public JSONObject getJSONObject(final String key) {
        final Object value = super.get(key);
        if (null == value || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        final JSONObject response = new JSONObject(this.getMap(key));
        super.put(key, response);
        return response;
    }

    /**
     * The array of the field as a list kept in the document (changes are the document's); a missing field gets an
     * empty list, a single value becomes a list of it.
     */
    public <T> List<T> getList(final String key) {
        final Object value = super.get(key);
        if (value instanceof List) {
            return (List<T>) value;
        }
        final Object normal = Values.normalize(value);
        final List<T> response = new ArrayList<>();
        if (normal instanceof List) {
            response.addAll((List<T>) normal);
        } else if (null != normal) {
            response.add((T) normal);
        }
        super.put(key, response);
        return response;
    }

    /**
     * The object of the field as a document kept in this one (changes are this document's); a missing field gets
     * an empty one.
     */
    public MapDocument getMap(final String key) {
        final Object value = super.get(key);
        if (value instanceof MapDocument) {
            return (MapDocument) value;
        }
        final MapDocument response = null == value || JSONObject.NULL.equals(value)
                ? new MapDocument()
                : Values.toDocument(value);
        super.put(key, response);
        return response;
    }

    /**
     * A JSONObject copy of the document.
     */
    public JSONObject json() {
        return new JSONObject(Values.toJson(this));
    }

    /**
     * The document as JSON text.
     */
    @Override
    public String toString() {
        return Values.toJson(this);
    }
}
