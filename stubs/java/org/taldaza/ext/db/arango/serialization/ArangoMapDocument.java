package org.taldaza.ext.db.arango.serialization;

import java.util.UUID;

import org.taldaza.ext.db.model.MapDocument;

/**
 * Stand-in for the maker's library class (not served anywhere): a stored document, keyed by its "_key" field,
 * written from the project's callers.
 */
public class ArangoMapDocument extends MapDocument {

    private static final String KEY = "_key";

    /**
     * An empty document, with no key.
     */
    public ArangoMapDocument() {
        super();
    }

    /**
     * A deep copy of the item (see MapDocument), key included.
     */
    public ArangoMapDocument(final Object item) {
        super(item);
    }

    public String key() {
        return super.getString(KEY);
    }

    public ArangoMapDocument key(final String value) {
        super.put(KEY, value);
        return this;
    }

    /**
     * A new random key (32 hex digits).
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
