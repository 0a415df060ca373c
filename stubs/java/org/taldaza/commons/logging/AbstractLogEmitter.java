package org.taldaza.commons.logging;

import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): base of the project's classes that log by method
 * name through the logger of their own class, written from the project's callers.
 */
public class AbstractLogEmitter implements ILogEmitter {

    public AbstractLogEmitter() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public Logger logger() {
        return LoggingUtils.getLogger(this);
    }

    public void debug(final String methodName, final String message) {
        logger().log(Level.FINE, format(methodName, message));
    }

    public void info(final String methodName, final String message) {
        logger().log(Level.INFO, format(methodName, message));
    }

    public void warning(final String methodName, final String message) {
        logger().log(Level.WARNING, format(methodName, message));
    }

    public void error(final String methodName, final String message) {
        logger().log(Level.SEVERE, format(methodName, message));
    }

    @Override
    public void error(final String methodName, final Throwable t) {
        logger().log(Level.SEVERE, format(methodName, String.valueOf(t)), t);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String format(final String methodName, final String message) {
        return (null != methodName && !methodName.isEmpty())
                ? "[" + methodName + "] " + message
                : String.valueOf(message);
    }

}
