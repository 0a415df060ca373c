package org.taldaza.commons.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import org.taldaza.commons.Delegates;

/**
 * Stand-in for the maker's library class (not served anywhere): message formatting ("%s" patterns), date and number
 * formatting and prefix/suffix templates, written from the project's callers.
 */
public class FormatUtils {

    private static final String DATE_PATTERN = "yyyyMMdd";

    private FormatUtils() {
    }

    /**
     * String.format(pattern, args); a pattern String.format rejects (a stray '%') gets each "%s" replaced by the
     * next argument in order instead. Null pattern gives "".
     */
    public static String format(final String pattern, final Object... args) {
        if (null == pattern) {
            return "";
        }
        final Object[] values = null != args ? args : new Object[0];
        try {
            return String.format(pattern, values);
        } catch (IllegalFormatException e) {
            final StringBuilder sb = new StringBuilder();
            int arg = 0;
            int i = 0;
            while (i < pattern.length()) {
                if (pattern.startsWith("%s", i) && arg < values.length) {
                    sb.append(values[arg++]);
                    i += 2;
                } else {
                    sb.append(pattern.charAt(i++));
                }
            }
            return sb.toString();
        }
    }

    /**
     * date in the SimpleDateFormat pattern; "" for null date.
     */
    public static String formatDate(final Date date, final String pattern) {
        if (null == date) {
            return "";
        }
        return new SimpleDateFormat(StringUtils.hasText(pattern) ? pattern : DATE_PATTERN).format(date);
    }

    /**
     * date as "yyyyMMdd".
     */
    public static String formatDate(final Date date) {
        return formatDate(date, DATE_PATTERN);
    }

    /**
     * date in the locale's medium date layout and language.
     */
    public static String formatDate(final Date date, final Locale locale) {
        if (null == date) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM, null != locale ? locale : Locale.getDefault()).format(date);
    }

    /**
     * value with the locale's grouping and decimal separator (up to 10 decimals, trailing zeros dropped).
     */
    public static String formatDouble(final double value, final Locale locale) {
        final NumberFormat fmt = NumberFormat.getNumberInstance(null != locale ? locale : Locale.getDefault());
        fmt.setMaximumFractionDigits(10);
        return fmt.format(value);
    }

    /**
     * value with the locale's grouping.
     */
    public static String formatInteger(final int value, final Locale locale) {
        return NumberFormat.getIntegerInstance(null != locale ? locale : Locale.getDefault()).format(value);
    }

    /**
     * Replaces every prefix+key+suffix in template by the model's value for key (trimmed key; a missing or null
     * value gives ""). Null template gives "".
     */
    public static String formatTemplate(final String template, final String prefix, final String suffix,
                                        final Map<String, ?> model) {
        return formatTemplate(template, prefix, suffix, (Delegates.FunctionArg<String, String>) key -> {
            final Object value = null != model ? model.get(key) : null;
            return null != value ? StringUtils.toString(value) : "";
        });
    }

    /**
     * Replaces every prefix+key+suffix in template by what resolver returns for the (trimmed) key; null becomes "".
     * A prefix without its suffix is left as is. Null template gives "".
     */
    public static String formatTemplate(final String template, final String prefix, final String suffix,
                                        final Delegates.FunctionArg<String, String> resolver) {
        if (null == template) {
            return "";
        }
        if (!StringUtils.hasLength(prefix) || !StringUtils.hasLength(suffix) || null == resolver) {
            return template;
        }
        final StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            final int start = template.indexOf(prefix, pos);
            if (start < 0) {
                break;
            }
            final int end = template.indexOf(suffix, start + prefix.length());
            if (end < 0) {
                break;
            }
            sb.append(template, pos, start);
            final String key = template.substring(start + prefix.length(), end).trim();
            final String value = resolver.call(key);
            sb.append(null != value ? value : "");
            pos = end + suffix.length();
        }
        sb.append(template.substring(pos));
        return sb.toString();
    }
}
