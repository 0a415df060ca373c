/*
 * Reads records from a database collection named by the datasource's connection text, and leaves
 * filtering and paging to the database query. Each query sends the session filter's and() form,
 * plus skip and limit, to findEqual and keeps the reply only if it is a JSON array. The public
 * getData stores the page it fetched. count reports the size of that stored page, not a total
 * across the collection.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDBService;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;

public class ConnDriverArango extends AbstractConnDriver {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    public final static String TYPE = "arango";
    private final BotDBService _db;
    private final String _collection_name;
    /**
     * Always true here, and passed to findEqual on every query.
     */
    private final boolean _use_prefix;
    /**
     * The last page fetched, or null until getData or count first queries the database.
     */
    private JSONArray _data;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public ConnDriverArango(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
        _db = ds.bot().db();
        _collection_name = ds.fldConnection().toString();
        _use_prefix = true;
        _data = null;
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    @Override
    public BotDataList getData() {
        _data = getData(super.skip(), super.limit(), super.filter());
        return new BotDataList(_data);
    }

    @Override
    public int count() {
        // Before any getData call, this fetches the page itself. After that it returns the stored
        // page's size, even if skip, limit or filter have changed since.
        if (null == _data)
            _data = getData(super.skip(), super.limit(), super.filter());
        return _data.length();
    }

    @Override
    public boolean hasNextData() {
        final int skip = super.skip();
        final int limit = super.limit();
        // With skip 20 and limit 10, a full page of 10 leads to a one-record probe at offset 30. A
        // negative skip is treated as 0 when computing that offset.
        final int count = count();
        // A full page means more may follow; one record past it is queried to confirm.
        return (limit > 0 && count >= limit
                && getData(Math.max(0, skip) + limit, 1, super.filter()).length() > 0);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private JSONArray getData(final int skip, final int limit, BotDataSessionFilter filter) {
        // An empty collection name, or a reply that is not a JSON array, gives an empty page
        // instead of an error.
        if (StringUtils.hasText(_collection_name)) {
            String data = _db.findEqual(
                    _use_prefix,
                    _collection_name,
                    filter.and().toString(),
                    skip,
                    limit);
            // result
            if (StringUtils.isJSONArray(data)) {
                return new JSONArray(data);
            }
        }
        return new JSONArray();
    }


}
