package org.taldaza.commons.session;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): a thread-safe key/value session that expires after
 * an idle time (milliseconds, 0 or less: never) and then tells its monitors, written from the project's callers.
 */
public class Session {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final String _id;
    private final Map<String, Object> _data = new ConcurrentHashMap<>();
    private final Set<ISessionMonitor> _monitors = new CopyOnWriteArraySet<>();
    private volatile int _idle_timeout;
    private volatile long _last_access;

    Session(final String id, final int idleTimeout) {
        _id = id;
        _idle_timeout = idleTimeout;
        _last_access = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Adds a monitor told of the expiry (once, however often it is added).
     */
    public void addMonitor(final ISessionMonitor monitor) {
        if (null != monitor) {
            _monitors.add(monitor);
        }
    }

    public void clear() {
        _data.clear();
    }

    public Object get(final String key) {
        return null != key ? _data.get(key) : null;
    }

    public boolean has(final String key) {
        return null != key && _data.containsKey(key);
    }

    /**
     * A null value removes the key.
     */
    public void put(final String key, final Object value) {
        if (null == key) {
            return;
        }
        if (null == value) {
            _data.remove(key);
        } else {
            _data.put(key, value);
        }
    }

    public int size() {
        return _data.size();
    }

    /**
     * Idle time in milliseconds after which the session expires (0 or less: never).
     */
    public void idleTimeout(final int value) {
        _idle_timeout = value;
    }

    /**
     * Marks the session as used now: the idle time starts again.
     */
    public void wakeUp() {
        _last_access = System.currentTimeMillis();
    }

    /**
     * The content as a JSON object text.
     */
    public String toJson() {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, Object> entry : new LinkedHashMap<>(_data).entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    // ------------------------------------------------------------------------
    //                      p a c k a g e
    // ------------------------------------------------------------------------

    String id() {
        return _id;
    }

    boolean isExpired(final long now) {
        final int timeout = _idle_timeout;
        return timeout > 0 && now - _last_access > timeout;
    }

    Collection<ISessionMonitor> monitors() {
        return _monitors;
    }

}
