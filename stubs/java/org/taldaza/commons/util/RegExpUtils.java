package org.taldaza.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's library class (not served anywhere): regular-expression checks and tokenizing, written
 * from the project's callers.
 */
public class RegExpUtils {

    private static final Pattern NUMERIC = Pattern.compile("^[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)$");
    private static final Pattern INT_NUMBER = Pattern.compile("^[+-]?\\d+$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");
    private static final Pattern NOT_CHARS = Pattern.compile("[^\\p{L}\\p{N}\\s]");

    private RegExpUtils() {
    }

    /**
     * True for an integer or decimal number (optional sign, "." or "," as decimal separator).
     */
    public static boolean isNumeric(final String value) {
        return null != value && NUMERIC.matcher(value.trim()).matches();
    }

    public static boolean isValidEmail(final String value) {
        return null != value && EMAIL.matcher(value.trim()).matches();
    }

    /**
     * True for an integer that fits an int (optional sign).
     */
    public static boolean isValidIntNumber(final String value) {
        if (null == value || !INT_NUMBER.matcher(value.trim()).matches()) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * value without the characters that are not letters, digits or blanks; "" for null.
     */
    public static String replaceNotChars(final String value) {
        return null != value ? NOT_CHARS.matcher(value).replaceAll("") : "";
    }

    /**
     * Splits text at the matches of the regular expression: the matches and the (non-empty) text between them, in
     * order.
     */
    public static String[] tokenize(final String text, final String separators) {
        final List<String> result = new ArrayList<>();
        if (null == text) {
            return new String[0];
        }
        final Matcher matcher = Pattern.compile(separators).matcher(text);
        int pos = 0;
        while (matcher.find()) {
            if (matcher.start() > pos) {
                result.add(text.substring(pos, matcher.start()));
            }
            if (matcher.end() > matcher.start()) {
                result.add(matcher.group());
            }
            pos = matcher.end();
        }
        if (pos < text.length()) {
            result.add(text.substring(pos));
        }
        return result.toArray(new String[0]);
    }
}
