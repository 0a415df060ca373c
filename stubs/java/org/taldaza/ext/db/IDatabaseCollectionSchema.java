package org.taldaza.ext.db;


/** Stand-in for the maker's library interface (not served anywhere): the indexes of a collection (unique ones enforced, geo ones for WITHIN), written from the project's callers. */
public interface IDatabaseCollectionSchema {
    void addIndex(String[] fields, boolean unique);
    void addGeoIndex(String[] fields, boolean geoJson);
    void removeIndex(String[] fields);
}
