package org.taldaza.ext.netty.server.web;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the maker's library class (not served anywhere): the parameters of an HTTP request (path, query, form or JSON body) as a map, written from the project's callers. */
public class HttpParams extends HashMap<String, Object> {

    private static final Logger LOGGER = Logger.getLogger(HttpParams.class.getName());

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    // body not parsed yet (parsed by initialize())
    private String _pending_body;
    private String _pending_content_type;
    // keys that the body must not overwrite (path parameters)
    private final Set<String> _fixed_keys;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    HttpParams() {
        _fixed_keys = new HashSet<>();
    }

    public HttpParams(HttpParams params) {
        this();
        if (null != params) {
            params.initialize();
            super.putAll(params);
        }
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Parses the request body still pending (JSON object, or url-encoded form) into these
     * parameters; path parameters keep their values. Returns these parameters, or null when the
     * request carried none.
     */
    public HttpParams initialize() {
        synchronized (this) {
            if (null != _pending_body) {
                final String body = _pending_body;
                final String content_type = null != _pending_content_type ? _pending_content_type.toLowerCase() : "";
                _pending_body = null;
                _pending_content_type = null;
                final String trimmed = body.trim();
                if (content_type.contains("json") || (!content_type.contains("form") && trimmed.startsWith("{"))) {
                    if (trimmed.startsWith("{")) {
                        try {
                            final JSONObject json = new JSONObject(trimmed);
                            for (final String key : json.keySet()) {
                                final Object value = json.opt(key);
                                this.putBody(key, JSONObject.NULL.equals(value) ? null : value);
                            }
                        } catch (JSONException e) {
                            // a body that is not JSON brings no parameters
                            LOGGER.warning("request body is not a JSON object: " + e.getMessage());
                        }
                    }
                } else if (!trimmed.isEmpty()) {
                    final Map<String, List<String>> form = new QueryStringDecoder(trimmed, StandardCharsets.UTF_8, false)
                            .parameters();
                    for (final Map.Entry<String, List<String>> entry : form.entrySet()) {
                        this.putBody(entry.getKey(), single(entry.getValue()));
                    }
                }
            }
        }
        return this.isEmpty() ? null : this;
    }

    /** The value as text (JSON text for objects and arrays), null when missing. */
    public String getString(String key) {
        this.initialize();
        return toText(super.get(key));
    }

    public Map<String, Object> toMap() {
        this.initialize();
        return new HashMap<>(this);
    }

    // ------------------------------------------------------------------------
    //                      p a c k a g e
    // ------------------------------------------------------------------------

    void putFixed(String key, Object value) {
        _fixed_keys.add(key);
        super.put(key, value);
    }

    void body(String content_type, String body) {
        _pending_content_type = content_type;
        _pending_body = body;
    }

    static Object single(List<String> values) {
        if (null == values || values.isEmpty()) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : new JSONArray(values);
    }

    static String toText(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof java.util.Collection) {
            return new JSONArray((java.util.Collection<?>) value).toString();
        }
        return value.toString();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void putBody(String key, Object value) {
        if (!_fixed_keys.contains(key)) {
            super.put(key, value);
        }
    }

}
