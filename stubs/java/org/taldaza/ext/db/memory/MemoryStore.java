package org.taldaza.ext.db.memory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.ext.db.IDatabase;

/**
 * Stand-in for the document database server (which can't run here): the databases of this process by name, each
 * made on first use. Like the server, it keeps them in a folder: one {@code <database>.json} file each (collection
 * name to its documents), loaded at open and written at close.
 */
public final class MemoryStore {

    private static final Map<String, MemoryDatabase> DATABASES = new LinkedHashMap<>();
    private static final String EXT = ".json";

    private MemoryStore() {
    }

    public static IDatabase database(final String name) {
        // Any non-blank name is accepted here. ArangoDB limits database names to a set of
        // characters and a length.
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

    /**
     * Loads the databases kept in the folder; those already in memory stay as they are.
     */
    public static void load(final File folder) throws IOException {
        final File[] files = folder.listFiles((dir, name) -> name.endsWith(EXT));
        if (null != files) {
            synchronized (DATABASES) {
                for (final File file : files) {
                    final String name = file.getName().substring(0, file.getName().length() - EXT.length());
                    if (!DATABASES.containsKey(name)) {
                        DATABASES.put(name, MemoryDatabase.fromJson(name,
                                new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8))));
                    }
                }
            }
        }
    }

    /**
     * Writes every database into the folder (made when missing).
     */
    public static void save(final File folder) throws IOException {
        // Nothing reaches the folder until this runs, whereas ArangoDB stores each write durably
        // as it happens. Writes made after the last save are lost when the process ends.
        Files.createDirectories(folder.toPath());
        synchronized (DATABASES) {
            for (final Map.Entry<String, MemoryDatabase> entry : DATABASES.entrySet()) {
                Files.writeString(new File(folder, entry.getKey() + EXT).toPath(), entry.getValue().toJson().toString(),
                        StandardCharsets.UTF_8);
            }
        }
    }
}
