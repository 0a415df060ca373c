package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;

public class ConnDriverFile extends AbstractConnDriverCacheData {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    public final static String TYPE = "file";

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public ConnDriverFile(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
        // This must run right after the parent constructor so that no load can consult or fill the
        // shared cache.
        super.enableCache(false);
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    @Override
    protected JSONArray onData(String data) {
        return StringUtils.isJSONArray(data)
                ? new JSONArray(data)
                : new JSONArray();
    }

}
