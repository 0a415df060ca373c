package org.taldaza.commons.lang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's library class (not served anywhere): the default text encoding and a check of charset
 * names, written from the project's callers.
 */
public class CharEncoding {

    private CharEncoding() {
    }

    /**
     * Name of the encoding used by default to read text (UTF-8).
     */
    public static String getDefault() {
        return StandardCharsets.UTF_8.name();
    }

    /**
     * True when the JVM supports the named charset; false for null, blank or malformed names.
     */
    public static boolean isSupported(final String charset) {
        if (null == charset || charset.isBlank()) {
            return false;
        }
        try {
            return Charset.isSupported(charset.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
