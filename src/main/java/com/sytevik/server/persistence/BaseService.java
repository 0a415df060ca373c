/*
 * Wraps one typed collection of an IDatabase, fetched once in the constructor, and forwards
 * look-ups, upserts, removals and bulk inserts to it. updateField combines get and upsert into a
 * read-modify-write of a single field. toJSONArray turns a result collection into JSON, using the
 * document's own JSON when the item is a MapDocument.
 */
package com.sytevik.server.persistence;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.db.IDatabase;
import org.taldaza.ext.db.IDatabaseCollection;
import org.taldaza.ext.db.model.MapDocument;

/**
 * One collection of a database, its documents read and written as T (a model built through its constructor).
 */
public class BaseService<T>
        extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final IDatabaseCollection<T> _collection;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    protected BaseService(final IDatabase db,
                          final String collection_name,
                          final Class<T> entity_class) {
        super();
        // Every later call reuses this collection; the name chooses which documents it holds and
        // the entity class the type they are read as.
        _collection = db.collection(collection_name, entity_class);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public IDatabaseCollection<T> collection() {
        return _collection;
    }

    public boolean exists(final String id) {
        return this.collection().exists(id);
    }

    public T get(final String id) {
        return this.collection().get(id);
    }

    /**
     * Inserts or replaces the item; gives what was stored.
     */
    public T upsert(final T item) {
        return this.collection().upsert(item);
    }

    public boolean remove(final String id) {
        return this.collection().remove(id);
    }

    public Collection<T> removeEqual(final Map<String, Object> bindArgs) {
        return this.collection().removeEqual(bindArgs);
    }

    public int insertAll(final Collection<T> entities) {
        return this.collection().insert(entities);
    }

    /**
     * Sets one field of a stored item and saves it through upsert; null when there is no such item.
     */
    public T updateField(final String id, final String field_name, final Object field_value) {
        final T item = this.get(id);
        // Only MapDocument items can have a field set, so a missing id or a T that is not a
        // MapDocument gives null and stores nothing. The get and the upsert are separate calls, so
        // a write to the same id made in between is replaced.
        if (item instanceof MapDocument) {
            ((MapDocument) item).put(field_name, field_value);
            return this.upsert(item);
        }
        return null;
    }

    public JSONArray toJSONArray(final Collection<T> items) {
        final JSONArray response = new JSONArray();
        if (null != items) {
            for (final T item : items) {
                // Items that are not MapDocuments are parsed from their string form, so their
                // toString must give JSON object text. A null items collection gives an empty
                // array.
                response.put(item instanceof MapDocument
                        ? ((MapDocument) item).json()
                        : new JSONObject(String.valueOf(item)));
            }
        }
        return response;
    }

}
