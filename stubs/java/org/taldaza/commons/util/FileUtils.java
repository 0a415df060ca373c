package org.taldaza.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the maker's library class (not served anywhere): file reading/writing, copying, deleting, folder
 * creation and recursive listing, written from the project's callers.
 */
public class FileUtils {

    private static final Pattern FILE_NAME = Pattern.compile(".+\\.[A-Za-z0-9]{1,5}$");

    private FileUtils() {
    }

    // ------------------------------------------------------------------------
    //                      c o p y / d e l e t e
    // ------------------------------------------------------------------------

    /**
     * Copies a file (replacing target) or a folder with its content; target's folders are created.
     */
    public static void copy(final File source, final File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            final File[] children = source.listFiles();
            if (null != children) {
                for (final File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
        } else {
            makeParent(target);
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes the stream's content to target (replaced); target's folders are created. The stream is not closed.
     */
    public static void copy(final InputStream source, final File target) throws IOException {
        makeParent(target);
        Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes a file, or a folder with all its content; nothing when missing.
     */
    public static void delete(final String path) {
        if (null == path) {
            return;
        }
        deleteRecursive(new File(path));
    }

    public static boolean exists(final String path) {
        return null != path && new File(path).exists();
    }

    /**
     * CRC32 of the file's content; 0 when the file is missing or empty.
     */
    public static long getCRC(final String path) throws IOException {
        final File file = new File(path);
        if (!file.isFile()) {
            return 0L;
        }
        final CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return file.length() > 0 ? crc.getValue() : 0L;
    }

    // ------------------------------------------------------------------------
    //                      l i s t
    // ------------------------------------------------------------------------

    /**
     * Adds to result the files (and the folders too when includeDirs) under root, walking depth levels of folders
     * (-1: all), in name order. include/exclude are file-name wildcards ("*", "?"), several separated by "," or ";";
     * "*.*" or "*" include everything; a null/empty include includes everything, a null/empty exclude excludes
     * nothing. Folders are walked whatever their name.
     */
    public static void list(final List<File> result, final File root, final String include, final String exclude,
                            final int depth, final boolean includeDirs) {
        if (null == result || null == root || !root.isDirectory()) {
            return;
        }
        walk(result, root, toPatterns(include), toPatterns(exclude), depth, includeDirs, 1);
    }

    /**
     * The folders directly inside path, in name order; empty when path is not a folder.
     */
    public static File[] listDirs(final String path) {
        final File[] dirs = null != path ? new File(path).listFiles(File::isDirectory) : null;
        if (null == dirs) {
            return new File[0];
        }
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        return dirs;
    }

    /**
     * Adds every file under root (all levels, no folders).
     */
    public static void listFiles(final List<File> result, final File root) {
        list(result, root, null, null, -1, false);
    }

    public static void listFiles(final List<File> result, final File root, final String include) {
        list(result, root, include, null, -1, false);
    }

    public static void listFiles(final List<File> result, final File root, final String include, final String exclude,
                                 final int depth) {
        list(result, root, include, exclude, depth, false);
    }

    // ------------------------------------------------------------------------
    //                      f o l d e r s
    // ------------------------------------------------------------------------

    /**
     * Creates the folder path with its parents. A path whose last segment looks like a file name ("name.ext") gets
     * its parent folder created instead.
     */
    public static void mkdirs(final String path) {
        if (!StringUtils.hasText(path)) {
            return;
        }
        final File file = new File(path);
        if (file.isDirectory()) {
            return;
        }
        if (!file.exists() && FILE_NAME.matcher(file.getName()).matches()) {
            makeParent(file);
        } else {
            file.mkdirs();
        }
    }

    /**
     * As mkdirs, ignoring any error.
     */
    public static void tryMkdirs(final String path) {
        try {
            mkdirs(path);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    // ------------------------------------------------------------------------
    //                      r e a d / w r i t e
    // ------------------------------------------------------------------------

    /**
     * The file's content as UTF-8 text.
     */
    public static String readFileToString(final File file) throws IOException {
        return readFileToString(file, null);
    }

    /**
     * The file's content as text in encoding (UTF-8 when null or empty).
     */
    public static String readFileToString(final File file, final String encoding) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset(encoding));
    }

    /**
     * Writes text to file (replaced) in encoding (UTF-8 when null or empty); the file's folders are created.
     */
    public static void writeStringToFile(final File file, final String text, final String encoding) throws IOException {
        makeParent(file);
        Files.write(file.toPath(), (null != text ? text : "").getBytes(charset(encoding)));
    }

    /**
     * Writes content as a properties file ("key=value" lines, keys in order, escaped as in .properties files) in
     * encoding; the file's folders are created.
     */
    public static void writeStringToFile(final File file, final Map<String, String> content, final String encoding)
            throws IOException {
        final StringBuilder sb = new StringBuilder();
        if (null != content) {
            for (final Map.Entry<String, String> entry : new TreeMap<>(content).entrySet()) {
                sb.append(escapeProperty(entry.getKey(), true))
                        .append('=')
                        .append(escapeProperty(null != entry.getValue() ? entry.getValue() : "", false))
                        .append('\n');
            }
        }
        writeStringToFile(file, sb.toString(), encoding);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static Charset charset(final String encoding) {
        return StringUtils.hasText(encoding) ? Charset.forName(encoding.trim()) : StandardCharsets.UTF_8;
    }

    private static void makeParent(final File file) {
        final File parent = file.getAbsoluteFile().getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
    }

    private static void deleteRecursive(final File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            final File[] children = file.listFiles();
            if (null != children) {
                for (final File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    private static void walk(final List<File> result, final File dir, final Pattern[] include, final Pattern[] exclude,
                             final int depth, final boolean includeDirs, final int level) {
        final File[] children = dir.listFiles();
        if (null == children) {
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (final File child : children) {
            final String name = child.getName();
            if (exclude.length > 0 && matches(exclude, name)) {
                continue;
            }
            if (child.isDirectory()) {
                if (includeDirs) {
                    result.add(child);
                }
                if (depth < 0 || level < depth) {
                    walk(result, child, include, exclude, depth, includeDirs, level + 1);
                }
            } else if (include.length == 0 || matches(include, name)) {
                result.add(child);
            }
        }
    }

    private static boolean matches(final Pattern[] patterns, final String name) {
        for (final Pattern pattern : patterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern[] toPatterns(final String wildcards) {
        if (!StringUtils.hasText(wildcards)) {
            return new Pattern[0];
        }
        final String[] tokens = StringUtils.split(wildcards, new String[]{",", ";"});
        final Pattern[] result = new Pattern[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            final String token = tokens[i];
            if ("*.*".equals(token) || "*".equals(token)) {
                result[i] = Pattern.compile(".*", Pattern.DOTALL);
                continue;
            }
            final StringBuilder sb = new StringBuilder();
            for (final char c : token.toCharArray()) {
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            result[i] = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
        }
        return result;
    }

    private static String escapeProperty(final String text, final boolean isKey) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                case '=':
                case ':':
                case '#':
                case '!':
                    if (isKey) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case ' ':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
