package org.taldaza;

import org.taldaza.commons.io.jsonrepository.JsonRepository;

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

    private Lyj() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Settings, loaded on the first call and kept afterwards.
     */
    public static JsonRepository getConfiguration() {
        return getConfiguration(false);
    }

    /**
     * Settings; with reload=true the files are read again.
     */
    public static synchronized JsonRepository getConfiguration(final boolean reload) {
        if (reload || null == __configuration) {
            __configuration = JsonRepository.load(SETTINGS_FILE);
        }
        return __configuration;
    }

    public static boolean isSilent() {
        return Boolean.getBoolean(PROP_SILENT);
    }

    public static boolean isTestUnitMode() {
        return Boolean.getBoolean(PROP_TEST_UNIT_MODE);
    }

}
