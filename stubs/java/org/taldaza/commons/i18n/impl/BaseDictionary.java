package org.taldaza.commons.i18n.impl;

/** Stand-in for the maker's library class (not served anywhere): a dictionary: the properties files named getName() in the subclass's package; written from the project's callers. */
public abstract class BaseDictionary {

    /**
     * Base name of the dictionary's properties files, in the subclass's package.
     */
    public abstract String getName();
}
