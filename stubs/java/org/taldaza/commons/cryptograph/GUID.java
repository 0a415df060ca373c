package org.taldaza.commons.cryptograph;

import java.util.UUID;

/**
 * Stand-in for the maker's library class (not served anywhere): a new random globally unique id, written from the
 * project's callers.
 */
public class GUID {

    private GUID() {
    }

    /**
     * A random (version 4) UUID in its 36-character text form.
     */
    public static String create() {
        return UUID.randomUUID().toString();
    }

}
