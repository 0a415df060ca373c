/*
 * Wraps a single entry of an inbound request, exposing its page id and timestamp and iterating its
 * messaging events as InMessaging objects. On construction it stores a date field derived from the
 * timestamp in the wrapped JSON, so toString shows it next to the raw fields.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.inbound.entries;

import com.sytevik.server.bot.channels.platforms.messenger.IMessengerConstants;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonWrapper;

/**
 * Entry
 */
public class InEntry extends AbstractLogEmitter implements IMessengerConstants {

    private final JsonWrapper _data;

    public InEntry(JSONObject entry) {
        // This assignment must come before the date put below, because date() reads time from this
        // wrapper.
        this._data = new JsonWrapper(entry);
        // adding a datetime field
        _data.put("date", this.date());
    }

    // region utilities

    @Override
    public String toString() {
        return _data.toString();
    }

    public String pageId() {
        return _data.optString("id");
    }

    public long time() {
        return ConversionUtils.toLong(_data.opt("time"));
    }

    public Date date() {
        // The time value is taken as milliseconds since the epoch, which is what the Date
        // constructor expects.
        return new Date(this.time());
    }

    /**
     * A null callback makes this a no-op; events that are not JSON objects reach the callback as
     * null and are logged as warnings.
     */
    public void forEachEvent(final Delegates.Callback<InMessaging> callback) {
        if (null != callback) {
            JSONArray events = _data.optJSONArray("messaging");
            CollectionUtils.forEach(events, (item, index, key) -> {
                if (item instanceof JSONObject) {
                    callback.handle(new InMessaging((JSONObject) item));
                } else {
                    callback.handle(null);
                    super.warning("forEachEvent", FormatUtils.format("EVENT IS NOT A 'JSONObject' BUT A '%s': %s", item.getClass().getSimpleName(), item.toString()));
                }

            });
        }
    }

    // endregion


}
