package org.taldaza.ext.db.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.taldaza.ext.db.model.MapDocument;

/**
 * Stand-in for the document database server: the documents of one collection by key (in insertion order) and its
 * indexes. Stored documents are never changed in place (an update replaces them), so a snapshot can be read
 * without the lock.
 */
final class Table {

    static final String KEY = "_key";

    final String name;
    /**
     * Iteration follows insertion order, so every walk and lookup without a sort is repeatable
     * here. ArangoDB promises no order without SORT.
     */
    private final Map<String, MapDocument> _documents = new LinkedHashMap<>();
    private final List<Index> _indexes = new ArrayList<>();

    Table(final String name) {
        this.name = name;
    }

    // ------------------------------------------------------------------------
    //                      d o c u m e n t s
    // ------------------------------------------------------------------------

    synchronized List<MapDocument> snapshot() {
        return new ArrayList<>(_documents.values());
    }

    synchronized int size() {
        return _documents.size();
    }

    synchronized MapDocument get(final String key) {
        return null != key ? _documents.get(key) : null;
    }

    /**
     * Stores the document (a normalized copy the caller hands over); insert refuses a key already there; every
     * unique index is checked first.
     */
    synchronized MapDocument put(final MapDocument document, final boolean insert) {
        final Object key = document.get(KEY);
        // Any non-empty string is taken as a key. ArangoDB also limits a key's length and
        // characters and refuses other keys.
        if (!(key instanceof String) || ((String) key).isEmpty()) {
            throw new IllegalArgumentException("document key missing or not a string in collection " + name);
        }
        if (insert && _documents.containsKey(key)) {
            throw new IllegalStateException("unique constraint violated: key '" + key + "' already in collection " + name);
        }
        for (final Index index : _indexes) {
            if (index.unique) {
                final List<Object> values = index.values(document);
                if (null != values) {
                    for (final MapDocument other : _documents.values()) {
                        if (!key.equals(other.get(KEY)) && Values.same(values, index.values(other))) {
                            throw new IllegalStateException("unique constraint violated: index " + index
                                    + " of collection " + name + ", conflicting key '" + other.get(KEY) + "'");
                        }
                    }
                }
            }
        }
        _documents.put((String) key, document);
        return document;
    }

    synchronized MapDocument remove(final String key) {
        return null != key ? _documents.remove(key) : null;
    }

    /**
     * Removes the documents the test accepts (at most max of them, max < 0 = all); gives them.
     */
    synchronized List<MapDocument> removeWhere(final Predicate<MapDocument> test, final int max) {
        final List<MapDocument> response = new ArrayList<>();
        final Iterator<MapDocument> iterator = _documents.values().iterator();
        while (iterator.hasNext() && (max < 0 || response.size() < max)) {
            final MapDocument document = iterator.next();
            if (test.test(document)) {
                iterator.remove();
                response.add(document);
            }
        }
        return response;
    }

    // ------------------------------------------------------------------------
    //                      i n d e x e s
    // ------------------------------------------------------------------------

    /**
     * Adds (or replaces) the index over these fields; a unique one is refused when stored documents already
     * repeat a value.
     */
    synchronized void addIndex(final String[] fields, final boolean unique, final boolean geo, final boolean geoJson) {
        final Index index = new Index(fields, unique, geo, geoJson);
        if (unique) {
            final List<List<Object>> seen = new ArrayList<>();
            for (final MapDocument document : _documents.values()) {
                final List<Object> values = index.values(document);
                if (null != values) {
                    for (final List<Object> other : seen) {
                        if (Values.same(values, other)) {
                            throw new IllegalStateException("unique index " + index + " of collection " + name
                                    + ": stored documents repeat " + values);
                        }
                    }
                    seen.add(values);
                }
            }
        }
        // Any index over the same fields is dropped first, whatever its kind, so a geo index
        // replaces a unique one on that field. ArangoDB keeps indexes of different types on the
        // same fields side by side, and returns the existing one when the same index is asked for
        // again.
        this.removeIndex(fields);
        _indexes.add(index);
    }

    synchronized void removeIndex(final String[] fields) {
        _indexes.removeIf(index -> Arrays.equals(index.fields, fields));
    }

    synchronized Index geoIndex() {
        for (final Index index : _indexes) {
            if (index.geo) {
                return index;
            }
        }
        throw new IllegalStateException("no geo index on collection " + name);
    }

    // ------------------------------------------------------------------------
    //                      I n d e x
    // ------------------------------------------------------------------------

    static final class Index {

        final String[] fields;
        final boolean unique;
        final boolean geo;
        final boolean geoJson;

        Index(final String[] fields, final boolean unique, final boolean geo, final boolean geoJson) {
            if (null == fields || fields.length == 0 || (geo && fields.length > 2)) {
                throw new IllegalArgumentException("bad index fields " + Arrays.toString(fields));
            }
            this.fields = fields.clone();
            this.unique = unique;
            this.geo = geo;
            this.geoJson = geoJson;
        }

        /**
         * The indexed values of a document; null when one is missing or an empty array (such documents are not
         * indexed).
         */
        List<Object> values(final MapDocument document) {
            final List<Object> response = new ArrayList<>();
            for (final String field : fields) {
                final Object value = Values.path(document, field);
                // A missing or null value leaves the document out of every unique check, so a
                // unique index here acts like an ArangoDB sparse one. ArangoDB's default
                // non-sparse unique index counts a missing attribute as null and allows only one
                // such document.
                if (null == value || (value instanceof List && ((List<?>) value).isEmpty())) {
                    return null;
                }
                response.add(value);
            }
            return response;
        }

        /**
         * [lat, lon] of a document: two fields (lat, lon), or one holding [lat, lon] ([lon, lat] or a GeoJSON point
         * when geoJson); null when it has none.
         */
        double[] location(final MapDocument document) {
            final List<Object> values = this.values(document);
            if (null == values) {
                return null;
            }
            Object lat = values.get(0);
            Object lon = values.size() > 1 ? values.get(1) : null;
            if (values.size() == 1) {
                Object pair = values.get(0);
                if (pair instanceof Map) {
                    pair = ((Map<?, ?>) pair).get("coordinates");
                }
                if (!(pair instanceof List) || ((List<?>) pair).size() < 2) {
                    return null;
                }
                final List<?> list = (List<?>) pair;
                final boolean lonFirst = geoJson || values.get(0) instanceof Map;
                lat = list.get(lonFirst ? 1 : 0);
                lon = list.get(lonFirst ? 0 : 1);
            }
            final Double dlat = number(lat);
            final Double dlon = number(lon);
            return null != dlat && null != dlon ? new double[]{dlat, dlon} : null;
        }

        private static Double number(final Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return null != value ? Double.valueOf(value.toString().trim()) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return Arrays.toString(fields);
        }
    }
}
