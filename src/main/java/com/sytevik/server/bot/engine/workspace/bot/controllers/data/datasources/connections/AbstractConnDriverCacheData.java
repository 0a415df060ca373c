/*
 * Shared loading, caching, filtering and paging for drivers that fetch their whole dataset as one
 * block of text. loadData pulls the full array once per driver instance. It tries the workspace
 * cache first, keyed by the connection uid, and otherwise goes through DataLoader and the
 * subclass's onData parser, then runs the datasource's on-data script and caches the result for an
 * hour. getData, count and hasNextData all work on that in-memory array: the filter result is
 * remembered, and getData cuts a page from it using the session's skip and limit. getData drops
 * the remembered filter result first, so each page is filtered again, while count reuses whatever
 * the last filtering produced.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.bot.engine.workspace.repository.BotRepositoryCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;

public abstract class AbstractConnDriverCacheData extends AbstractConnDriver {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final String _name;
    /**
     * Keyed only by the datasource name, so it holds at most one entry at a time.
     */
    private final Map<String, JSONArray> _filtered_data;
    private DataLoader _data_loader;
    /**
     * The full dataset after the on-data script, or null until it has loaded.
     */
    private JSONArray __all_data;
    /**
     * Starts true. When false, both the workspace-cache lookup and the store are skipped, though
     * the per-instance copy in __all_data is still kept.
     */
    private boolean _enable_cache;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public AbstractConnDriverCacheData(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
        _name = ds.name();
        _data_loader = new DataLoader(this);
        _enable_cache = true;
        _filtered_data = new HashMap<>();
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    public boolean enableCache() {
        return _enable_cache;
    }

    public AbstractConnDriverCacheData enableCache(boolean value) {
        _enable_cache = value;
        return this;
    }

    @Override
    public BotDataList getData() {
        // Clearing the memo makes getFilteredData apply the current session filter again for this
        // page.
        _filtered_data.remove(_name);
        return new BotDataList(getData(
                loadData(),
                super.skip(),
                super.limit(),
                super.filter()));
    }

    @Override
    public int count() {
        // Counts all filtered records, not just the current page. If getData ran first, this
        // reuses its filtered list.
        return getFilteredData(loadData(), super.filter()).length();
    }

    @Override
    public boolean hasNextData() {
        final int limit = super.limit();
        final int count = count();
        // Skip is not read, so 25 matches with limit 10 give true on every page, the last one
        // included.
        return (count > limit);
    }

    // ------------------------------------------------------------------------
    // a b s t r a c t
    // ------------------------------------------------------------------------

    protected abstract JSONArray onData(String data);

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private JSONArray lookupCache() {
        if (_enable_cache) {
            final String uid = super.uid();
            final BotRepositoryCache cache = BotWorkspaceController.instance().cache();
            // A cached value that is not JSON-array text counts as a miss, and the data is then
            // loaded from the source.
            if (null != cache && cache.has(uid)) {

                // JSONArray format
                final String data = cache.getString(uid);
                if (StringUtils.isJSONArray(data))
                    return new JSONArray(data);

            }
        }
        return null;
    }

    private void addToCache(JSONArray data) {
        if (_enable_cache) {
            final String uid = super.uid();
            final BotRepositoryCache cache = BotWorkspaceController.instance().cache();
            if (null != cache) {
                // cache this item for one hour
                cache.put(uid, data.toString(), 1000L * 60 * 60);
            }
        }
    }

    private JSONArray loadData() {
        // The dataset is fetched once per instance while the result is non-null. A null onData
        // result leaves the field null, so the next call tries again.
        if (null == __all_data) {

            // retrieve from cache
            __all_data = lookupCache();
            if (null == __all_data) {
                // load data
                __all_data = onData(_data_loader.load());

                // The script's output, not the raw parse, is what gets stored, cached and paged.
                if (null != __all_data) {
                    // on data script
                    __all_data = super.datasource().scriptOnData(
                            new BotDataList(__all_data)).toArray();
                    // add to cache
                    addToCache(__all_data);
                }
            }

        }
        return __all_data;
    }

    private JSONArray getData(
            JSONArray unfiltered_data,
            final int skip,
            final int limit,
            BotDataSessionFilter filter) {
        final JSONArray data = getFilteredData(unfiltered_data, filter);
        final int len = data.length();
        // Paging only happens when the filtered list is longer than one page. Otherwise the whole
        // filtered list is returned, and skip is neither read nor changed.
        if (limit < len) {
            JSONArray result = new JSONArray();
            int count = 0;
            // A skip at or past the end makes skipped start equal to skip, so nothing is skipped
            // and the page starts at the first record. For example, 12 records with skip 15 and
            // limit 5 yield records 1 to 5, and the line below resets the session skip to 0.
            int skipped = skip >= len
                    ? skip
                    : 0;
            if (skip > 0 && skipped == skip)
                super.skip(0);
            for (int i = 0; i < data.length(); i++) {
                final JSONObject item = data.optJSONObject(i);
                if(null!=item) {
                    if (skipped == skip) {
                        result.put(item);
                        count++;
                        // Stops as soon as limit records are collected, so the page never holds
                        // more than limit items.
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

    private JSONArray getFilteredData(final JSONArray data, BotDataSessionFilter filter) {
        // The filter runs only when no memo exists for this name. Until getData clears it, a later
        // call returns the stored list even if it passes a different filter.
        if (!_filtered_data.containsKey(_name)) {
            JSONArray filtered_data = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                final JSONObject item = data.optJSONObject(i);
                if(null!=item) {
                    if (filter.match(item)) {
                        filtered_data.put(item);
                    }
                }
            }
            _filtered_data.put(_name, filtered_data);
        }
        return _filtered_data.get(_name);
    }


}
