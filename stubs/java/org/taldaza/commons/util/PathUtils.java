package org.taldaza.commons.util;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's library class (not served anywhere): path strings (joining, normalizing, file names and
 * extensions, class/package resource paths, temporary locations, matching), written from the project's callers.
 * Paths use "/" as separator; "\" is accepted on input.
 */
public class PathUtils {

    private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:(//|/).*");
    private static final Pattern DRIVE = Pattern.compile("^[a-zA-Z]:[/\\\\].*");

    private PathUtils() {
    }

    // ------------------------------------------------------------------------
    //                      j o i n
    // ------------------------------------------------------------------------

    /**
     * path1 and path2 joined and normalized: "." segments dropped, ".." resolved, double separators collapsed
     * (a protocol's "//" is kept). "./a" combined with "b" gives "a/b".
     */
    public static String combine(final String path1, final String path2) {
        return normalize(concat(path1, path2));
    }

    /**
     * path1 + "/" + path2 with exactly one separator between them, nothing else changed. A null or empty part gives
     * the other one.
     */
    public static String concat(final String path1, final String path2) {
        final String p1 = null != path1 ? toSlash(path1) : "";
        final String p2 = null != path2 ? toSlash(path2) : "";
        if (p1.isEmpty()) {
            return p2;
        }
        if (p2.isEmpty()) {
            return p1;
        }
        final boolean end = p1.endsWith("/");
        final boolean start = p2.startsWith("/");
        if (end && start) {
            return p1 + p2.substring(1);
        }
        return (end || start) ? p1 + p2 : p1 + "/" + p2;
    }

    // ------------------------------------------------------------------------
    //                      f i l e   s y s t e m
    // ------------------------------------------------------------------------

    public static boolean exists(final String path) {
        return null != path && new File(path).exists();
    }

    /**
     * The normalized absolute path: a relative path is resolved against the working folder ("" gives the working
     * folder itself).
     */
    public static String getAbsolutePath(final String path) {
        final String p = null != path ? path : "";
        if (hasProtocol(p)) {
            return normalize(p);
        }
        return toSlash(Paths.get(p).toAbsolutePath().normalize().toString());
    }

    /**
     * The folder path of the folder named name under the system temporary folder (created when missing).
     */
    public static String getTemporaryDirectory(final String name) {
        final String path = combine(toSlash(System.getProperty("java.io.tmpdir")), null != name ? name : "");
        new File(path).mkdirs();
        return path;
    }

    /**
     * A path for a temporary file named name, in a new folder of its own under the system temporary folder.
     */
    public static String getTemporaryFile(final String name) {
        final String dir = getTemporaryDirectory(RandomUtils.randomUUID(true));
        return concat(dir, getFilename(name, true));
    }

    /**
     * A relative path made of the current date and time, with level folder levels: 0 "yyyyMMddHHmmssSSS",
     * 1 "yyyy/MMddHHmmssSSS", 2 "yyyy/MM/ddHHmmssSSS", 3 or more "yyyy/MM/dd/HHmmssSSS".
     */
    public static String getDateTimePath(final int level) {
        final String pattern;
        switch (Math.max(0, Math.min(3, level))) {
            case 1:
                pattern = "yyyy/MMddHHmmssSSS";
                break;
            case 2:
                pattern = "yyyy/MM/ddHHmmssSSS";
                break;
            case 3:
                pattern = "yyyy/MM/dd/HHmmssSSS";
                break;
            default:
                pattern = "yyyyMMddHHmmssSSS";
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // ------------------------------------------------------------------------
    //                      n a m e s
    // ------------------------------------------------------------------------

    /**
     * The last segment of path, with or without its extension; "" for null.
     */
    public static String getFilename(final String path, final boolean includeExtension) {
        if (null == path) {
            return "";
        }
        String p = toSlash(path);
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        final String name = p.substring(p.lastIndexOf('/') + 1);
        if (includeExtension) {
            return name;
        }
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the file name of path ("txt", or ".txt" with includeDot); "" when it has none.
     */
    public static String getFilenameExtension(final String path, final boolean includeDot) {
        final String name = getFilename(path, true);
        final int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return includeDot ? name.substring(dot) : name.substring(dot + 1);
    }

    public static String getFilenameExtensionNotNull(final String path, final boolean includeDot) {
        final String ext = getFilenameExtension(path, includeDot);
        return null != ext ? ext : "";
    }

    /**
     * The path without its last segment; "" when it has none.
     */
    public static String getParent(final String path) {
        if (null == path) {
            return "";
        }
        String p = toSlash(path);
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        final int idx = p.lastIndexOf('/');
        if (idx < 0) {
            return "";
        }
        return idx == 0 ? "/" : p.substring(0, idx);
    }

    /**
     * The resource path of a class: "com/x/Name" for com.x.Name.
     */
    public static String getClassPath(final Class aclass) {
        return aclass.getName().replace('.', '/');
    }

    /**
     * A class name given as text ("com.x.Name") as a resource path ("com/x/Name"); text that already is a path is
     * returned with "/" separators.
     */
    public static String getClassPath(final String path) {
        if (null == path) {
            return "";
        }
        final String p = toSlash(path);
        if (p.contains("/")) {
            return p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
        }
        return p.replace('.', '/');
    }

    /**
     * The resource path of a class's package: "com/x" for com.x.Name ("" for the default package).
     */
    public static String getPackagePath(final Class aclass) {
        final String name = aclass.getName();
        final int idx = name.lastIndexOf('.');
        return idx > 0 ? name.substring(0, idx).replace('.', '/') : "";
    }

    // ------------------------------------------------------------------------
    //                      t e s t s
    // ------------------------------------------------------------------------

    /**
     * True when path starts with a protocol ("http://", "file:/", ...).
     */
    public static boolean hasProtocol(final String path) {
        return null != path && PROTOCOL.matcher(path.trim()).matches();
    }

    /**
     * True for "/..." , "\...", "C:\..." or a path with a protocol.
     */
    public static boolean isAbsolute(final String path) {
        if (null == path || path.isEmpty()) {
            return false;
        }
        return path.startsWith("/") || path.startsWith("\\") || DRIVE.matcher(path).matches() || hasProtocol(path);
    }

    public static boolean isHttp(final String path) {
        if (null == path) {
            return false;
        }
        final String p = path.trim().toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://");
    }

    /**
     * True when path matches pattern: the same path, a path under the pattern's folder, or a glob match
     * ("*" any characters but "/", "**" any characters, "?" one character).
     */
    public static boolean pathMatch(final String path, final String pattern) {
        if (null == path || null == pattern) {
            return false;
        }
        final String p = normalize(path);
        String pat = normalize(pattern);
        while (pat.length() > 1 && pat.endsWith("/")) {
            pat = pat.substring(0, pat.length() - 1);
        }
        if (p.equals(pat) || p.startsWith(pat + "/")) {
            return true;
        }
        if (pat.contains("*") || pat.contains("?")) {
            final Pattern regex = Pattern.compile(globToRegex(pat));
            return regex.matcher(p).matches() || !getParentsOf(p, regex).isEmpty();
        }
        return false;
    }

    /**
     * path relative to root (without leading "/"); path itself when it is not under root.
     */
    public static String subtract(final String root, final String path) {
        if (null == path) {
            return "";
        }
        if (null == root || root.isEmpty()) {
            return toSlash(path);
        }
        final String r = normalize(root);
        final String p = normalize(path);
        if (p.equals(r)) {
            return "";
        }
        final String prefix = r.endsWith("/") ? r : r + "/";
        return p.startsWith(prefix) ? p.substring(prefix.length()) : p;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String toSlash(final String path) {
        return path.replace('\\', '/');
    }

    private static String normalize(final String raw) {
        final String path = toSlash(raw);
        String head = "";
        String rest = path;
        final int protocol = path.indexOf("://");
        if (protocol > 0 && hasProtocol(path)) {
            head = path.substring(0, protocol + 3);
            rest = path.substring(protocol + 3);
        } else if (path.startsWith("/")) {
            head = "/";
            rest = path.substring(1);
        }
        final boolean trailing = rest.endsWith("/") && rest.length() > 1;
        final Deque<String> parts = new ArrayDeque<>();
        for (final String part : rest.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part) && !parts.isEmpty() && !"..".equals(parts.peekLast())) {
                parts.removeLast();
            } else if (!"..".equals(part) || head.isEmpty()) {
                parts.addLast(part);
            }
        }
        final String body = String.join("/", parts);
        return head + body + (trailing && !body.isEmpty() ? "/" : "");
    }

    // the longest parent folder of path that the glob matches (so a folder pattern covers its content); "" if none
    private static String getParentsOf(final String path, final Pattern regex) {
        String p = getParent(path);
        while (!p.isEmpty() && !"/".equals(p)) {
            if (regex.matcher(p).matches()) {
                return p;
            }
            p = getParent(p);
        }
        return "";
    }

    private static String globToRegex(final String glob) {
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            final char c = glob.charAt(i);
            if (c == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    sb.append(".*");
                    i += 2;
                    continue;
                }
                sb.append("[^/]*");
            } else if (c == '?') {
                sb.append("[^/]");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        return sb.toString();
    }
}
