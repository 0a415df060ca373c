/*
 * Base for a localstore helper item: a flat string-to-string map kept in memory and saved as one
 * JSON string under the subclass's key(). Constructors fill the map from a JSON string, JSONObject
 * or Map, turning each value into text. Each mutator (clear, remove, add, append) edits the map
 * and then writes the whole item back through the owning BotUserLocalstore.setItem, so the stored
 * copy follows every change. map() returns the live map, and edits made through it are saved only
 * when a later mutator runs.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items;

import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.BotUserLocalstore;

import java.util.HashMap;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.converters.JsonConverter;
import org.taldaza.commons.util.converters.MapConverter;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public abstract class AbstractLocalstoreItem implements ILocalstoreItem {

    // region fields

    private final BotUserLocalstore _store;
    /**
     * Values are always strings; structured values are kept as JSON text.
     */
    private final Map<String, String> _map;

    // endregion

    // region constructors

    public AbstractLocalstoreItem(final BotUserLocalstore store,
                                  final String item) {
        this(store);
        // A string that is not a JSON object is ignored, leaving the map empty.
        init(item);
    }

    public AbstractLocalstoreItem(final BotUserLocalstore store,
                                  final JSONObject item) {
        this(store);
        this.init(item);
    }

    public AbstractLocalstoreItem(final BotUserLocalstore store,
                                  final Map<String, ?> map) {
        this(store);
        init(map);
    }

    public AbstractLocalstoreItem(final BotUserLocalstore store) {
        _store = store;
        _map = new HashMap<>();
    }

    // endregion

    // region overrides

    @Override
    public String toString() {
        return this.json().toString();
    }

    // endregion

    // region public methods

    public Map<String, String> map() {
        return _map;
    }

    public JSONObject json() {
        return JsonConverter.toObject(_map);
    }

    public boolean has(final String key) {
        return _map.containsKey(key);
    }

    public String get(final String key) {
        // A missing key reads as the empty string, the same as a stored empty value.
        return _map.containsKey(key) ? _map.get(key) : "";
    }

    public void clear() {
        _map.clear();
        upsert();
    }

    public String remove(final String key) {
        try {
            // The item is saved even when the key was absent, and then null is returned.
            final String value = _map.remove(key);
            upsert();
            return value;
        } catch (Throwable t) {
            throw t;
        }
    }

    public void add(final String key,
                    final Object value) {
        try {
            // A key without text or a null value is ignored and nothing is saved.
            if (StringUtils.hasText(key) && (null != value)) {
                final String svalue = toString(value);
                put(key, svalue);
                upsert();
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    public void append(final String key,
                       final Object value,
                       Object separator) {
        try {
            if (StringUtils.hasText(key) && (null != value)) {
                final String svalue = toString(value);
                // The separator is turned into a string with null as fallback, and the private
                // append then uses a newline; for example, existing "a" plus "b" with no separator
                // gives "a\nb".
                append(key, svalue, StringUtils.toString(separator, null));
                upsert();
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    // endregion

    // region private methods

    private String toString(final Object value) {
        // JavaScript engine objects, Maps and JSON-looking values are stored as JSON text;
        // anything else uses its own toString.
        if(value instanceof ScriptObjectMirror){
            return JavascriptConverter.toJSON((ScriptObjectMirror) value).toString();
        }
        else{
            return ((value instanceof Map) || StringUtils.isJSON(value))
                    ?JsonConverter.toJson(value).toString()
                    :value.toString();
        }
    }

    private void init(final String item) {
        if (StringUtils.isJSONObject(item)) {
            this.init(new JSONObject(item));
        }
    }

    private void init(final JSONObject item) {
        this.init(MapConverter.toMap(item));
    }

    private void init(Map<String, ?> map) {
        if (null != map) {
            map.forEach((key, value) -> {
                // Each value is flattened to its toString form, so nested objects become text.
                _map.put(key, value.toString());
            });
        }
    }

    private void put(final String key,
                     final String value) {
        _map.put(key, value);
    }

    private void append(final String key,
                        final String value,
                        String separator) {
        final String existing = _map.get(key);
        // An existing value without text is overwritten rather than joined, so no leading
        // separator appears.
        if(StringUtils.hasText(existing)){
            _map.put(key, existing.concat((null != separator) ? separator : "\n").concat(value));
        } else {
            _map.put(key, value);
        }
    }

    private void upsert() {
        // Without a store the item changes only in memory.
        if((null != _store)) {
            _store.setItem(this.key(), this.toString());
        }
    }

    // endregion

}
