package org.taldaza.commons.i18n.resourcebundle;

import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.taldaza.commons.i18n.resourcebundle.bundle.ResourceBundleManager;
import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;

/** Stand-in for the maker's library class (not served anywhere): a dictionary of properties files on disk (root.properties, root_lang.properties) read through ResourceBundleManager; written from the project's callers. */
public abstract class FileI18nBundle {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final String _root;
    private final Set<String> _langs;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * @param root base name of the files, without "_lang" and extension (e.g. "bot/i18n/i18n").
     */
    public FileI18nBundle(final String root) {
        _root = root;
        _langs = ConcurrentHashMap.newKeySet();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public abstract String getName();

    /**
     * Forgets what was read: the next request reads the files again.
     */
    public void clearBundle() {
        ResourceBundleManager.refreshBundle(_root, null);
        for (final String lang : _langs) {
            ResourceBundleManager.refreshBundle(_root, Locale.forLanguageTag(lang));
        }
        _langs.clear();
    }

    /**
     * The values for locale (those of the default file overlaid by the locale's own), or only the
     * default file's for a null locale. Null when there is no file at all.
     */
    public Properties getBundleProperties(final Locale locale) {
        if (null != locale) {
            _langs.add(locale.toLanguageTag());
        }
        try {
            return ResourceBundleManager.getBundleProperties(_root, locale);
        } catch (Throwable t) {
            LoggingUtils.getLogger(FileI18nBundle.class).log(Level.WARNING,
                    "Cannot read dictionary '" + getName() + "' at " + _root, t);
            return null;
        }
    }

    /**
     * Never null: an empty Properties when there is no file. The result is a copy.
     */
    public Properties getProperties(final Locale locale) {
        final Properties properties = this.getBundleProperties(locale);
        return null != properties ? properties : new Properties();
    }

    /**
     * The text of key in lang, else in the default file; "" when neither has it.
     */
    public String getMessage(final String key, final String lang) {
        final Locale locale = (null != lang && !lang.isBlank())
                ? Locale.forLanguageTag(lang.trim().replace('_', '-'))
                : null;
        final String value = this.getProperties(locale).getProperty(key);
        return null != value ? value : "";
    }
}
