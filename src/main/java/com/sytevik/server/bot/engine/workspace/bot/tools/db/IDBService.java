/*
 * Declares the collection-level database operations offered to scripts: index management, keyed
 * and equality-based CRUD, and a radius search. Implementations supply the collection and prefix
 * themselves.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.db;

public interface IDBService {
    void createIndex(final Object fields_array, final Object is_unique);

    void createGeoIndex(final Object fields_array);

    void removeIndex(final Object fields_array);

    //--------------------------------------------------------------------------
    //      C R U D
    //--------------------------------------------------------------------------

    String upsert(final Object entity);

    boolean remove(final String key);

    String removeEqual(final Object argsMap);

    String findOne(final String key);

    String findEqual(final Object argsMap);

    // ---------------------------------------------------------------------
    // G E O
    // ---------------------------------------------------------------------
    String within(final Object raw_lat, final Object raw_lon, final Object raw_radius_mt);
}
