package org.taldaza.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's library class (not served anywhere): fluent builder of a map, written from the
 * project's callers.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> _map = new LinkedHashMap<>();

    private MapBuilder() {
    }

    public static <K, V> MapBuilder<K, V> create(final Class<K> keyClass, final Class<V> valueClass) {
        return new MapBuilder<>();
    }

    public static MapBuilder<String, Object> createSO() {
        return new MapBuilder<>();
    }

    public static MapBuilder<String, String> createSS() {
        return new MapBuilder<>();
    }

    public MapBuilder<K, V> put(final K key, final V value) {
        _map.put(key, value);
        return this;
    }

    /**
     * The built map itself (mutable, in insertion order).
     */
    public Map<K, V> toMap() {
        return _map;
    }
}
