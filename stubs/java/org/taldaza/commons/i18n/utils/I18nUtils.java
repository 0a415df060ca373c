package org.taldaza.commons.i18n.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.taldaza.commons.i18n.resourcebundle.bundle.IResourceBundle;

/** Stand-in for the maker's library class (not served anywhere): loads and caches properties bundles (base, base_lang, base_lang_COUNTRY) from disk or the class path; written from the project's callers. */
public class I18nUtils {

    private I18nUtils() {
    }

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String EXT = ".properties";

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final Map<String, Bundle> _cache = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Drops every cached bundle: the next request reads the files again.
     */
    public static void clearBundle() {
        _cache.clear();
    }

    /**
     * Drops the cached bundle of baseName and locale (whatever class loader loaded it).
     */
    public static void removeBundle(final String baseName, final Locale locale) {
        final String prefix = cacheKey(baseName, locale, null);
        _cache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static IResourceBundle getOrCreateBundle(final String baseName, final Locale locale, final String encoding) throws Exception {
        return getOrCreateBundle(baseName, locale, null, encoding);
    }

    /**
     * Returns the bundle of baseName for locale: the values of "base.properties", overlaid by
     * "base_lang.properties" and "base_lang_COUNTRY.properties" (a null locale reads the base file only).
     * Files on disk win over class path resources of the same name. Null when no file exists at all;
     * a file that can't be read throws. A bundle read from disk is read again once its files change.
     */
    public static IResourceBundle getOrCreateBundle(final String baseName, final Locale locale, final ClassLoader classLoader, final String encoding) throws Exception {
        if (null == baseName || baseName.isBlank()) {
            throw new IllegalArgumentException("Missing bundle base name.");
        }
        final String key = cacheKey(baseName, locale, classLoader);
        Bundle bundle = _cache.get(key);
        if (null == bundle || !bundle.isActive()) {
            bundle = load(key, baseName, locale, loader(classLoader), charset(encoding));
            if (null == bundle) {
                _cache.remove(key);
                return null;
            }
            _cache.put(key, bundle);
        }
        if (null != bundle.getError()) {
            throw new IOException(bundle.getError().getMessage(), bundle.getError());
        }
        return bundle;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String cacheKey(final String baseName, final Locale locale, final ClassLoader classLoader) {
        return normalize(baseName) + "|" + (null != locale ? locale.toString() : "") + "|"
                + (null != classLoader ? Integer.toHexString(System.identityHashCode(classLoader)) : "");
    }

    private static String normalize(final String baseName) {
        String name = baseName.trim().replace('\\', '/');
        if (name.toLowerCase().endsWith(EXT)) {
            name = name.substring(0, name.length() - EXT.length());
        }
        return name;
    }

    private static ClassLoader loader(final ClassLoader classLoader) {
        if (null != classLoader) {
            return classLoader;
        }
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        return null != context ? context : I18nUtils.class.getClassLoader();
    }

    private static Charset charset(final String encoding) {
        try {
            return (null != encoding && Charset.isSupported(encoding)) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        } catch (Exception ignored) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * File names from the most generic to the most specific: base, base_lang, base_lang_COUNTRY.
     */
    private static List<String> candidates(final String base, final Locale locale) {
        final List<String> result = new ArrayList<>();
        result.add(base + EXT);
        if (null != locale && !locale.getLanguage().isEmpty()) {
            result.add(base + "_" + locale.getLanguage() + EXT);
            if (!locale.getCountry().isEmpty()) {
                result.add(base + "_" + locale.getLanguage() + "_" + locale.getCountry() + EXT);
            }
        }
        return result;
    }

    private static Bundle load(final String key, final String baseName, final Locale locale,
                               final ClassLoader classLoader, final Charset charset) {
        final String base = normalize(baseName);
        final Properties properties = new Properties();
        final Map<File, Long> sources = new ConcurrentHashMap<>();
        boolean found = false;
        try {
            for (final String name : candidates(base, locale)) {
                final File file = new File(name);
                if (file.isFile()) {
                    try (InputStream in = new java.io.FileInputStream(file)) {
                        read(properties, in, charset);
                    }
                    sources.put(file.getAbsoluteFile(), file.lastModified());
                    found = true;
                    continue;
                }
                final URL url = resource(classLoader, name);
                if (null != url) {
                    final URLConnection conn = url.openConnection();
                    conn.setUseCaches(false);
                    try (InputStream in = conn.getInputStream()) {
                        read(properties, in, charset);
                    }
                    found = true;
                }
            }
        } catch (Throwable t) {
            return new Bundle(key, properties, sources, t);
        }
        return found ? new Bundle(key, properties, sources, null) : null;
    }

    private static URL resource(final ClassLoader classLoader, final String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        URL url = classLoader.getResource(path);
        if (null == url) {
            // "com.acme.i18n/messages" or "com.acme.messages": dotted package names
            final int slash = path.lastIndexOf('/');
            final String folder = slash > 0 ? path.substring(0, slash) : "";
            final String file = slash > 0 ? path.substring(slash + 1) : path;
            final String stem = file.substring(0, file.length() - EXT.length());
            if (folder.contains(".") && !folder.contains("/")) {
                url = classLoader.getResource(folder.replace('.', '/') + "/" + file);
            } else if (folder.isEmpty() && stem.contains(".")) {
                final String dotted = stem.replace('.', '/');
                url = classLoader.getResource(dotted + EXT);
                if (null == url && stem.contains("_")) {
                    // keep "_lang" suffix on the last segment
                    url = classLoader.getResource(stem.substring(0, stem.lastIndexOf('.')).replace('.', '/')
                            + "/" + stem.substring(stem.lastIndexOf('.') + 1) + EXT);
                }
            }
        }
        return url;
    }

    private static void read(final Properties properties, final InputStream in, final Charset charset) throws IOException {
        try (Reader reader = new InputStreamReader(in, charset)) {
            properties.load(reader);
        }
    }

    // ------------------------------------------------------------------------
    //                      b u n d l e
    // ------------------------------------------------------------------------

    private static class Bundle implements IResourceBundle {

        private final String _key;
        private final Properties _properties;
        private final Map<File, Long> _sources;
        private final Throwable _error;

        Bundle(final String key, final Properties properties, final Map<File, Long> sources, final Throwable error) {
            _key = key;
            _properties = properties;
            _sources = Collections.unmodifiableMap(sources);
            _error = error;
        }

        @Override
        public String key() {
            return _key;
        }

        /**
         * False once a file it was read from changed or vanished, or when reading failed.
         */
        @Override
        public boolean isActive() {
            if (null != _error) {
                return false;
            }
            for (final Map.Entry<File, Long> entry : _sources.entrySet()) {
                if (!entry.getKey().isFile() || entry.getKey().lastModified() != entry.getValue()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String getString(final String key) {
            return null != key ? _properties.getProperty(key) : null;
        }

        /**
         * A copy: callers may add to it.
         */
        @Override
        public Properties getProperties() {
            final Properties copy = new Properties();
            copy.putAll(_properties);
            return copy;
        }

        @Override
        public Throwable getError() {
            return _error;
        }
    }
}
