package org.taldaza.commons.io.memorycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the maker's library class (not served anywhere): a process-wide in-memory cache whose entries expire after their duration; written from the project's callers. */
public class MemoryCache {

    // ------------------------------------------------------------------------
    //                      i t e m
    // ------------------------------------------------------------------------

    /** A cached entry; put() returns it so the caller can set how long it lives. */
    public static class Item {

        private final Object _value;
        private volatile long _expires = Long.MAX_VALUE;

        private Item(final Object value) {
            _value = value;
        }

        /**
         * The entry expires `millis` milliseconds from now.
         */
        public void duration(final long millis) {
            _expires = System.currentTimeMillis() + Math.max(0, millis);
        }

        private boolean expired(final long now) {
            return now >= _expires;
        }
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final MemoryCache __instance = new MemoryCache();

    private final Map<String, Item> _items = new ConcurrentHashMap<>();

    private MemoryCache() {
    }

    public static MemoryCache singleton() {
        return __instance;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * True when key is not cached or its entry has expired (an expired entry is dropped).
     */
    public boolean isExpired(final String key) {
        final Item item = _items.get(key);
        if (null == item) {
            return true;
        }
        if (item.expired(System.currentTimeMillis())) {
            _items.remove(key, item);
            return true;
        }
        return false;
    }

    /**
     * Caches value (null allowed) under key, replacing any entry; expired entries are dropped.
     */
    public Item put(final String key, final Object value) {
        final long now = System.currentTimeMillis();
        _items.values().removeIf(item -> item.expired(now));
        final Item item = new Item(value);
        _items.put(key, item);
        return item;
    }
}
