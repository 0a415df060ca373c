/*
 * Base for every connection driver: it holds the datasource, the session that carries paging and
 * filter state, and a wrapper around the datasource's connection value. Subclasses read skip,
 * limit and filter through the accessors here and write skip back to the session, so paging state
 * lives in the session and not in the driver. The connection wrapper reduces the raw connection to
 * its text form and an MD5-based uid, which the caching subclass uses as its cache key.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotLogger;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import org.taldaza.commons.cryptograph.MD5;

public abstract class AbstractConnDriver implements IConnDriver {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final BotDatasource _datasource;
    private final BotDataSession _session_field;
    private final Connection _connection;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public AbstractConnDriver(BotDatasource ds, BotDataSession session_field) {
        _datasource = ds;
        _session_field = session_field;
        _connection = new Connection(ds.fldConnection());
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    public Connection connection() {
        return _connection;
    }

    public String uid() {
        // Two drivers whose connections print the same text get the same uid, so they share one
        // workspace cache entry.
        return _connection.uid();
    }

    public Bot bot() {
        return _datasource.bot();
    }

    public BotLogger botLogger() {
        return bot().programLogger();
    }

    public BotDatasource datasource() {
        return _datasource;
    }

    public BotDataSession sessionField() {
        return _session_field;
    }

    public int skip() {
        return _session_field.skip();
    }

    /**
     * Writes straight through to the session, so any later call that reads skip from the same
     * session sees a value changed while paging.
     */
    public void skip(int value) {
        _session_field.skip(value);
    }

    public int limit() {
        return _session_field.limit();
    }

    public BotDataSessionFilter filter() {
        return _session_field.filter();
    }

    // ------------------------------------------------------------------------
    // I n n e r
    // ------------------------------------------------------------------------

    public static class Connection {

        /**
         * Kept as a plain Object because only its toString() form is used, both for loading and
         * for hashing.
         */
        private final Object _raw_connection;

        private Connection(Object raw_connection) {
            _raw_connection = raw_connection;
        }

        @Override
        public String toString() {
            return _raw_connection.toString();
        }

        public boolean isString() {
            return (_raw_connection instanceof String);
        }

        public String uid() {
            // The uid is the MD5 of the text form, so equal connection text always gives the same
            // key however the raw value was supplied.
            final String sconn = _raw_connection.toString();
            return MD5.encode(sconn);
        }

    }

}
