package org.taldaza.commons.cmdline.cmdparser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's library class (not served anywhere): a command-line option parser. Options are written
 * "-x" (short form), "--name" or "-name" (long form); a string option takes the next argument (or "--name=value") as
 * its value, a boolean option takes none. Written from the project's callers.
 */
public class CmdLineParser {

    // ------------------------------------------------------------------------
    //                      t y p e s
    // ------------------------------------------------------------------------

    public abstract static class Option {
        private final char _short_form;
        private final String _long_form;

        private Option(final char shortForm, final String longForm) {
            _short_form = shortForm;
            _long_form = longForm;
        }

        public String longForm() {
            return _long_form;
        }

        abstract boolean wantsValue();

        /** the value given on the command line, or Boolean.TRUE for an option without value */
        abstract Object value(String text) throws IllegalOptionValueException;
    }

    private static final class StringOption extends Option {
        private StringOption(final char shortForm, final String longForm) {
            super(shortForm, longForm);
        }

        @Override
        boolean wantsValue() {
            return true;
        }

        @Override
        Object value(final String text) throws IllegalOptionValueException {
            if (null == text) {
                throw new IllegalOptionValueException(this, null);
            }
            return text;
        }
    }

    private static final class BooleanOption extends Option {
        private BooleanOption(final char shortForm, final String longForm) {
            super(shortForm, longForm);
        }

        @Override
        boolean wantsValue() {
            return false;
        }

        @Override
        Object value(final String text) throws IllegalOptionValueException {
            if (null == text) {
                return Boolean.TRUE;
            }
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
            throw new IllegalOptionValueException(this, text);
        }
    }

    public static class IllegalOptionValueException extends Exception {
        private IllegalOptionValueException(final Option option, final String value) {
            super(null == value
                    ? "Missing value for option '" + option.longForm() + "'"
                    : "Illegal value '" + value + "' for option '" + option.longForm() + "'");
        }
    }

    public static class UnknownOptionException extends Exception {
        private UnknownOptionException(final String option) {
            super("Unknown option '" + option + "'");
        }
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final Map<String, Option> _options = new HashMap<>();
    private final Map<Option, Object> _values = new HashMap<>();

    public CmdLineParser() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Declares an option that takes a value.
     */
    public Option addStringOption(final char shortForm, final String longForm) {
        return add(new StringOption(shortForm, longForm));
    }

    /**
     * Declares an option without value (a flag).
     */
    public Option addBooleanOption(final char shortForm, final String longForm) {
        return add(new BooleanOption(shortForm, longForm));
    }

    /**
     * Value of the option after parse: its text (string option), Boolean.TRUE (flag), or null if it was not given.
     * An option given twice keeps its last value.
     */
    public Object getOptionValue(final Option option) {
        return _values.get(option);
    }

    /**
     * Reads the arguments. Empty arguments and arguments that are not options are skipped; "--" ends the options.
     */
    public void parse(final String[] args) throws IllegalOptionValueException, UnknownOptionException {
        _values.clear();
        if (null == args) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (null == arg || arg.isEmpty()) {
                continue;
            }
            if ("--".equals(arg)) {
                return;
            }
            if (!arg.startsWith("-") || arg.length() < 2) {
                continue;
            }
            String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
            String inline_value = null;
            final int eq = name.indexOf('=');
            if (eq > 0) {
                inline_value = name.substring(eq + 1);
                name = name.substring(0, eq);
            }
            final Option option = _options.get(name);
            if (null == option) {
                throw new UnknownOptionException(arg);
            }
            String text = inline_value;
            if (null == text && option.wantsValue() && i + 1 < args.length) {
                text = args[++i];
            }
            _values.put(option, option.value(text));
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private Option add(final Option option) {
        if (option._short_form != 0 && option._short_form != ' ') {
            _options.put(String.valueOf(option._short_form), option);
        }
        if (null != option._long_form && !option._long_form.isEmpty()) {
            _options.put(option._long_form, option);
        }
        return option;
    }

}
