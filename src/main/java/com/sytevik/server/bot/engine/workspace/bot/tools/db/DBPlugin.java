/*
 * Gives scripts access to the bot's database. Each call builds a fresh settings object bound to
 * the bot, with the collection prefix on by default, and connect turns those settings into a
 * DBService for one collection. Settings are not shared between calls, so a prefix choice made
 * through usePrefix only affects services connected from the object it returned.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.db;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

public class DBPlugin extends AbstractPlugin {
    public static final String NAME = "db";

    public DBPlugin(final Bot bot) {
        super(bot);
        this.init();
    }

    /**
     * Returns settings rather than a service so a script can chain calls, for example
     * usePrefix(false).connect("items"). Calling connect on the plugin itself always keeps the
     * prefix on.
     */
    public DBPluginSettings usePrefix(final boolean value) {
        final DBPluginSettings response = new DBPluginSettings(super.bot());
        response.setUsePrefix(value);
        return response;
    }

    public DBService connect(final String collection_name) {
        final DBPluginSettings response = new DBPluginSettings(super.bot());
        return response.connect(collection_name);
    }

    //--------------------------------------------------------------------------
    //  p r i v a t e
    //--------------------------------------------------------------------------

    private void init() {

    }
    //--------------------------------------------------------------------------
    //  DBPluginSettings
    //--------------------------------------------------------------------------

    public static class DBPluginSettings {
        private final Bot _bot;
        private final String _bot_id;
        private boolean _use_prefix;
        private String _collection_name;

        /**
         * Package-private so only the plugin builds settings; the bot id is captured once here.
         */
        DBPluginSettings(final Bot bot) {
            _bot = bot;
            _bot_id = bot.id();
            _use_prefix = true;
        }

        Bot bot() {
            return _bot;
        }

        public String getBotId() {
            return _bot_id;
        }

        public boolean getUsePrefix() {
            return _use_prefix;
        }

        public void setUsePrefix(final boolean value) {
            _use_prefix = value;
        }

        public void setCollectionName(final String value) {
            _collection_name = value;
        }

        public String getCollectionName() {
            return _collection_name;
        }


        /**
         * Stores the name before creating the service, which reads it through these settings on
         * every call. Reusing one settings object for a second connect therefore moves services
         * created earlier to the new collection too.
         */
        public DBService connect(final String collection_name) {
            _collection_name = collection_name;
            return new DBService(this);
        }
    }
}
