package org.taldaza.commons.logging;

/**
 * Stand-in for the maker's library class (not served anywhere): the severity of a log line, written from the
 * project's callers.
 */
public final class Level {

    public static final Level FINE = new Level("FINE", 500);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level SEVERE = new Level("SEVERE", 1000);

    private final String _name;
    private final int _value;

    private Level(final String name, final int value) {
        _name = name;
        _value = value;
    }

    /** Warnings and errors go to the error stream of the console. */
    boolean isProblem() {
        return _value >= WARNING._value;
    }

    @Override
    public String toString() {
        return _name;
    }

}
