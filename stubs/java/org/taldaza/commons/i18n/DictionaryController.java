package org.taldaza.commons.i18n;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.taldaza.commons.i18n.impl.BaseDictionary;
import org.taldaza.commons.i18n.resourcebundle.bundle.ResourceBundleManager;
import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;

/** Stand-in for the maker's library class (not served anywhere): looks texts up by language in the registered dictionaries, with the default texts as fallback; written from the project's callers. */
public class DictionaryController {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final List<BaseDictionary> _dictionaries = new CopyOnWriteArrayList<>();

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Adds a dictionary (a BaseDictionary subclass with a no-argument constructor); a class already
     * registered is ignored.
     */
    public void register(final Class<?> dictionaryClass) {
        if (null == dictionaryClass || !BaseDictionary.class.isAssignableFrom(dictionaryClass)) {
            throw new IllegalArgumentException("Not a dictionary: " + dictionaryClass);
        }
        for (final BaseDictionary dictionary : _dictionaries) {
            if (dictionary.getClass() == dictionaryClass) {
                return;
            }
        }
        try {
            final java.lang.reflect.Constructor<?> ctor = dictionaryClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            _dictionaries.add((BaseDictionary) ctor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create dictionary " + dictionaryClass.getName(), e);
        }
    }

    /**
     * The text of key for lang (e.g. "it", "it_IT", "it-IT"; null or empty = default texts), with
     * "{0}", "{1}"... replaced by args. A key no dictionary knows gives the key itself.
     */
    public String get(final String lang, final String key, final Object... args) {
        final Locale locale = toLocale(lang);
        for (final BaseDictionary dictionary : _dictionaries) {
            final Properties properties = properties(dictionary, locale);
            final String value = (null != properties && null != key) ? properties.getProperty(key) : null;
            if (null != value) {
                return fill(value, args);
            }
        }
        return key;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static Locale toLocale(final String lang) {
        if (null == lang || lang.isBlank()) {
            return null;
        }
        return Locale.forLanguageTag(lang.trim().replace('_', '-'));
    }

    private static Properties properties(final BaseDictionary dictionary, final Locale locale) {
        final Class<?> type = dictionary.getClass();
        final String path = type.getPackageName().replace('.', '/') + "/" + dictionary.getName();
        try {
            return ResourceBundleManager.getProperties(path, locale, type.getClassLoader());
        } catch (Throwable t) {
            LoggingUtils.getLogger(DictionaryController.class).log(Level.WARNING,
                    "Cannot read dictionary '" + dictionary.getName() + "'", t);
            return null;
        }
    }

    private static String fill(final String text, final Object[] args) {
        String result = text;
        if (null != args) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }
}
