/*
 * Stores each bot in two places: a record kept through ServiceBot, plus channel-to-bot entries in
 * ServiceIndex, and the files model.json and index.js in a per-bot folder under the installed
 * root. The constructor resolves the root paths, deploys from the archive folder, and creates the
 * file cache. open() must run before the find, upsert and exists helpers return data. Until then
 * they return null or false. Public methods call the private db helpers, which share one lock, and
 * then read or write files. File errors are logged, and the database result is still returned.
 */
package com.sytevik.server.bot.engine.workspace.repository;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.installer.deploy.BotDeployer;
import com.sytevik.server.bot.logging.BotPlatformLogger;
import com.sytevik.server.persistence.commons.BaseChannelArrayProperty;
import com.sytevik.server.persistence.global.install.model.ModelBot;
import com.sytevik.server.persistence.global.install.model.ModelIndex;
import com.sytevik.server.persistence.global.install.service.ServiceBot;
import com.sytevik.server.persistence.global.install.service.ServiceIndex;

import java.io.File;

import org.json.JSONArray;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Repository of bots: root, cache and installed bot files, with model and script stored per bot.
 */
public class BotRepositoryController extends BotPlatformLogger {


    // region statics
    public static final long ONE_MINUTE = 60 * 1000;
    /**
     * 3600 × 1000 = 3,600,000 ms; BotRepositoryCache is built with this value.
     */
    public static final long ONE_HOUR = 3600 * 1000;
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    public static final long ONE_DAY = 24 * ONE_HOUR;
    private static final String ROOT = "bots";
    private static final String ROOT_CACHE = IBotConstants.BOT_PATH_BOTS_CACHE;
    private static final String ROOT_FILES = IBotConstants.BOT_PATH_BOTS_FILES;
    private static final String ROOT_FILES_INSTALLED = IBotConstants.BOT_PATH_BOTS_FILES_INSTALLED;
    /**
     * File names are joined under the bot's path below the installed root, as in
     * <installed>/<item.path()>/model.json.
     */
    private static final String FILE_MODEL = "model.json";
    private static final String FILE_SCRIPT = "index.js";
    // endregion

    // region fields
    private final String _root;
    private final String _root_cache;
    private final String _root_archive;
    private final String _root_installed;
    /**
     * Lock that serializes the four db helpers; the file reads and writes in the public methods
     * happen outside it.
     */
    private final Object _sync_obj;
    private final BotRepositoryCache _file_cache;
    /**
     * Set by open() and cleared by close(); the db helpers read it while holding the lock.
     */
    private boolean _open = false;
    // endregion

    // region constructor
    public BotRepositoryController() {
        _root = PathUtils.getAbsolutePath(ROOT);
        _root_cache = PathUtils.getAbsolutePath(ROOT_CACHE);
        _root_archive = PathUtils.getAbsolutePath(ROOT_FILES);
        _root_installed = PathUtils.getAbsolutePath(ROOT_FILES_INSTALLED);
        _sync_obj = new Object();

        // deploy bots
        new BotDeployer(_root_archive).deploy();

        _file_cache = new BotRepositoryCache(_root_cache);
    }
    // endregion

    // region public methods

    // -----------------------------------------------------------------------------------------------------------------
    // misc
    // -----------------------------------------------------------------------------------------------------------------
    //

    public BotRepositoryController open() {
        // Repeat calls do nothing, so the cache is opened at most once per open/close cycle.
        if (!_open) {
            _open = true;
            _file_cache.open();
        }
        return this;
    }

    public BotRepositoryController close() {
        if (_open) {
            _open = false;
            _file_cache.close();
        }
        return this;
    }

    public String pathRoot() {
        return _root;
    }

    public String pathCache() {
        return _root_cache;
    }

    public String pathInstalled() {
        return pathInstalled("");
    }

    public String pathInstalled(final String relative) {
        // When relative has no text, the installed root itself is returned.
        return StringUtils.hasText(relative) ? PathUtils.combine(_root_installed, relative) : _root_installed;
    }

    public BotRepositoryCache cache() {
        return _file_cache;
    }



    // -----------------------------------------------------------------------------------------------------------------
    // script
    // -----------------------------------------------------------------------------------------------------------------
    //

    public String getScript(String id) {
        // An unknown id, or a controller that is not open, gives a null model, and getScript then
        // returns null.
        return getScript(dbFind(id));
    }

    public String getScript(ModelBot item) {
        // Read failures, such as a missing index.js, are logged and give null.
        if (null != item) {
            try {
                String path = getScriptPath(item);
                return FileUtils.readFileToString(new File(path), "UTF-8");
            } catch (Throwable t) {
                super.error("getScript", t);
            }
        }
        return null;
    }

    public ModelBot updateScript(String id, String script) {
        return updateScript(dbFind(id), script);
    }

    public ModelBot updateScript(ModelBot item, String script) {
        // An empty script leaves the file untouched and returns null, so upsert(item) keeps any
        // existing index.js.
        if (StringUtils.hasText(script)) {
            try {
                String path = getScriptPath(item);
                FileUtils.writeStringToFile(new File(path), script, "UTF-8");
            } catch (Throwable t) {
                super.error("updateScript", t);
            }
            // The item is returned even when the write failed.
            return item;
        }
        return null;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // bot_id
    // -----------------------------------------------------------------------------------------------------------------
    //

    public String getBotIdByChannelId(final String channel_id) {
        ModelIndex index = ServiceIndex.instance().getById(channel_id);
        if (null != index) {
            return index.botId();
        }
        return null;
    }

    public ModelBot getBotConfigByChannelId(final String channel_id) {
        try {
            final String id = getBotIdByChannelId(channel_id);
            // When no index entry maps the channel, channel_id itself is tried as a bot id.
            return StringUtils.hasText(id) ? dbFind(id) : dbFind(channel_id);
        } catch (Throwable t) {
            super.error("getBotConfigByChannelId", t);
        }
        return null;
    }

    public ModelBot getBotConfig(final String id) {
        return dbFind(id);
    }


    // -----------------------------------------------------------------------------------------------------------------
    // crud modelo (json)
    // -----------------------------------------------------------------------------------------------------------------
    //

    public ModelBot upsert(ModelBot item) {
        return upsert(item, "");
    }

    public ModelBot upsert(ModelBot item, String script) {
        // db
        ModelBot db_item = dbUpsert(item);

        // file
        if (null != db_item) {
            try {
                // The model file is written from the caller's item via toString(), while the
                // script goes under db_item's path.
                final String path = pathInstalled(PathUtils.concat(item.path(), FILE_MODEL));
                FileUtils.writeStringToFile(new File(path), item.toString(), "UTF-8");

            } catch (Throwable t) {
                super.error("upsert[model]", t);
            }

            // With the default empty script this call writes nothing.
            updateScript(db_item, script);
        }

        return db_item;
    }

    public ModelBot remove(String bot_id) {
        // The record and its index entries are removed first, and the folder is deleted only when
        // a record came back.
        ModelBot item = dbRemove(bot_id);
        if (null != item) {
            try {
                final String dir = pathInstalled(item.path());
                // Deletes the whole bot folder, both model and script.
                FileUtils.delete(dir);
            } catch (Throwable t) {
                super.error("remove", t);
            }
        }
        return item;
    }

    public boolean exists(String bot_id) {
        return dbExists(bot_id);
    }

    // endregion

    // region private methods
    private String getScriptPath(ModelBot item) {
        return getScriptPath(item.path());
    }

    private String getScriptPath(String path) {
        return pathInstalled(PathUtils.concat(path, FILE_SCRIPT));
    }

    private void initSystemBots() {
        // Only directories directly under installed/system are treated as system bots.
        File[] files = FileUtils.listDirs(pathInstalled("system"));
        for (File file : files) {
            if (file.isDirectory()) {
                initSystemBot(file.getAbsolutePath());
            }
        }
    }

    private void initSystemBot(String path) {
        super.info("initSystemBot", path);
        try {
            // Each folder must hold model.json; blank content is skipped, and the rest is parsed
            // and upserted without a script.
            String smodel = FileUtils.readFileToString(new File(PathUtils.concat(path, FILE_MODEL)), "UTF-8");
            if (StringUtils.hasText(smodel)) {
                ModelBot item = new ModelBot(smodel);
                upsert(item);
                // Re-queries by key to confirm the record reached the database; a closed
                // controller makes this false, and it is logged as an error.
                if (!exists(item.key())) {
                    super.error("initSystemBot", "Bot not stored into database: " + item.key());
                } else {
                    super.info("initSystemBot", "Bot updated: " + item.key());
                }
            }
        } catch (Throwable t) {
            super.error("initSystemBot", t);
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // crud db
    // -----------------------------------------------------------------------------------------------------------------
    //

    private ModelBot dbFind(String id) {
        synchronized (_sync_obj) {
            try {
                // A closed controller answers as if the bot were absent.
                if (!_open) {
                    return null;
                }
                return ServiceBot.instance().getById(id);
            } catch (Throwable t) {
                super.error("dbExists", "Error '" + t.toString() + "'. Bot not indexed:" + id);
                return null;
            }
        }
    }

    private ModelBot dbRemove(String bot_id) {
        synchronized (_sync_obj) {
            // Unlike the other helpers, this one neither checks _open nor catches, so service
            // errors reach remove() and its caller.
            ModelBot item = ServiceBot.instance().removeById(bot_id);
            ServiceIndex.instance().removeByBotId(bot_id);
            return item;
        }
    }


    private ModelBot dbUpsert(ModelBot item) {
        synchronized (_sync_obj) {
            try {
                if (!_open) {
                    return null;
                }
                // A null result from the service ends the call before any index entry is written.
                final ModelBot updated = ServiceBot.instance().upsert(item);
                if (null == updated) {
                    return null;
                }
                try {
                    final String bot_id = item.key();
                    // For each channel in IBotConstants.CHANNELS, every id in item.uid() maps to
                    // the bot key; for ["123", "", "{...}"] only "123" is indexed, because blank
                    // and JSON-looking entries are skipped.
                    for (String channel : IBotConstants.CHANNELS) {
                        final BaseChannelArrayProperty uid = item.uid();
                        final JSONArray channel_ids = uid.getValue(channel);
                        int len = channel_ids.length();
                        for (int i = 0; i < len; i++) {
                            String channel_id = channel_ids.optString(i);
                            if (StringUtils.hasText(channel_id) && !StringUtils.isJSON(channel_id)) {
                                ServiceIndex.instance().upsert(channel_id, bot_id);
                            }
                        }
                    }
                    // Returned only when every index write succeeded; an indexing error falls
                    // through to null even though the bot record is already stored.
                    return updated;
                } catch (Throwable t) {
                    super.error("dbUpsert", "Error updating indexes: " + t.toString());
                }
            } catch (Throwable t) {
                super.error("dbUpsert", "Error '" + t.toString() + "'. Bot not indexed:" + item.key());
            }
            return null;
        }
    }

    private boolean dbExists(String id) {
        synchronized (_sync_obj) {
            try {
                // A closed controller reports false without querying.
                if (!_open) {
                    return false;
                }
                return ServiceBot.instance().exists(id);
            } catch (Throwable t) {
                super.error("dbExists", "Error '" + t.toString() + "'. Bot not indexed:" + id);
                return false;
            }
        }
    }
    // endregion

}
