package org.taldaza.commons.util;

/**
 * Stand-in for the maker's library class (not served anywhere): finds the root cause of an exception and a message
 * for it, written from the project's callers.
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The innermost cause (t itself when it has none); null for null.
     */
    public static Throwable getRealCause(final Throwable t) {
        Throwable result = t;
        while (null != result && null != result.getCause() && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    /**
     * The message of the innermost cause, or its class name when it has no message; "" for null.
     */
    public static String getRealMessage(final Throwable t) {
        final Throwable cause = getRealCause(t);
        if (null == cause) {
            return "";
        }
        final String message = cause.getMessage();
        return StringUtils.hasText(message) ? message : cause.toString();
    }
}
