package org.taldaza.commons.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the maker's library class (not served anywhere): a named logger writing each line to the console and
 * to the file LoggingRepository holds for its name, written from the project's callers.
 */
public class Logger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String _name;

    Logger(final String name) {
        _name = name;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public void info(final String message) {
        log(Level.INFO, message, null);
    }

    public void warning(final String message) {
        log(Level.WARNING, message, null);
    }

    public void error(final String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(final String message, final Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public void log(final Level level, final String message) {
        log(level, message, null);
    }

    /**
     * Writes one line (plus the stack trace when t is given) to the console and, if one is set, to the file.
     */
    public void log(final Level level, final String message, final Throwable t) {
        final Level lvl = null != level ? level : Level.INFO;
        final StringBuilder sb = new StringBuilder();
        sb.append(LocalDateTime.now().format(TIME))
                .append(' ').append(lvl)
                .append(" [").append(_name).append("] ")
                .append(null != message ? message : (null != t ? t.toString() : ""));
        if (null != t) {
            final StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            sb.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        final String line = sb.toString();
        if (lvl.isProblem()) {
            System.err.println(line);
        } else {
            System.out.println(line);
        }
        LoggingRepository.getInstance().write(_name, line);
    }

}
