package org.taldaza.ext.db.memory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.taldaza.ext.db.IDatabase;

/**
 * Stand-in for the document database server (which can't run here): the databases of this process by name, each
 * made on first use and kept for the life of the process.
 */
public final class MemoryStore {

    private static final Map<String, MemoryDatabase> DATABASES = new LinkedHashMap<>();

    private MemoryStore() {
    }

    public static IDatabase database(final String name) {
        if (null == name || name.trim().isEmpty()) {
            throw new IllegalArgumentException("database name missing");
        }
        synchronized (DATABASES) {
            return DATABASES.computeIfAbsent(name, MemoryDatabase::new);
        }
    }

    /**
     * The names of the databases made so far.
     */
    public static List<String> names() {
        synchronized (DATABASES) {
            return new ArrayList<>(DATABASES.keySet());
        }
    }
}
