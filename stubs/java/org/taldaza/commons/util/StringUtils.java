package org.taldaza.commons.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): null-safe string tests, splitting and joining,
 * written from the project's callers.
 */
public class StringUtils {

    private static final String DEFAULT_SEPARATOR = ",";

    private StringUtils() {
    }

    // ------------------------------------------------------------------------
    //                      t e s t s
    // ------------------------------------------------------------------------

    /**
     * True when value holds at least one non-blank character.
     */
    public static boolean hasText(final String value) {
        return null != value && !value.isBlank();
    }

    /**
     * True when value is not null nor empty (blanks count).
     */
    public static boolean hasLength(final String value) {
        return null != value && !value.isEmpty();
    }

    /**
     * True for a JSONObject/JSONArray/JsonItem, or for text that parses as a JSON object or array.
     */
    public static boolean isJSON(final Object value) {
        return isJSONObject(value) || isJSONArray(value);
    }

    public static boolean isJSONArray(final Object value) {
        if (value instanceof JSONArray) {
            return true;
        }
        if (value instanceof String) {
            final String text = ((String) value).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                try {
                    new JSONArray(text);
                    return true;
                } catch (JSONException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True for a JSONObject or a JsonItem, or for text that parses as a JSON object.
     */
    public static boolean isJSONObject(final Object value) {
        if (value instanceof JSONObject || value instanceof JsonItem) {
            return true;
        }
        if (value instanceof String) {
            final String text = ((String) value).trim();
            if (text.startsWith("{") && text.endsWith("}")) {
                try {
                    new JSONObject(text);
                    return true;
                } catch (JSONException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    //                      t r a n s f o r m
    // ------------------------------------------------------------------------

    /**
     * The first len characters of value ("..." appended when cut and addEllipsis); null stays null.
     */
    public static String leftStr(final String value, final int len, final boolean addEllipsis) {
        if (null == value || value.length() <= len) {
            return value;
        }
        final String cut = value.substring(0, Math.max(0, len));
        return addEllipsis ? cut + "..." : cut;
    }

    /**
     * Every literal occurrence of find replaced; null text stays null.
     */
    public static String replace(final String text, final String find, final String replacement) {
        if (null == text || null == find || find.isEmpty()) {
            return text;
        }
        return text.replace(find, null != replacement ? replacement : "");
    }

    /**
     * Splits on the literal separator; tokens are trimmed and empty ones dropped (null or blank text gives none).
     */
    public static String[] split(final String text, final String separator) {
        return split(text, new String[]{separator});
    }

    /**
     * Splits on any of the literal separators; tokens are trimmed and empty ones dropped.
     */
    public static String[] split(final String text, final String[] separators) {
        final List<String> result = new ArrayList<>();
        if (null == text) {
            return new String[0];
        }
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            final String sep = matchAt(text, i, separators);
            if (null != sep) {
                addToken(result, text.substring(start, i));
                i += sep.length();
                start = i;
            } else {
                i++;
            }
        }
        addToken(result, text.substring(start));
        return result.toArray(new String[0]);
    }

    /**
     * Splits at the first separator: [before, after], or [text] when the separator is missing.
     */
    public static String[] splitFirst(final String text, final String separator) {
        if (null == text) {
            return new String[0];
        }
        final int idx = null != separator ? text.indexOf(separator) : -1;
        if (idx < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, idx), text.substring(idx + separator.length())};
    }

    /**
     * Splits at the last separator: [before, after], or [text] when the separator is missing.
     */
    public static String[] splitLast(final String text, final String separator) {
        if (null == text) {
            return new String[0];
        }
        final int idx = null != separator ? text.lastIndexOf(separator) : -1;
        if (idx < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, idx), text.substring(idx + separator.length())};
    }

    // ------------------------------------------------------------------------
    //                      t o S t r i n g
    // ------------------------------------------------------------------------

    /**
     * Text form of value: "" for null, arrays and collections joined with ",", an exception gives its message.
     */
    public static String toString(final Object value) {
        final String result = toString(value, DEFAULT_SEPARATOR);
        return null != result ? result : "";
    }

    /**
     * Text form of value with arrays and collections joined by separator ("," when null); null value gives null.
     */
    public static String toString(final Object value, final String separator) {
        if (null == value) {
            return null;
        }
        final String sep = null != separator ? separator : DEFAULT_SEPARATOR;
        if (value instanceof Collection) {
            final StringBuilder sb = new StringBuilder();
            for (final Object item : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(toString(item));
            }
            return sb.toString();
        }
        if (value.getClass().isArray()) {
            final StringBuilder sb = new StringBuilder();
            final int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(sep);
                }
                sb.append(toString(Array.get(value, i)));
            }
            return sb.toString();
        }
        if (value instanceof Throwable) {
            return ExceptionUtils.getRealMessage((Throwable) value);
        }
        return value.toString();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String matchAt(final String text, final int index, final String[] separators) {
        for (final String sep : separators) {
            if (null != sep && !sep.isEmpty() && text.startsWith(sep, index)) {
                return sep;
            }
        }
        return null;
    }

    private static void addToken(final List<String> result, final String token) {
        final String trimmed = token.trim();
        if (!trimmed.isEmpty()) {
            result.add(trimmed);
        }
    }
}
