/*
 * Serves rows stored directly on the datasource. They are read once at construction and never
 * reloaded by this driver. getData filters and pages that array in memory using the session's
 * skip, limit and filter, while count and hasNextData work on the full, unfiltered array.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnDriverInternal extends AbstractConnDriver {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    public final static String TYPE = "internal";
    private final JSONArray _data;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public ConnDriverInternal(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
        _data = super.datasource().fldData();
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    @Override
    public BotDataList getData() {
        return new BotDataList(getData(_data, super.skip(), super.limit(), super.filter()));
    }

    @Override
    public int count() {
        // This is the unfiltered total, so it may exceed the number of matches a filtered page can
        // reach.
        return _data.length();
    }

    @Override
    public boolean hasNextData() {
        final int skip = super.skip();
        final int limit = super.limit();
        final int count = count();
        // For example, 30 rows with limit 10 and skip 25 give true, while skip 30 gives false.
        return (limit < count && skip < count);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private JSONArray getData(final JSONArray data, final int skip, final int limit, BotDataSessionFilter filter) {
        final int len = data.length();
        // Data that fits in one page is returned as is, without skip or the filter.
        if (limit < len) {
            JSONArray result = new JSONArray();
            int count = 0;
            // A skip at or beyond the end means nothing is skipped: the page restarts from the
            // first match, and the session skip is set to -1. For example, 20 rows with skip 20
            // and limit 5 yield the first five matches.
            int skipped = skip >= len
                    ? skip
                    : 0;
            if (skip > 0 && skipped == skip)
                super.skip(-1);
            for (int i = 0; i < data.length(); i++) {
                final JSONObject item = data.optJSONObject(i);
                if(null!=item && filter.match(item)) {
                    if (skipped == skip) {
                        result.put(item);
                        count++;
                        // The item is added before this check, so the loop ends right after the
                        // match that fills the page.
                        if (count >= limit)
                            break;
                    } else {
                        skipped++;
                    }
                }
            }
            if (skipped < skip)
                super.skip(-1);
            return result;
        }
        return data;
    }

}
