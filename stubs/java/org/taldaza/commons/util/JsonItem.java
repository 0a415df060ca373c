package org.taldaza.commons.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.script.Bindings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;
import org.taldaza.commons.util.converters.JsonConverter;

/**
 * Stand-in for the maker's library class (not served anywhere): a JSONObject wrapped by reference (a Map live), with
 * dotted-path getters and putters, written from the project's callers.
 */
public class JsonItem implements JSONString {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final JSONObject _item;

    // the map this item was made from (changes made through the item are made in it too), or null
    private final Map<String, Object> _source;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public JsonItem() {
        _item = new JSONObject();
        _source = null;
    }

    /**
     * A JSONObject is wrapped as is (changes go to it); a JsonItem shares its object; a String is parsed (text that
     * is not a JSON object gives an empty item); null gives an empty item. A Map is wrapped live, as the callers'
     * models rely on (e.g. {@code new BaseChannelArrayProperty(getMap("tokens")).setValue(...)} changes the model):
     * its nested objects and arrays are shared with the item, and what is put or removed through the item is put or
     * removed in the map too. A script object (Bindings) is copied, never changed.
     */
    public JsonItem(final Object item) {
        _item = toJSONObject(item);
        _source = item instanceof Map && !(item instanceof Bindings) ? share((Map<?, ?>) item) : null;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        return _item.toString();
    }

    /**
     * The object as JSON text, so a JsonItem put as is in a JSONArray or JSONObject is written as that object.
     */
    @Override
    public String toJSONString() {
        return _item.toString();
    }

    /**
     * The live object: changes made to it are changes of this item.
     */
    public JSONObject json() {
        return _item;
    }

    public Map<String, Object> map() {
        return JsonWrapper.toMap(_item);
    }

    public boolean isEmpty() {
        return _item.isEmpty();
    }

    public int lenght() {
        return _item.length();
    }

    /**
     * A copy of the keys, in the object's order (the caller may change the item while walking them).
     */
    public Set<String> keys() {
        return new LinkedHashSet<>(_item.keySet());
    }

    /**
     * The values in key order: a String[] when every value is a string, an Object[] otherwise.
     */
    public Object[] values() {
        final Collection<Object> values = new java.util.ArrayList<>();
        boolean all_strings = true;
        for (final String key : _item.keySet()) {
            final Object value = _item.opt(key);
            all_strings = all_strings && (value instanceof String);
            values.add(value);
        }
        return all_strings ? values.toArray(new String[0]) : values.toArray(new Object[0]);
    }

    public boolean has(final String key) {
        return null != resolve(key);
    }

    /**
     * The value at key (a dotted path such as "a.b" is followed when no such literal key exists), null if missing.
     */
    public Object get(final String key) {
        return resolve(key);
    }

    /**
     * The value as text; "" when missing or null.
     */
    public String getString(final String key) {
        return getString(key, "");
    }

    /**
     * The value as text; defaultValue when missing or null.
     */
    public String getString(final String key, final String defaultValue) {
        final Object value = resolve(key);
        return null != value ? value.toString() : defaultValue;
    }

    public boolean getBoolean(final String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return ConversionUtils.toBoolean(resolve(key), defaultValue);
    }

    public double getDouble(final String key) {
        return ConversionUtils.toDouble(resolve(key), 0d);
    }

    public int getInt(final String key) {
        return getInt(key, 0);
    }

    public int getInt(final String key, final int defaultValue) {
        return ConversionUtils.toInteger(resolve(key), defaultValue);
    }

    public long getLong(final String key) {
        return ConversionUtils.toLong(resolve(key));
    }

    /**
     * The object at key (live), null when missing or not an object. JSON text stored there is parsed into a new one.
     */
    public JSONObject getJSONObject(final String key) {
        final Object value = resolve(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof String && StringUtils.isJSONObject(value)) {
            return new JSONObject((String) value);
        }
        return null;
    }

    /**
     * The array at key (live), null when missing or not an array. JSON text stored there is parsed into a new one.
     */
    public JSONArray getJSONArray(final String key) {
        final Object value = resolve(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value instanceof String && StringUtils.isJSONArray(value)) {
            return new JSONArray((String) value);
        }
        return null;
    }

    /**
     * Stores value at key (a dotted key writes into nested objects, created when missing, unless the literal key
     * exists). A null value removes the key.
     */
    public JsonItem put(final String key, final Object value) {
        this.write(key, value);
        return this;
    }

    public JsonItem putValue(final String key, final Object value) {
        this.write(key, value);
        return this;
    }

    /**
     * Stores value only when it is not null nor an empty string.
     */
    public JsonItem putValueNotEmpty(final String key, final Object value) {
        if (null != value && !(value instanceof String && ((String) value).isEmpty())) {
            this.write(key, value);
        }
        return this;
    }

    public void putAll(final JSONObject item) {
        if (null != item) {
            for (final String key : item.keySet()) {
                _item.put(key, item.opt(key));
                this.mirror(key);
            }
        }
    }

    public void putAll(final JsonItem item) {
        if (null != item) {
            this.putAll(item.json());
        }
    }

    /**
     * Copies the values of item that are not null nor empty over the ones here; with only_missing=true an existing key
     * is kept (the caller layers a package's values over defaults with false).
     */
    public void putAllNotEmpty(final JSONObject item, final boolean only_missing) {
        if (null != item) {
            for (final String key : item.keySet()) {
                final Object value = item.opt(key);
                if (null == value || JSONObject.NULL.equals(value) || (value instanceof String && ((String) value).isEmpty())) {
                    continue;
                }
                if (!only_missing || !_item.has(key)) {
                    _item.put(key, value);
                    this.mirror(key);
                }
            }
        }
    }

    public void remove(final String key) {
        if (null == key) {
            return;
        }
        if (_item.has(key) || !key.contains(".")) {
            _item.remove(key);
            this.mirror(key);
        } else {
            final int idx = key.lastIndexOf('.');
            final Object parent = resolve(key.substring(0, idx));
            if (parent instanceof JSONObject) {
                ((JSONObject) parent).remove(key.substring(idx + 1));
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      p r o t e c t e d
    // ------------------------------------------------------------------------

    protected void error(final String methodName, final Throwable t) {
        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                this.getClass().getSimpleName() + "." + methodName + ": " + ExceptionUtils.getRealMessage(t), t);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static JSONObject toJSONObject(final Object item) {
        if (item instanceof JSONObject) {
            return (JSONObject) item;
        }
        if (item instanceof JsonItem) {
            return ((JsonItem) item).json();
        }
        if (item instanceof Map) {
            final Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) item).forEach((k, v) -> map.put(String.valueOf(k), v));
            return new JSONObject(map);
        }
        if (item instanceof String) {
            return StringUtils.isJSONObject(item) ? new JSONObject((String) item) : new JSONObject();
        }
        if (null != item) {
            final Object json = JsonConverter.toJson(item);
            if (json instanceof JSONObject) {
                return (JSONObject) json;
            }
        }
        return new JSONObject();
    }

    /**
     * Makes the map share the item's nested objects and arrays (so changes made in them are the map's); null when the
     * map can't be changed (the item is then a copy).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> share(final Map<?, ?> map) {
        try {
            final Map<String, Object> source = (Map<String, Object>) map;
            for (final String key : _item.keySet()) {
                final Object value = _item.opt(key);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    source.put(key, value);
                }
            }
            return source;
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Copies the item's value at the top-level key into the source map (removes it there when the item has none); a
     * map that can't be changed is left as it is.
     */
    private void mirror(final String key) {
        if (null != _source) {
            final Object value = _item.opt(key);
            try {
                if (null == value) {
                    _source.remove(key);
                } else {
                    _source.put(key, value);
                }
            } catch (UnsupportedOperationException ignored) {
                // read-only map: the item is a copy
            }
        }
    }

    private Object resolve(final String key) {
        if (null == key) {
            return null;
        }
        Object value = _item.opt(key);
        if (null == value && key.contains(".")) {
            value = _item;
            for (final String token : key.split("\\.")) {
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt(token);
                } else if (value instanceof JSONArray && RegExpUtils.isValidIntNumber(token)) {
                    value = ((JSONArray) value).opt(Integer.parseInt(token));
                } else {
                    return null;
                }
            }
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    private void write(final String key, final Object raw_value) {
        if (null == key) {
            return;
        }
        final Object value = null != raw_value ? JsonConverter.toJsonCompatible(raw_value) : null;
        JSONObject target = _item;
        String name = key;
        if (!_item.has(key) && key.contains(".")) {
            final String[] tokens = key.split("\\.");
            for (int i = 0; i < tokens.length - 1; i++) {
                final Object child = target.opt(tokens[i]);
                if (child instanceof JSONObject) {
                    target = (JSONObject) child;
                } else {
                    final JSONObject created = new JSONObject();
                    target.put(tokens[i], created);
                    target = created;
                }
            }
            name = tokens[tokens.length - 1];
        }
        if (null == value) {
            target.remove(name);
        } else {
            target.put(name, value);
        }
        this.mirror(target == _item ? name : key.split("\\.")[0]);
    }

}
