package org.taldaza.commons.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the maker's library class (not served anywhere): current time, calendar arithmetic and schedule
 * checks on "yyyyMMdd" dates and "HH:mm[:ss]" times, written from the project's callers.
 */
public class DateUtils {

    private static final String DATE_PATTERN = "yyyyMMdd";

    private DateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long timestamp() {
        return System.currentTimeMillis();
    }

    /**
     * date moved by amount units of the Calendar field (e.g. Calendar.DATE = 5).
     */
    public static Date postpone(final Date date, final int field, final int amount) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(null != date ? date : now());
        cal.add(field, amount);
        return cal.getTime();
    }

    public static int getActualMaximumDayOfMonth(final Date date) {
        final Calendar cal = calendar(date);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfMonth(final Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when date ("yyyyMMdd") is blank, or the day it names is today or earlier than now's day.
     */
    public static boolean isExpiredDate(final String date, final Date now) {
        if (!StringUtils.hasText(date)) {
            return true;
        }
        final String today = FormatUtils.formatDate(null != now ? now : now(), DATE_PATTERN);
        final String day = date.trim();
        new DateWrapper(day, DATE_PATTERN); // validates the text, throws when it is not a date
        return day.compareTo(today) <= 0;
    }

    /**
     * True when time ("HH:mm" or "HH:mm:ss") is blank, or that time of day is now's time of day or earlier.
     */
    public static boolean isExpiredTime(final String time, final Date now) {
        if (!StringUtils.hasText(time)) {
            return true;
        }
        return secondsOfDay(time) <= secondsOfDay(calendar(now));
    }

    /**
     * True when now is at time ("HH:mm[:ss]", today) or up to threshold minutes after it.
     */
    public static boolean isWithinThreashold(final String time, final Date now, final int threshold) {
        if (!StringUtils.hasText(time)) {
            return false;
        }
        final int diff = secondsOfDay(calendar(now)) - secondsOfDay(time);
        return diff >= 0 && diff <= threshold * 60;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static Calendar calendar(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(null != date ? date : now());
        return cal;
    }

    private static int secondsOfDay(final Calendar cal) {
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }

    private static int secondsOfDay(final String time) {
        final String[] tokens = time.trim().split(":");
        if (tokens.length < 2 || tokens.length > 3) {
            throw new IllegalArgumentException("Not a time (HH:mm[:ss]): '" + time + "'");
        }
        final int h = Integer.parseInt(tokens[0].trim());
        final int m = Integer.parseInt(tokens[1].trim());
        final int s = tokens.length == 3 ? Integer.parseInt(tokens[2].trim()) : 0;
        if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) {
            throw new IllegalArgumentException("Not a time (HH:mm[:ss]): '" + time + "'");
        }
        return h * 3600 + m * 60 + s;
    }
}
