package org.taldaza.commons.io.jsonrepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): a JSON document read from a classpath resource and
 * deep-merged with the file of the same name in the working folder; values are read by dotted path.
 */
public class JsonRepository {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final JSONObject _data;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private JsonRepository(final JSONObject data) {
        _data = data;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Object at a dotted path (e.g. "mail.smtp"), or null when the path is missing or not an object.
     */
    public JSONObject getJSONObject(final String path) {
        final Object value = resolve(_data, path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public String toString() {
        return _data.toString();
    }

    // ------------------------------------------------------------------------
    //                      s t a t i c
    // ------------------------------------------------------------------------

    /**
     * Reads the classpath resource named file_name, then merges over it the file of that name in the working folder
     * (when present). A malformed file is an error.
     */
    public static JsonRepository load(final String file_name) {
        final JSONObject data = new JSONObject();
        final String resource = readResource(file_name);
        if (null != resource) {
            merge(data, parse(resource, "classpath:" + file_name));
        }
        final File local = new File(file_name).getAbsoluteFile();
        if (local.isFile()) {
            try {
                final String text = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
                merge(data, parse(text, local.getPath()));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read settings file '" + local + "': " + e, e);
            }
        }
        return new JsonRepository(data);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String readResource(final String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = JsonRepository.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(name)) {
            return null != in ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read resource '" + name + "': " + e, e);
        }
    }

    private static JSONObject parse(final String text, final String source) {
        if (text.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException("Malformed JSON in '" + source + "': " + e.getMessage(), e);
        }
    }

    /**
     * Copies every key of source into target; objects present on both sides are merged key by key.
     */
    private static void merge(final JSONObject target, final JSONObject source) {
        for (final String key : source.keySet()) {
            final Object value = source.get(key);
            final Object current = target.opt(key);
            if (value instanceof JSONObject && current instanceof JSONObject) {
                merge((JSONObject) current, (JSONObject) value);
            } else if (value instanceof JSONObject) {
                final JSONObject copy = new JSONObject();
                merge(copy, (JSONObject) value);
                target.put(key, copy);
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * Follows a dotted path; a key that itself contains dots is matched whole before being split.
     */
    private static Object resolve(final JSONObject node, final String path) {
        if (null == node || null == path) {
            return null;
        }
        if (node.has(path)) {
            return node.get(path);
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            final JSONObject child = node.optJSONObject(path.substring(0, dot));
            if (null != child) {
                final Object found = resolve(child, path.substring(dot + 1));
                if (null != found) {
                    return found;
                }
            }
            dot = path.indexOf('.', dot + 1);
        }
        return null;
    }

}
