/*
 * Holds one datasource's paging state in JSON: the skip offset, the page limit and a filter
 * object. Reads fill in a missing field with its default first (skip -1, the limit given to the
 * constructor, an empty filter), so the first read of a field also writes it.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class BotDataSessionDatasourceSettings extends JsonItem {

    private final static String FLD_SKIP = "skip";
    private final static String FLD_LIMIT = "limit";
    private final static String FLD_FILTER = "filter";

    /**
     * A skip of -1 means no page has been fetched yet, and the first incSkip turns it into 0.
     */
    private final static int SKIP = -1;

    // private
    // ------------------------------------------------------------------------

    private final Bot _bot;
    private final int _limit;

    // constructor
    // ------------------------------------------------------------------------

    public BotDataSessionDatasourceSettings(Bot bot, int limit, Object item) {
        super(item);
        _bot = bot;
        _limit = limit;
    }

    // public
    // ------------------------------------------------------------------------

    public void reset() {
        skip(SKIP);
        limit(_limit);
        filter(new JSONObject());
    }

    public int skip() {
        if (!has(FLD_SKIP)) {
            put(FLD_SKIP, SKIP);
        }
        return getInt(FLD_SKIP);
    }

    public void skip(int value) {
        put(FLD_SKIP, value);
    }


    public int limit() {
        if (!has(FLD_LIMIT)) {
            put(FLD_LIMIT, _limit);
        }
        return getInt(FLD_LIMIT);
    }

    public void limit(int value) {
        put(FLD_LIMIT, value);
    }

    public BotDataSessionFilter filter() {
        if (!has(FLD_FILTER)) {
            put(FLD_FILTER, new JSONObject());
        }
        // A new filter view is made over the stored value on every call.
        return new BotDataSessionFilter(_bot, get(FLD_FILTER));
    }

    public void filter(JSONObject value) {
        put(FLD_FILTER, value);
    }

    /**
     * With limit 5, repeated calls move skip from -1 to 0, then 5, then 10.
     */
    public int incSkip() {
        int skip = skip();
        if (skip > SKIP) {
            skip(skip + limit());
        } else {
            skip(0);
        }
        return skip();
    }

    public int decSkip() {
        int skip = skip();
        // With limit 5, a skip of 10 becomes 5, while 5 or -1 becomes 0, so skip never goes
        // negative.
        if (skip > limit()) {
            skip(skip - limit());
        } else {
            skip(0);
        }
        return skip();
    }

}
