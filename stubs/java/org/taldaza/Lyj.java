package org.taldaza;

import java.io.File;

import org.taldaza.commons.io.jsonrepository.JsonRepository;
import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): the settings ("settings.json" from the classpath,
 * deep-merged with a "settings.json" in the working folder) and the run flags, written from the project's callers.
 */
public class Lyj {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String SETTINGS_FILE = "settings.json";

    /** System property: "true" keeps file deployers quiet. */
    private static final String PROP_SILENT = "lyj.silent";
    /** System property: "true" marks a unit-test run (deploy steps are skipped). */
    private static final String PROP_TEST_UNIT_MODE = "lyj.testunit";

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static JsonRepository __configuration;
    /** last-modified time and length of the working-folder settings file when the settings were loaded */
    private static String __stamp;

    private Lyj() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Settings, loaded on the first call and read again whenever the working-folder settings file has changed
     * (a malformed change keeps the settings in use).
     */
    public static synchronized JsonRepository getConfiguration() {
        if (null != __configuration && !stamp().equals(__stamp)) {
            try {
                return getConfiguration(true);
            } catch (IllegalStateException e) {
                LoggingUtils.getLogger(Lyj.class).error("Settings not reloaded: " + e.getMessage(), e);
            }
        }
        return getConfiguration(false);
    }

    /**
     * Settings; with reload=true the files are read again.
     */
    public static synchronized JsonRepository getConfiguration(final boolean reload) {
        if (reload || null == __configuration) {
            final String stamp = stamp();
            __configuration = JsonRepository.load(SETTINGS_FILE);
            __stamp = stamp;
        }
        return __configuration;
    }

    public static boolean isSilent() {
        return Boolean.getBoolean(PROP_SILENT);
    }

    public static boolean isTestUnitMode() {
        return Boolean.getBoolean(PROP_TEST_UNIT_MODE);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String stamp() {
        final File local = new File(SETTINGS_FILE).getAbsoluteFile();
        return local.lastModified() + ":" + local.length();
    }

}
