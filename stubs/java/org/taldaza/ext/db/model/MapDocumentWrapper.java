package org.taldaza.ext.db.model;

import java.util.Collection;

/**
 * Stand-in for the maker's library class (not served anywhere): typed access to a document held by reference, so
 * every change goes to the wrapped document, written from the project's callers.
 */
public class MapDocumentWrapper {

    private final MapDocument _document;

    public MapDocumentWrapper() {
        this(null);
    }

    /**
     * Wraps the document itself (not a copy); null wraps a new empty one.
     */
    public MapDocumentWrapper(final MapDocument item) {
        _document = null != item ? item : new MapDocument();
    }

    public MapDocument mapDocument() {
        return _document;
    }

    /**
     * The wrapped document as JSON text (callers keep it and parse it back, e.g. the knowledge context's argument).
     */
    @Override
    public String toString() {
        return _document.toString();
    }

    public boolean has(final String key) {
        return _document.has(key);
    }

    public String getString(final String key) {
        return _document.getString(key);
    }

    public double getDouble(final String key) {
        return _document.getDouble(key);
    }

    public <T> Collection<T> getList(final String key) {
        return _document.getList(key);
    }

    public MapDocument getMap(final String key) {
        return _document.getMap(key);
    }

    public void put(final String key, final Object value) {
        _document.put(key, value);
    }

    /**
     * Copies every field of the item into the wrapped document.
     */
    public void putAll(final MapDocument item) {
        if (null != item) {
            _document.putAll(item);
        }
    }
}
