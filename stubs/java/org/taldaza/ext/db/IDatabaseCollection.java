package org.taldaza.ext.db;

import java.util.Collection;
import java.util.Map;

import org.taldaza.commons.Delegates;

/**
 * Stand-in for the maker's library interface (not served anywhere): a collection of JSON documents keyed by "_key",
 * read back as T (a model built through its constructor, or JSON text for String); equality maps take attribute
 * paths ("a.b", "a[*].b" = any element), queries the FOR/FILTER/SORT/LIMIT/RETURN grammar with @bind parameters;
 * walks visit every document of a snapshot whatever the callback returns. Written from the project's callers.
 */
public interface IDatabaseCollection<T> {
    String name();
    IDatabaseCollectionSchema schema();

    long count();
    long countEqual(Map<String, Object> bindArgs);
    boolean exists(String key);
    T get(String key);
    /** Inserts or replaces the document of the entity's key (a key is made when it has none); gives the stored one. */
    T upsert(T entity);
    /** Inserts a new document; an existing key is refused. */
    T insert(T entity);
    /** Inserts each entity; gives how many were stored. */
    int insert(Collection<T> entities);
    boolean remove(String key);
    Collection<T> removeEqual(Map<String, Object> bindArgs);
    T removeOneEqual(Map<String, Object> bindArgs);

    Collection<T> find(String query, Map<String, Object> bindArgs);
    T findOne(String query, Map<String, Object> bindArgs);
    T findOneEqual(Map<String, Object> bindArgs);
    Collection<T> findEqual(Map<String, Object> bindArgs);
    Collection<T> findEqualAsc(Map<String, Object> bindArgs, String... sortFields);
    Collection<T> findEqualAsc(Map<String, Object> bindArgs, String[] sortFields, int skip, int limit);

    void forEach(Delegates.FunctionArg<T, Boolean> callback);
    void forEach(String query, Map<String, Object> bindArgs, Delegates.FunctionArg<T, Boolean> callback);
    void forEachAsc(String[] sortFields, Delegates.FunctionArg<T, Boolean> callback);
    void forEachDesc(String[] sortFields, Delegates.FunctionArg<T, Boolean> callback);
    void forEachEqual(Map<String, Object> bindArgs, Delegates.FunctionArg<T, Boolean> callback);
    void forEachEqualAsc(Map<String, Object> bindArgs, String[] sortFields, Delegates.FunctionArg<T, Boolean> callback);
    void forEachEqualDesc(Map<String, Object> bindArgs, String[] sortFields, Delegates.FunctionArg<T, Boolean> callback);
}
