/*
 * Holds a collection of JsonItem records so they can be passed between datasource drivers and data
 * scripts. It turns the collection back into a JSONArray when needed, and it hands iteration and
 * mapping to CollectionUtils.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class BotDataList {

    private final Collection<JsonItem> _data;

    public BotDataList(Collection<JsonItem> data) {
        // The collection is kept by reference, and toList returns this same instance, so changes
        // made through toList show up in this list.
        _data = data;
    }

    public BotDataList(JSONArray data) {
        _data = new LinkedList<>();
        // Only JSONObject elements are kept, so an array like [{"a":1}, 2, "x"] yields a single
        // item.
        CollectionUtils.forEach(data, (item, key, index) -> {
            if (item instanceof JSONObject) {
                _data.add(new JsonItem((JSONObject) item));
            }
        });
    }

    // properties
    // ------------------------------------------------------------------------

    public int size() {
        return _data.size();
    }

    // public
    // ------------------------------------------------------------------------

    public Collection<JsonItem> toList() {
        return _data;
    }

    public JSONArray toArray() {
        JSONArray array = new JSONArray();
        for (JsonItem item : _data) {
            array.put(item.json());
        }
        return array;
    }

    public Collection<JsonItem> map(CollectionUtils.IterationResponseCallback<JsonItem> callback) {
        // A null callback returns the backing collection itself rather than a mapped one.
        if (null != callback) {
            return CollectionUtils.map(_data, callback);
        }
        return _data;
    }

    public void forEach(CollectionUtils.IterationCallback<JsonItem> callback) {
        CollectionUtils.forEach(_data, callback);
    }

}
