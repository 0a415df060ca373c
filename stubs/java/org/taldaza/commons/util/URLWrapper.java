package org.taldaza.commons.util;

import java.net.URI;

/**
 * Stand-in for the maker's library class (not served anywhere): splits a URL into its parts, written from the
 * project's callers.
 */
public class URLWrapper {

    private final String _path;

    public URLWrapper(final String url) {
        _path = parsePath(url);
    }

    /**
     * The path of the URL, without query and fragment ("" when it has none).
     */
    public String path() {
        return _path;
    }

    private static String parsePath(final String url) {
        if (null == url) {
            return "";
        }
        try {
            final String path = URI.create(url.trim()).getPath();
            return null != path ? path : "";
        } catch (IllegalArgumentException e) {
            // not a well-formed URI (e.g. spaces): strip protocol, host, query and fragment by hand
            String text = url.trim();
            final int protocol = text.indexOf("://");
            if (protocol > -1) {
                text = text.substring(protocol + 3);
                final int slash = text.indexOf('/');
                text = slash > -1 ? text.substring(slash) : "";
            }
            final int end = indexOfAny(text, '?', '#');
            return end > -1 ? text.substring(0, end) : text;
        }
    }

    private static int indexOfAny(final String text, final char a, final char b) {
        final int ia = text.indexOf(a);
        final int ib = text.indexOf(b);
        if (ia < 0) {
            return ib;
        }
        return ib < 0 ? ia : Math.min(ia, ib);
    }
}
