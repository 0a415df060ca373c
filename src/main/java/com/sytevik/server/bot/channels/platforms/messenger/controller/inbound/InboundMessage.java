/*
 * Wraps a raw inbound webhook request map as JSON and gives typed access to it: the subscribed
 * object kind, an optional error block read as a MessengerError, and the entry array. forEachEntry
 * walks that array and hands each JSON object to the caller as an InEntry, which in turn exposes
 * the messaging events inside that entry.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.inbound;

import com.sytevik.server.bot.channels.platforms.messenger.controller.inbound.entries.InEntry;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonWrapper;

public class InboundMessage extends AbstractLogEmitter {

    // object page subscription
    private final static String FLD_OBJECT = "object";
    // entry
    private final static String FLD_ENTRY = "entry";
    // errors
    public final static String FLD_ERROR = "error";

    private final JsonWrapper _data;

    public InboundMessage(Map<String, Object> raw_request) {
        this._data = JsonWrapper.wrap(raw_request);
    }

    // region utilities

    @Override
    public String toString() {
        return _data.toString();
    }

    /**
     * Returns a new wrapper built from the map form of the object at path, or null when
     * getJSONObject yields no object there.
     */
    public JsonWrapper data(String path) {
        final JSONObject node = _data.getJSONObject(path);
        return null != node ? JsonWrapper.wrap(node.toMap()) : null;
    }

    public String get_Object() {
        return _data.getString(FLD_OBJECT);
    }

    public boolean isPageSubscription() {
        // The comparison ignores case, so "PAGE" and "page" both count as a page subscription.
        return get_Object().equalsIgnoreCase("page");
    }

    public boolean isError() {
        // Any error value counts, even one that is not an object; error() then reads it as an
        // object.
        return null != _data.get(FLD_ERROR);
    }

    public MessengerError error() {
        return isError() ? new MessengerError(_data.getJSONObject(FLD_ERROR)) : null;
    }

    public JSONArray get_Entry() {
        return _data.getJSONArray(FLD_ENTRY);
    }

    /**
     * A null callback makes this a no-op. Entries that are not JSON objects reach the callback as
     * null and are then logged as warnings, so callers must accept null.
     */
    public void forEachEntry(final Delegates.Callback<InEntry> callback) {
        if (null != callback) {
            CollectionUtils.forEach(this.get_Entry(), (item, index, key) -> {
                if (item instanceof JSONObject) {
                    callback.handle(new InEntry((JSONObject) item));
                } else {
                    callback.handle(null);
                    super.warning("forEachEntry", FormatUtils.format("ENTRY IS NOT A 'JSONObject' BUT A '%s': %s", item.getClass().getSimpleName(), item.toString()));
                }
            });
        }
    }

    // endregion

}
