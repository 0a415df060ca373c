package org.taldaza.commons.io.filecache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in for the maker's library class (not served anywhere): a cache of texts kept as files (one per key, with its expiry) in a folder; written from the project's callers. */
public class CacheFiles {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final String EXT = ".cache";

    private final File _root;
    private final long _duration;
    private volatile boolean _open;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * @param root     folder of the cache files
     * @param duration life in milliseconds of an entry put without one of its own
     */
    public CacheFiles(final String root, final long duration) {
        _root = new File(root).getAbsoluteFile();
        _duration = duration;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Creates the folder if missing and drops the expired entries.
     */
    public synchronized void open() {
        _root.mkdirs();
        _open = true;
        final long now = System.currentTimeMillis();
        for (final File file : this.files()) {
            if (expires(file) <= now) {
                file.delete();
            }
        }
    }

    public synchronized void close() {
        _open = false;
    }

    /**
     * Drops every entry.
     */
    public synchronized void clear() {
        for (final File file : this.files()) {
            file.delete();
        }
    }

    public boolean has(final String key) {
        return null != this.getString(key);
    }

    /**
     * The cached text, or null when the cache is closed or key is missing or expired.
     */
    public String getString(final String key) {
        if (!_open || null == key) {
            return null;
        }
        final File file = this.file(key);
        try {
            if (file.isFile()) {
                final String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                final int nl = content.indexOf('\n');
                if (nl > 0 && Long.parseLong(content.substring(0, nl)) > System.currentTimeMillis()) {
                    return content.substring(nl + 1);
                }
                file.delete();
            }
        } catch (IOException | NumberFormatException ignored) {
            file.delete();
        }
        return null;
    }

    /**
     * Caches value under key for `duration` milliseconds (the cache's own duration when not positive).
     */
    public void put(final String key, final String value, final long duration) {
        if (!_open || null == key || null == value) {
            return;
        }
        final long life = duration > 0 ? duration : _duration;
        final File file = this.file(key);
        try {
            final File temp = File.createTempFile("put_", ".tmp", _root);
            Files.writeString(temp.toPath(), (System.currentTimeMillis() + life) + "\n" + value, StandardCharsets.UTF_8);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write cache entry '" + key + "' in " + _root, e);
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private File[] files() {
        final File[] files = _root.listFiles((dir, name) -> name.endsWith(EXT));
        return null != files ? files : new File[0];
    }

    private File file(final String key) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            final StringBuilder name = new StringBuilder();
            for (final byte b : hash) {
                name.append(String.format("%02x", b));
            }
            return new File(_root, name.append(EXT).toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long expires(final File file) {
        try (java.io.BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return Long.parseLong(String.valueOf(reader.readLine()));
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }
}
