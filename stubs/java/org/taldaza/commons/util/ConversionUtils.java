package org.taldaza.commons.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): lenient conversion of any value (numbers, text,
 * booleans) to a basic type, written from the project's callers.
 */
public class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Boolean value; numbers are true when not zero, text when "true"/"yes"/"on"/"1" (any case); false otherwise.
     */
    public static boolean toBoolean(final Object value) {
        return toBoolean(value, false);
    }

    /**
     * As toBoolean(Object), but defaultValue when value is null or is text that names no boolean.
     */
    public static boolean toBoolean(final Object value, final boolean defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0d;
        }
        final String text = value.toString().trim().toLowerCase();
        switch (text) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;
            case "false":
            case "no":
            case "off":
            case "0":
                return false;
            default:
                return defaultValue;
        }
    }

    public static double toDouble(final Object value) {
        return toDouble(value, 0d);
    }

    /**
     * Double value; text is parsed (a decimal comma is accepted); defaultValue when not convertible.
     */
    public static double toDouble(final Object value, final double defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1d : 0d;
        }
        final String text = value.toString().trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            if (text.indexOf(',') >= 0 && text.indexOf('.') < 0) {
                try {
                    return Double.parseDouble(text.replace(',', '.'));
                } catch (NumberFormatException ignored2) {
                    return defaultValue;
                }
            }
            return defaultValue;
        }
    }

    /**
     * As toDouble(Object, double), rounded half-up to the given number of decimals (negative: no rounding).
     */
    public static double toDouble(final Object value, final int decimals, final double defaultValue) {
        final double result = toDouble(value, defaultValue);
        if (decimals < 0 || Double.isNaN(result) || Double.isInfinite(result)) {
            return result;
        }
        return BigDecimal.valueOf(result).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static int toInteger(final Object value) {
        return toInteger(value, 0);
    }

    /**
     * Integer value (decimals truncated); defaultValue when not convertible.
     */
    public static int toInteger(final Object value, final int defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        final String text = value.toString().trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            final double d = toDouble(text, Double.NaN);
            return Double.isNaN(d) ? defaultValue : (int) d;
        }
    }

    /**
     * Long value (decimals truncated); 0 when not convertible.
     */
    public static long toLong(final Object value) {
        if (isNull(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        final String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            final double d = toDouble(text, Double.NaN);
            return Double.isNaN(d) ? 0L : (long) d;
        }
    }

    /**
     * Text form of value (arrays and collections joined with ","); defaultValue for null.
     */
    public static String toString(final Object value, final String defaultValue) {
        return isNull(value) ? defaultValue : StringUtils.toString(value);
    }

    private static boolean isNull(final Object value) {
        return null == value || JSONObject.NULL.equals(value);
    }
}
