package org.taldaza.commons.logging.util;

import org.taldaza.commons.logging.Logger;
import org.taldaza.commons.logging.LoggingRepository;

/**
 * Stand-in for the maker's library class (not served anywhere): the logger of a class or of an object's class,
 * written from the project's callers.
 */
public class LoggingUtils {

    private LoggingUtils() {
    }

    public static Logger getLogger(final Class<?> aclass) {
        return LoggingRepository.getInstance().getLogger(null != aclass ? aclass.getName() : "");
    }

    /**
     * Logger named after the object's class (a Class or a String given here is taken as the name itself).
     */
    public static Logger getLogger(final Object instance) {
        if (instance instanceof Class) {
            return getLogger((Class<?>) instance);
        }
        if (instance instanceof String) {
            return LoggingRepository.getInstance().getLogger((String) instance);
        }
        return getLogger(null != instance ? instance.getClass() : null);
    }

}
