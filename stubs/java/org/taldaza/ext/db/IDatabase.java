package org.taldaza.ext.db;


/** Stand-in for the maker's library interface (not served anywhere): a database of named document collections, written from the project's callers. */
public interface IDatabase {
    <T> IDatabaseCollection<T> collection(String name, Class<T> entityClass);
}
