package org.taldaza.ext.db.memory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.Delegates;
import org.taldaza.ext.db.IDatabaseCollection;
import org.taldaza.ext.db.IDatabaseCollectionSchema;
import org.taldaza.ext.db.arango.serialization.ArangoMapDocument;
import org.taldaza.ext.db.model.MapDocument;

/**
 * Stand-in for the document database server: a typed view of one in-process collection. Entities go in as deep
 * copies and come out as new T (built through T's one-argument constructor, or as JSON text for String).
 */
final class MemoryCollection<T> implements IDatabaseCollection<T>, IDatabaseCollectionSchema {

    private final MemoryDatabase _db;
    private final Table _table;
    private final Class<T> _class;

    MemoryCollection(final MemoryDatabase db, final Table table, final Class<T> entityClass) {
        _db = db;
        _table = table;
        _class = entityClass;
    }

    // ------------------------------------------------------------------------
    //                      c o l l e c t i o n
    // ------------------------------------------------------------------------

    @Override
    public String name() {
        return _table.name;
    }

    @Override
    public IDatabaseCollectionSchema schema() {
        return this;
    }

    @Override
    public long count() {
        return _table.size();
    }

    @Override
    public long countEqual(final Map<String, Object> bindArgs) {
        return this.equal(bindArgs).size();
    }

    @Override
    public boolean exists(final String key) {
        return null != _table.get(key);
    }

    @Override
    public T get(final String key) {
        return this.entity(_table.get(key));
    }

    @Override
    public T upsert(final T entity) {
        return this.entity(_table.put(this.document(entity), false));
    }

    @Override
    public T insert(final T entity) {
        return this.entity(_table.put(this.document(entity), true));
    }

    @Override
    public int insert(final Collection<T> entities) {
        int count = 0;
        if (null != entities) {
            for (final T entity : entities) {
                _table.put(this.document(entity), true);
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean remove(final String key) {
        return null != _table.remove(key);
    }

    @Override
    public Collection<T> removeEqual(final Map<String, Object> bindArgs) {
        return this.entities(_table.removeWhere(document -> Values.matches(document, bindArgs), -1));
    }

    @Override
    public T removeOneEqual(final Map<String, Object> bindArgs) {
        final List<MapDocument> removed = _table.removeWhere(document -> Values.matches(document, bindArgs), 1);
        return removed.isEmpty() ? null : this.entity(removed.get(0));
    }

    // ------------------------------------------------------------------------
    //                      f i n d
    // ------------------------------------------------------------------------

    @Override
    public Collection<T> find(final String query, final Map<String, Object> bindArgs) {
        return this.entities(AqlQuery.run(_db, query, bindArgs));
    }

    @Override
    public T findOne(final String query, final Map<String, Object> bindArgs) {
        final List<Object> found = AqlQuery.run(_db, query, bindArgs);
        return found.isEmpty() ? null : this.entity(found.get(0));
    }

    @Override
    public T findOneEqual(final Map<String, Object> bindArgs) {
        // Gives the first match in insertion order. ArangoDB promises no order for a lookup
        // without a sort, so the server may give a different match.
        for (final MapDocument document : _table.snapshot()) {
            if (Values.matches(document, bindArgs)) {
                return this.entity(document);
            }
        }
        return null;
    }

    @Override
    public Collection<T> findEqual(final Map<String, Object> bindArgs) {
        return this.entities(this.equal(bindArgs));
    }

    @Override
    public Collection<T> findEqualAsc(final Map<String, Object> bindArgs, final String... sortFields) {
        return this.entities(sort(this.equal(bindArgs), sortFields, false));
    }

    /**
     * Skips skip documents and gives at most limit (a negative limit gives all the rest).
     */
    @Override
    public Collection<T> findEqualAsc(final Map<String, Object> bindArgs, final String[] sortFields,
                                      final int skip, final int limit) {
        final List<MapDocument> sorted = sort(this.equal(bindArgs), sortFields, false);
        final int from = Math.min(Math.max(0, skip), sorted.size());
        final int to = limit < 0 ? sorted.size() : (int) Math.min((long) from + limit, sorted.size());
        return this.entities(sorted.subList(from, to));
    }

    // ------------------------------------------------------------------------
    //                      w a l k s
    // ------------------------------------------------------------------------

    @Override
    public void forEach(final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(_table.snapshot(), callback);
    }

    @Override
    public void forEach(final String query, final Map<String, Object> bindArgs,
                        final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(AqlQuery.run(_db, query, bindArgs), callback);
    }

    @Override
    public void forEachAsc(final String[] sortFields, final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(sort(_table.snapshot(), sortFields, false), callback);
    }

    @Override
    public void forEachDesc(final String[] sortFields, final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(sort(_table.snapshot(), sortFields, true), callback);
    }

    @Override
    public void forEachEqual(final Map<String, Object> bindArgs, final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(this.equal(bindArgs), callback);
    }

    @Override
    public void forEachEqualAsc(final Map<String, Object> bindArgs, final String[] sortFields,
                                final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(sort(this.equal(bindArgs), sortFields, false), callback);
    }

    @Override
    public void forEachEqualDesc(final Map<String, Object> bindArgs, final String[] sortFields,
                                 final Delegates.FunctionArg<T, Boolean> callback) {
        this.walk(sort(this.equal(bindArgs), sortFields, true), callback);
    }

    // ------------------------------------------------------------------------
    //                      s c h e m a
    // ------------------------------------------------------------------------

    @Override
    public void addIndex(final String[] fields, final boolean unique) {
        _table.addIndex(fields, unique, false, false);
    }

    /**
     * Geo index: two fields (latitude, longitude) or one holding [lat, lon] ([lon, lat] when geoJson).
     */
    @Override
    public void addGeoIndex(final String[] fields, final boolean geoJson) {
        _table.addIndex(fields, false, true, geoJson);
    }

    @Override
    public void removeIndex(final String[] fields) {
        _table.removeIndex(fields);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private List<MapDocument> equal(final Map<String, Object> bindArgs) {
        final List<MapDocument> response = new ArrayList<>();
        for (final MapDocument document : _table.snapshot()) {
            if (Values.matches(document, bindArgs)) {
                response.add(document);
            }
        }
        return response;
    }

    private static List<MapDocument> sort(final List<MapDocument> documents, final String[] fields, final boolean desc) {
        if (null != fields && fields.length > 0) {
            Comparator<MapDocument> order = null;
            for (final String field : fields) {
                final Comparator<MapDocument> item = (a, b) -> Values.compare(Values.path(a, field), Values.path(b, field));
                order = null == order ? item : order.thenComparing(item);
            }
            documents.sort(desc ? order.reversed() : order);
        }
        return documents;
    }

    /**
     * Calls back once per item, whatever it returns (the list is already a snapshot).
     */
    private void walk(final List<?> items, final Delegates.FunctionArg<T, Boolean> callback) {
        if (null != callback) {
            for (final Object item : items) {
                callback.call(this.entity(item));
            }
        }
    }

    private List<T> entities(final List<?> items) {
        final List<T> response = new ArrayList<>();
        for (final Object item : items) {
            response.add(this.entity(item));
        }
        return response;
    }

    /**
     * A normalized copy of the entity, given a new key when it has none.
     */
    private MapDocument document(final T entity) {
        if (null == entity) {
            throw new IllegalArgumentException("null entity for collection " + _table.name);
        }
        final MapDocument document = Values.toDocument(entity);
        final Object key = document.get(Table.KEY);
        if (null == key || key.toString().isEmpty()) {
            document.put(Table.KEY, ArangoMapDocument.uuid());
        } else if (!(key instanceof String)) {
            // A non-string key, such as the number 42, is stored as its JSON text "42" here.
            // ArangoDB refuses a _key that is not a string.
            document.put(Table.KEY, Values.toJson(key));
        }
        // Only _key is filled in. ArangoDB also adds _id and _rev to every stored document, and
        // documents read back from this stub lack them unless the entity brought them.
        return document;
    }

    @SuppressWarnings("unchecked")
    private T entity(final Object value) {
        if (null == value) {
            return null;
        }
        if (_class == String.class || _class == Object.class) {
            return (T) Values.toJson(value);
        }
        if (!(value instanceof Map)) {
            throw new IllegalStateException("query result is not a document: " + Values.toJson(value));
        }
        try {
            for (final Constructor<?> constructor : _class.getDeclaredConstructors()) {
                final Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1 && params[0].isAssignableFrom(MapDocument.class)) {
                    constructor.setAccessible(true);
                    return (T) constructor.newInstance(Values.toDocument(value));
                }
            }
            final Constructor<T> constructor = _class.getDeclaredConstructor();
            constructor.setAccessible(true);
            final T response = constructor.newInstance();
            ((Map<String, Object>) response).putAll(Values.toDocument(value));
            return response;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("can't build " + _class.getName() + " from a document", e);
        }
    }
}
