package org.taldaza.commons.util;

/**
 * Stand-in for the maker's library class (not served anywhere): escapes and unescapes text the way Java string
 * literals (and JSON strings) write it, written from the project's callers.
 */
public class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Escapes backslash, double quote and control characters (\n, \t, \r, \b, \f, others as \\uXXXX). Non-ASCII
     * letters are kept as they are. Null stays null.
     */
    public static String escapeJava(final String value) {
        if (null == value) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Turns escape sequences (\n, \t, \r, \b, \f, \", \', \\, \/, \\uXXXX, octal) back into characters; an unknown
     * escape keeps its character. Null stays null.
     */
    public static String unescapeJava(final String value) {
        if (null == value || value.indexOf('\\') < 0) {
            return value;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            final char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                sb.append(c);
                i++;
                continue;
            }
            final char n = value.charAt(i + 1);
            i += 2;
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    int u = i;
                    while (u < value.length() && value.charAt(u) == 'u') {
                        u++;
                    }
                    if (u + 4 <= value.length() && value.substring(u, u + 4).matches("[0-9A-Fa-f]{4}")) {
                        sb.append((char) Integer.parseInt(value.substring(u, u + 4), 16));
                        i = u + 4;
                    } else {
                        sb.append('\\').append('u');
                    }
                    break;
                default:
                    if (n >= '0' && n <= '7') {
                        int end = i;
                        final int max = (n <= '3') ? i + 2 : i + 1;
                        while (end < value.length() && end < max && value.charAt(end) >= '0' && value.charAt(end) <= '7') {
                            end++;
                        }
                        sb.append((char) Integer.parseInt(value.substring(i - 1, end), 8));
                        i = end;
                    } else {
                        sb.append(n);
                    }
            }
        }
        return sb.toString();
    }
}
