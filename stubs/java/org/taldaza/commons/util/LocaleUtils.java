package org.taldaza.commons.util;

import java.util.Locale;

/**
 * Stand-in for the maker's library class (not served anywhere): reads locales from "lang", "lang_COUNTRY" or
 * "lang-COUNTRY" text and sets the current one, written from the project's callers.
 */
public class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The country part of a locale string ("it_IT" gives "IT"); "" when it has none.
     */
    public static String getCountry(final String locale) {
        final String[] tokens = tokens(locale);
        return tokens.length > 1 ? tokens[1].toUpperCase(Locale.ROOT) : "";
    }

    /**
     * The language part of a locale string ("it_IT" gives "it"); "" when empty.
     */
    public static String getLanguage(final String locale) {
        final String[] tokens = tokens(locale);
        return tokens.length > 0 ? tokens[0].toLowerCase(Locale.ROOT) : "";
    }

    public static Locale getLocale(final String lang, final String country) {
        return new Locale(null != lang ? lang.trim().toLowerCase(Locale.ROOT) : "",
                null != country ? country.trim().toUpperCase(Locale.ROOT) : "");
    }

    /**
     * The locale of a language code (a full locale string is accepted too); the current default when blank.
     */
    public static Locale getLocaleByLang(final String lang) {
        if (!StringUtils.hasText(lang)) {
            return Locale.getDefault();
        }
        return getLocaleFromString(lang);
    }

    /**
     * "it", "it_IT", "it-IT" or "it_IT_variant" as a Locale; the current default when blank.
     */
    public static Locale getLocaleFromString(final String locale) {
        final String[] tokens = tokens(locale);
        if (tokens.length == 0) {
            return Locale.getDefault();
        }
        final String lang = tokens[0].toLowerCase(Locale.ROOT);
        final String country = tokens.length > 1 ? tokens[1].toUpperCase(Locale.ROOT) : "";
        final String variant = tokens.length > 2 ? tokens[2] : "";
        return new Locale(lang, country, variant);
    }

    /**
     * Makes locale the JVM's default (for every category).
     */
    public static void setCurrent(final Locale locale) {
        if (null != locale) {
            Locale.setDefault(locale);
        }
    }

    private static String[] tokens(final String locale) {
        return null != locale ? StringUtils.split(locale, new String[]{"_", "-"}) : new String[0];
    }
}
