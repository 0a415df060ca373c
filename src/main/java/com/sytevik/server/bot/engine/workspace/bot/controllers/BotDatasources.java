/*
 * Indexes the files under a bot's datasources folder once, at construction, and splits them into
 * two maps keyed by lowercased base filename. Files ending in ".js" are read into memory as script
 * filter text, and every other file is kept as a File handle. Data files are parsed again on every
 * request and never cached. datasources() and datafiles() reparse all of them, as JSON objects or
 * as arrays. nextData builds a fresh BotDatasource and pages it forward or back according to an
 * optional action map, and passes the page through scriptOnFilter when a script with the same key
 * exists.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataWrapper;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;

public class BotDatasources extends AbstractBotController {

    /**
     * Relative folder under the bot root, used by the public constructor.
     */
    private static final String PATH = "datasources";
    private final String _path;
    private final String _encoding;
    /**
     * Maps lowercased base filename to the non-script file. Keys collide when files differ only in
     * case or in a non-js extension, for example "items.json" and "Items.txt", and the later put
     * wins.
     */
    private final Map<String, File> _datasources;
    /**
     * Maps lowercased base filename to the full text of the matching ".js" file.
     */
    private final Map<String, String> _script_filters;

    // --------------------------------------------------------------------------------
    //region CONSTRUCTOR
    // --------------------------------------------------------------------------------

    BotDatasources(Bot bot, String path) {
        super(bot);
        _path = PathUtils.combine(bot.root(), path);
        _encoding = bot.model().encoding();
        _datasources = new HashMap<>();
        _script_filters = new HashMap<>();
        // Runs last because it fills both maps and reads _encoding.
        init();
    }

    public BotDatasources(Bot bot) {
        this(bot, PATH);
    }

    // endregion


    // --------------------------------------------------------------------------------
    //region PUBLIC
    // --------------------------------------------------------------------------------

    public Map<String, JSONObject> datasources() {
        // Every call rereads and parses each file. Any file for which loadJSONObject returns null
        // is left out of the result.
        Map<String, JSONObject> response = new HashMap<>();
        Set<String> keys = _datasources.keySet();
        keys.forEach(key -> {
            File file = _datasources.get(key);
            JSONObject jdata = loadJSONObject(file, _encoding);
            if (null != jdata) response.put(key, jdata);
        });
        return response;
    }

    public Map<String, JSONArray> datafiles() {
        Map<String, JSONArray> response = new HashMap<>();
        Set<String> keys = _datasources.keySet();
        keys.forEach(key -> {
            File file = _datasources.get(key);
            JSONArray jdata = loadJSONArray(file, _encoding);
            if (null != jdata) response.put(key, jdata);
        });
        return response;
    }

    /**
     * Returns the live map, so a caller's changes alter which keys getData filters.
     */
    public Map<String, String> scriptFilters() {
        return _script_filters;
    }

    public Set<String> keys() {
        return _datasources.keySet();
    }

    public boolean has(String key) {
        // Lowercases the key because init stored keys lowercased, so "Items" matches "items.json".
        // A null key throws NullPointerException.
        return _datasources.containsKey(key.toLowerCase());
    }

    public BotDatasource get(String key) {
        // Unlike has and nextData, this does not lowercase the key, so a mixed-case key finds
        // nothing and returns null.
        return dataSource(key);
    }


    public BotDataWrapper nextData(String raw_key) {
        return nextData(raw_key, null);
    }

    public BotDataWrapper nextData(String raw_key, Map<String, Object> action) {
        try {
            // Any failure, including a null raw_key, is logged and turned into an empty wrapper
            // instead of propagating.
            String key = raw_key.toLowerCase();
            // The datasource is rebuilt from its file on every call; this class keeps no instance
            // between calls.
            BotDatasource datasource = dataSource(key);
            return getData(key, datasource, action);
        } catch (Throwable t) {
            super.error("nextData", t);
            return new BotDataWrapper();
        }
    }
    // endregion


    // --------------------------------------------------------------------------------
    //region PRIVATE
    // --------------------------------------------------------------------------------

    private void init() {
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(_path));
        if (files.size() > 0) {
            for (File file : files) {
                try {
                    // Example: "Products.JSON" gives ext "json" and key "products". "products.js"
                    // also gives key "products", but it goes to the filter map instead.
                    String ext = PathUtils.getFilenameExtension(file.getName(), false).toLowerCase();
                    String key = PathUtils.getFilename(file.getName(), false).toLowerCase();
                    if (ext.equals("js")) {
                        _script_filters.put(key, FileUtils.readFileToString(file, _encoding));
                    } else {
                        _datasources.put(key, file);
                    }
                } catch (Throwable t) {
                    // A file that fails here is only logged at debug level and skipped, so the
                    // remaining files are still indexed.
                    super.debug("init", t.toString());
                }
            }
        }
    }

    /**
     * Returns null when the key is unknown or the file does not load as a JSON object; getData
     * turns that null into an empty wrapper.
     */
    private BotDatasource dataSource(String key) {
        File file = _datasources.get(key);
        if (null != file) {
            JSONObject jdata = this.loadJSONObject(file, _encoding);
            if (null != jdata) {
                return new BotDatasource(super.bot(), jdata, file.getAbsolutePath());
            }
        }
        return null;
    }

    private BotDataWrapper getData(String key, BotDatasource datasource, Map<String, Object> action) {
        if (null != datasource) {
            // si action no es null, indica la dirección de paginación
            BotDataList raw_data;
            // Only an action parsed as "prev" pages backward. "next", an unrecognised action and
            // no action all page forward.
            if (null != action) {
                BotUriAction bda = datasource.parseAction(action);
                if (bda.isNext()) {
                    raw_data = datasource.nextData();
                } else if (bda.isPrev()) {
                    raw_data = datasource.prevData();
                } else {
                    raw_data = datasource.nextData();
                }
            } else {
                raw_data = datasource.nextData();
            }
            // eventualmente, ejecuta filtro de contenido si hay uno implementado
            if (_script_filters.containsKey(key)) {
                return new BotDataWrapper(datasource, datasource.scriptOnFilter(raw_data));
            }
            return new BotDataWrapper(datasource, raw_data);
        }
        return new BotDataWrapper();
    }

    // endregion

}
