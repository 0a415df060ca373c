package org.taldaza.commons.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the maker's library class (not served anywhere): decimal rounding, written from the project's
 * callers.
 */
public class MathUtils {

    private MathUtils() {
    }

    /**
     * value rounded half-up to decimals places.
     */
    public static double round(final double value, final int decimals) {
        return scale(value, decimals, RoundingMode.HALF_UP);
    }

    /**
     * value rounded up (towards positive infinity) to decimals places.
     */
    public static double roundCeil(final double value, final int decimals) {
        return scale(value, decimals, RoundingMode.CEILING);
    }

    private static double scale(final double value, final int decimals, final RoundingMode mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(Math.max(0, decimals), mode).doubleValue();
    }
}
