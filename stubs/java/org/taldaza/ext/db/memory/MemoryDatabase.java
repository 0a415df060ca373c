package org.taldaza.ext.db.memory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.ext.db.IDatabase;
import org.taldaza.ext.db.IDatabaseCollection;

/**
 * Stand-in for the document database server: one in-process database, its collections made on first use, read
 * from and written as JSON by the store.
 */
final class MemoryDatabase implements IDatabase {

    private final String _name;
    private final Map<String, Table> _tables = new HashMap<>();

    MemoryDatabase(final String name) {
        _name = name;
    }

    @Override
    public <T> IDatabaseCollection<T> collection(final String name, final Class<T> entityClass) {
        return new MemoryCollection<>(this, this.table(name), entityClass);
    }

    Table table(final String name) {
        // Names may start with a digit, hyphen or underscore and may be of any length here.
        // ArangoDB wants a collection name to start with a letter, keeps a leading underscore for
        // system collections and limits the length.
        if (null == name || !name.matches("[A-Za-z0-9_\\-]+")) {
            throw new IllegalArgumentException("bad collection name '" + name + "' in database " + _name);
        }
        synchronized (_tables) {
            return _tables.computeIfAbsent(name, Table::new);
        }
    }

    /**
     * Collection name to its documents.
     */
    JSONObject toJson() {
        final JSONObject response = new JSONObject();
        synchronized (_tables) {
            _tables.forEach((name, table) -> response.put(name, new JSONArray(table.snapshot())));
        }
        return response;
    }

    static MemoryDatabase fromJson(final String name, final JSONObject json) {
        final MemoryDatabase response = new MemoryDatabase(name);
        for (final String table : json.keySet()) {
            for (final Object document : json.getJSONArray(table)) {
                response.table(table).put(Values.toDocument(document), true);
            }
        }
        return response;
    }

    @Override
    public String toString() {
        return _name;
    }
}
