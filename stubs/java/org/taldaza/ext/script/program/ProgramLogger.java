package org.taldaza.ext.script.program;

import java.util.StringJoiner;

import org.taldaza.commons.logging.ILogEmitter;
import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;

/** Stand-in for the maker's library class (not served anywhere): the log of a script program, written from the project's callers. */
public class ProgramLogger implements ILogEmitter {

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    public void debug(final String methodName, final String message) {
        this.emit(Level.FINE, methodName, message);
    }

    public void info(final String methodName, final String message) {
        this.emit(Level.INFO, methodName, message);
    }

    public void warn(final String message) {
        this.emit(Level.WARNING, message);
    }

    public void error(final String methodName, final String message) {
        this.emit(Level.SEVERE, methodName, message);
    }

    @Override
    public void error(final String methodName, final Throwable t) {
        this.emit(Level.SEVERE, methodName, describe(t));
    }

    public void error(final String methodName, final String message, final Object data) {
        this.emit(Level.SEVERE, methodName, message, data);
    }

    // ------------------------------------------------------------------------
    //  p r o t e c t e d
    // ------------------------------------------------------------------------

    /**
     * Writes one entry. Subclasses send it elsewhere (BotLogger: the bot's own log); here it goes
     * to the generic logger, values joined by tabs.
     */
    protected void handle(final Level level, final Object... values) {
        final StringJoiner message = new StringJoiner("\t");
        for (Object value : values) {
            message.add(String.valueOf(value));
        }
        LoggingUtils.getLogger(this).log(level, message.toString());
    }

    // ------------------------------------------------------------------------
    //  p r i v a t e
    // ------------------------------------------------------------------------

    private void emit(final Level level, final Object... values) {
        try {
            this.handle(level, values);
        } catch (Throwable ignored) {
            // logging never breaks the program that logs
        }
    }

    /**
     * "Type: message", followed by each cause, so script errors keep their file and line.
     */
    private static String describe(final Throwable t) {
        if (null == t) {
            return "null";
        }
        final StringBuilder text = new StringBuilder(t.toString());
        Throwable cause = t.getCause();
        for (int depth = 0; null != cause && depth < 5; depth++) {
            text.append(" <- ").append(cause);
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return text.toString();
    }
}
