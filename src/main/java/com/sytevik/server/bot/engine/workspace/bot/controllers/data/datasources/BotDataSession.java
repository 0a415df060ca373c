/*
 * Keeps paging and filter settings for datasources in one bot session field. That field holds a
 * JSON object keyed by datasource name, with one nested entry per datasource. get() makes sure
 * both the object and this datasource's entry exist, then wraps the entry in a new
 * BotDataSessionDatasourceSettings. The other methods delegate to that view. reset, skip(int),
 * limit(int) and filter(JSONObject) call wakeUp afterwards, while incSkip and decSkip do not.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.session.BotSessionField;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class BotDataSession extends BotSessionField {

    /**
     * All datasources of a bot use this one field id and are kept apart by their name key inside
     * it.
     */
    private final static String SESS_FIELD_ID = "__curr__data_settings";

    // private
    // ------------------------------------------------------------------------

    private final BotDatasource _datasource;
    private int _limit;

    // constructor
    // ------------------------------------------------------------------------

    public BotDataSession(Bot bot, BotDatasource datasource) {
        super(bot, SESS_FIELD_ID);
        _datasource = datasource;
        // The page limit is read once here and becomes the default for reset and for newly created
        // entries.
        _limit = _datasource.fldPageLimit();
    }

    // public
    // ------------------------------------------------------------------------

    @Override
    public BotDataSessionDatasourceSettings get() {
        // get session object field value
        Object item = super.get(new JSONObject());
        // If the stored value is missing or not a JSON object, it is replaced by an empty object
        // and read again.
        if (!(item instanceof JSONObject)) {
            super.set(new JSONObject());
            item = super.get();
        }
        String ds_name = null != _datasource ? _datasource.name() : "global";
        JsonItem jitem = item instanceof JSONObject ? new JsonItem((JSONObject) item) : new JsonItem(new JSONObject());
        final boolean is_new = !jitem.has(ds_name);
        if (is_new) {
            jitem.put(ds_name, new JSONObject());
        }
        JSONObject result = jitem.getJSONObject(ds_name);
        BotDataSessionDatasourceSettings response = new BotDataSessionDatasourceSettings(super.bot(), _limit, result);
        // The datasource page limit is written only when the entry is first created, so a limit
        // stored by limit(int) is kept.
        if (is_new) {
            response.limit(_limit);
        }
        return response;
    }

    public void clear() {
        // This wipes the settings of every datasource stored in the field, not only this one.
        super.set(new JSONObject());
    }

    public void reset() {
        get().reset();
        super.wakeUp();
    }

    public int skip() {
        return get().skip();
    }

    public void skip(int value) {
        get().skip(value);
        super.wakeUp();
    }

    public int limit() {
        return get().limit();
    }

    public void limit(int value) {
        get().limit(value);
        super.wakeUp();
    }

    public BotDataSessionFilter filter() {
        return get().filter();
    }

    public void filter(JSONObject value) {
        get().filter(value);
        super.wakeUp();
    }

    public int incSkip() {
        // This changes skip without the wakeUp call the setters make.
        return get().incSkip();
    }

    public int decSkip() {
        return get().decSkip();
    }


}
