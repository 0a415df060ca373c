/*
 * Holds the parsed fields both by position, which fixes the step order, and by uid, which drives
 * the report of collected answers. Array entries that are not JSON objects are skipped, so
 * positions count only object entries.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;

public class BotFormFields {

    private final BotFormField[] _fields;
    private final Map<String, BotFormField> _fields_map;

    public BotFormFields(final JSONArray array) {
        _fields_map = new LinkedHashMap<>();
        final List<BotFormField> fields = new LinkedList<>();
        CollectionUtils.forEach(array, (item, key, index) -> {
            if (item instanceof JSONObject) {
                final BotFormField field = new BotFormField((JSONObject) item);
                fields.add(field);
                // With a duplicate uid the later field replaces the earlier in the map while both
                // keep their positions; the key keeps its first place in the insertion order.
                _fields_map.put(field.uid(), field);
            }
        });
        _fields = fields.toArray(new BotFormField[fields.size()]);
    }

    public Set<String> keys() {
        return _fields_map.keySet();
    }

    public int length() {
        return _fields.length;
    }

    public BotFormField getField(final int index) {
        // An out-of-range index gives null instead of throwing; BotForm logs a warning in that
        // case.
        if (index > -1 && index < _fields.length) {
            return _fields[index];
        }
        return null;
    }

    public BotFormField getFieldByUid(final String uid) {
        return _fields_map.get(uid);
    }

    public String getFieldAttribute(final String uid, final String attr) {
        BotFormField field = this.getFieldByUid(uid);
        // Unknown uids give an empty string rather than null.
        return null != field ? field.getString(attr) : "";
    }

    public String getFieldAttribute(final int index, final String attr) {
        BotFormField field = this.getField(index);
        return null != field ? field.getString(attr) : "";
    }
}
