package org.taldaza.commons.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's library class (not served anywhere): a date read from a timestamp or from text in a
 * pattern, written back in any pattern, written from the project's callers.
 */
public class DateWrapper {

    public static final String DATEFORMAT_DEFAULT = "yyyyMMdd";

    /**
     * Common patterns: [0] date, [1] date-time (compact), [2] readable date-time, [3] ISO date, [4] time.
     */
    public static final String[] PATTERNS = {
            DATEFORMAT_DEFAULT,
            "yyyyMMdd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "HH:mm:ss"
    };

    private final Date _date;

    public DateWrapper(final long time) {
        _date = new Date(time);
    }

    /**
     * Parses date with the SimpleDateFormat pattern (strict, the whole text must match).
     *
     * @throws IllegalArgumentException when the text does not match the pattern
     */
    public DateWrapper(final String date, final String pattern) {
        if (null == date || null == pattern) {
            throw new IllegalArgumentException("Missing date or pattern");
        }
        final SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        fmt.setLenient(false);
        final ParsePosition pos = new ParsePosition(0);
        final String text = date.trim();
        final Date parsed = fmt.parse(text, pos);
        if (null == parsed || pos.getIndex() != text.length()) {
            throw new IllegalArgumentException("Date '" + date + "' does not match pattern '" + pattern + "'");
        }
        _date = parsed;
    }

    public String toString(final String pattern) {
        return new SimpleDateFormat(pattern).format(_date);
    }
}
