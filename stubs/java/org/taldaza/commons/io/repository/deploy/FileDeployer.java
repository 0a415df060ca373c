package org.taldaza.commons.io.repository.deploy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;

/** Stand-in for the maker's library class (not served anywhere): copies a folder on disk, or the resources shipped in the subclass's package, into a target folder; written from the project's callers. */
public class FileDeployer {

    // ------------------------------------------------------------------------
    //                      s e t t i n g s
    // ------------------------------------------------------------------------

    /** What deploy() leaves out. */
    public static class Settings {

        private final List<String> _excludes = new CopyOnWriteArrayList<>();

        private Settings() {
        }

        /**
         * Patterns of files not to deploy: "/src/*" (a path from the source root, "*" any text),
         * ".ext" (an extension) or a file name (with "*").
         */
        public List<String> excludeFileOrExts() {
            return _excludes;
        }
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final String _source;
    private final String _target;
    private final boolean _silent;
    private final boolean _compile;
    private final boolean _compress;
    private final boolean _clean;
    private final Settings _settings;
    private boolean _overwrite;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * @param source   folder to deploy ("" = the resources in the subclass's package)
     * @param target   folder to deploy into (created if missing)
     * @param silent   don't log each deployed file
     * @param compile  pass each file through compile() before writing it
     * @param compress also write "file.gz" with what compress() returns (nothing if null)
     * @param clean    empty the target folder before deploying
     */
    public FileDeployer(final String source, final String target, final boolean silent,
                        final boolean compile, final boolean compress, final boolean clean) {
        _source = null != source ? source : "";
        _target = target;
        _silent = silent;
        _compile = compile;
        _compress = compress;
        _clean = clean;
        _settings = new Settings();
        _overwrite = false;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Existing target files are replaced only when true (default false: they are kept).
     */
    public void setOverwrite(final boolean value) {
        _overwrite = value;
    }

    public Settings settings() {
        return _settings;
    }

    /**
     * Deploys every source file not excluded. A file that can't be written stops the deploy.
     */
    public void deploy() {
        final Path target = Paths.get(_target).toAbsolutePath().normalize();
        try {
            if (_clean && Files.isDirectory(target)) {
                try (Stream<Path> paths = Files.walk(target)) {
                    paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(target)).forEach(p -> p.toFile().delete());
                }
            }
            for (final Map.Entry<String, URL> entry : this.sources().entrySet()) {
                final String name = entry.getKey();
                if (this.isExcluded(name)) {
                    continue;
                }
                final Path out = target.resolve(name.substring(1)).normalize();
                if (!out.startsWith(target) || (Files.exists(out) && !_overwrite)) {
                    continue;
                }
                byte[] data;
                try (InputStream in = entry.getValue().openStream()) {
                    data = in.readAllBytes();
                }
                if (_compile) {
                    data = this.compile(data, name);
                }
                if (null == data) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.write(out, data);
                if (_compress) {
                    final byte[] packed = this.compress(data, name);
                    if (null != packed) {
                        Files.write(out.resolveSibling(out.getFileName() + ".gz"), packed);
                    }
                }
                if (!_silent) {
                    LoggingUtils.getLogger(getClass()).log(Level.INFO, "Deployed: " + out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Deploy into '" + target + "' failed: " + e.getMessage(), e);
        }
    }

    // hooks overridden by the project subclasses

    /**
     * The content to write for filename (null skips the file). As is by default.
     */
    public byte[] compile(final byte[] data, final String filename) {
        return data;
    }

    /**
     * The compressed content for filename (null writes none). Gzip by default.
     */
    public byte[] compress(final byte[] data, final String filename) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    /**
     * Files to deploy: "/relative/path" to where they are read from.
     */
    private Map<String, URL> sources() throws IOException, URISyntaxException {
        final Map<String, URL> result = new TreeMap<>();
        final File folder = new File(_source);
        if (!_source.isEmpty() && folder.isDirectory()) {
            addFolder(result, folder.toPath());
            return result;
        }
        final String resource = _source.startsWith("/")
                ? _source.substring(1)
                : (getClass().getPackageName().replace('.', '/') + "/" + _source);
        final String prefix = resource.endsWith("/") ? resource : resource + "/";
        final ClassLoader loader = null != getClass().getClassLoader()
                ? getClass().getClassLoader()
                : ClassLoader.getSystemClassLoader();
        final Enumeration<URL> urls = loader.getResources(prefix.substring(0, prefix.length() - 1));
        while (urls.hasMoreElements()) {
            final URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                addFolder(result, Paths.get(url.toURI()));
            } else if ("jar".equals(url.getProtocol())) {
                final JarURLConnection conn = (JarURLConnection) url.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    final Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        final JarEntry entry = entries.nextElement();
                        final String name = entry.getName();
                        if (!entry.isDirectory() && name.startsWith(prefix) && !name.endsWith(".class")) {
                            result.put(name.substring(prefix.length() - 1), loader.getResource(name));
                        }
                    }
                }
            }
        }
        return result;
    }

    private static void addFolder(final Map<String, URL> result, final Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (final Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                final String name = "/" + root.relativize(path).toString().replace(File.separatorChar, '/');
                if (!name.endsWith(".class")) {
                    result.put(name, path.toUri().toURL());
                }
            }
        }
    }

    private boolean isExcluded(final String name) {
        final String file_name = name.substring(name.lastIndexOf('/') + 1);
        for (final String pattern : _settings.excludeFileOrExts()) {
            if (null == pattern || pattern.isEmpty()) {
                continue;
            }
            if (pattern.startsWith("/")) {
                if (glob(pattern).matcher(name).matches()) {
                    return true;
                }
            } else if (pattern.startsWith(".") && !pattern.contains("*")) {
                if (name.toLowerCase().endsWith(pattern.toLowerCase())) {
                    return true;
                }
            } else if (glob(pattern).matcher(file_name).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern glob(final String pattern) {
        final StringBuilder regex = new StringBuilder();
        for (final char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
