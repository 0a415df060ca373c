package org.taldaza.commons.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the maker's library class (not served anywhere): random digits, UUIDs and numbers, written from the
 * project's callers.
 */
public class RandomUtils {

    private static final Random RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * len random decimal digits.
     */
    public static String randomNumeric(final int len) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    public static String randomUUID() {
        return randomUUID(false);
    }

    public static String randomUUID(final boolean removeDashes) {
        final String uuid = UUID.randomUUID().toString();
        return removeDashes ? uuid.replace("-", "") : uuid;
    }

    /**
     * A random whole number from min to max (both included) other than exclude; min when no other value exists.
     */
    public static double rnd(final double min, final double max, final double exclude) {
        final long low = (long) Math.ceil(Math.min(min, max));
        final long high = (long) Math.floor(Math.max(min, max));
        if (high < low) {
            return min;
        }
        final long span = high - low + 1;
        final boolean excludable = exclude >= low && exclude <= high && exclude == Math.rint(exclude);
        if (excludable && span == 1) {
            return low;
        }
        long value = low + (long) (RANDOM.nextDouble() * (excludable ? span - 1 : span));
        if (excludable && value >= (long) exclude) {
            value++;
        }
        return value;
    }
}
