package org.taldaza.commons.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's library class (not served anywhere): sorts map entries by value, written from the
 * project's callers.
 */
public class SortUtils {

    private SortUtils() {
    }

    /**
     * A new list of the map's entries sorted by value (null values last).
     */
    public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> sortByValue(final Map<K, V> map,
                                                                                        final boolean descending) {
        final List<Map.Entry<K, V>> result = new ArrayList<>();
        if (null != map) {
            result.addAll(map.entrySet());
        }
        Comparator<V> values = Comparator.naturalOrder();
        if (descending) {
            values = values.reversed();
        }
        result.sort(Map.Entry.comparingByValue(Comparator.nullsLast(values)));
        return result;
    }
}
