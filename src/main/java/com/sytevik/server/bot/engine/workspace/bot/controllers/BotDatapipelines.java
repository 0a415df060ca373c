/*
 * Indexes a bot's pipeline folder once at construction, splitting the files into .js scripts and
 * everything else, which counts as pipeline definitions. Both kinds are keyed by lower-cased file
 * name without extension. Only the file list is fixed: pipelines() and scripts() reread file
 * contents, and get and nextData build a new BotDatapipeline from the JSON on every call. nextData
 * picks the next or previous page from an optional action and returns a BotDataWrapper on every
 * path; it is empty when the key is unknown, the file is not a JSON object, or an error occurs.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datapipelines.BotDatapipeline;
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
import org.taldaza.commons.util.StringUtils;

public class BotDatapipelines extends AbstractBotController {

    // -----------------------------------------------------------------------------------------------------------------
    // STATIC
    // -----------------------------------------------------------------------------------------------------------------

    private static final String PATH = "datapipelines";

    // -----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------

    private final String _path;
    private final String _encoding;
    /**
     * Pipeline definition files by lower-cased base name.
     */
    private final Map<String, File> _pipelines;
    /**
     * Script files by lower-cased base name; a script and a pipeline may share a key because they
     * live in separate maps.
     */
    private final Map<String, File> _scripts;

    // -----------------------------------------------------------------------------------------------------------------
    // INIT
    // -----------------------------------------------------------------------------------------------------------------

    BotDatapipelines(Bot bot, String path) {
        // path is resolved against the bot root; the public constructor passes "datapipelines".
        super(bot);
        _path = PathUtils.combine(bot.root(), path);
        _encoding = bot.model().encoding();
        _pipelines = new HashMap<>();
        _scripts = new HashMap<>();
        init();
    }

    public BotDatapipelines(Bot bot) {
        this(bot, PATH);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------------------------------------------------

    public Map<String, JSONObject> pipelines() {
        // Files that cannot be read or are not JSON objects are left out, so the result may have
        // fewer entries than keys().
        final Map<String, JSONObject> response = new HashMap<>();
        final Set<String> keys = _pipelines.keySet();
        keys.forEach(key -> {
            File file = _pipelines.get(key);
            JSONObject jdata = super.loadJSONObject(file, _encoding);
            if (null != jdata) {
                response.put(key, jdata);
            }
        });
        return response;
    }

    public Map<String, String> scripts() {
        final Map<String, String> response = new HashMap<>();
        final Set<String> keys = _scripts.keySet();
        keys.forEach(key -> {
            File file = _scripts.get(key);
            // Unreadable or blank scripts are left out of the result.
            String script = super.readFileToString(file, _encoding);
            if (StringUtils.hasText(script)) {
                response.put(key, script);
            }
        });
        return response;
    }

    public Set<String> keys() {
        // Returns the live key set of the index, not a copy.
        return _pipelines.keySet();
    }

    public boolean has(String key) {
        // Lower-cases its argument, so a null key throws here, whereas get accepts null.
        return _pipelines.containsKey(key.toLowerCase());
    }

    public BotDatapipeline get(String key) {
        // A null key is passed through; the HashMap lookup finds no file, and null is returned.
        return pipeline(null != key ? key.toLowerCase() : null);
    }

    public BotDataWrapper nextData(String raw_key) {
        return nextData(raw_key, null);
    }

    public BotDataWrapper nextData(String raw_key, Map<String, Object> action) {
        try {
            // A null raw_key throws inside the try; the error is logged and an empty wrapper is
            // returned.
            final String key = raw_key.toLowerCase();
            BotDatapipeline pipeline = pipeline(key);
            if (null != pipeline) {
                return getData(key, pipeline, action);
            }
        } catch (Throwable t) {
            super.error("nextData", t);
        }
        // empty data
        return new BotDataWrapper();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------------------------------------------------

    private void init() {
        // read files
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(_path));
        if (files.size() > 0) {
            // iterate
            for (File file : files) {
                try {
                    // Matching ignores case. "Data.JS" becomes script key "data". "prices.json"
                    // and "prices.js" both survive, one in each map. "prices.json" and
                    // "prices.csv" collide in _pipelines, and the file listed later wins.
                    String ext = PathUtils.getFilenameExtension(file.getName(), false).toLowerCase();
                    String key = PathUtils.getFilename(file.getName(), false).toLowerCase();
                    // anything that is not a script is a pipeline definition
                    if (!ext.equals("js")) {
                        _pipelines.put(key, file);
                        continue;
                    }
                    // javascripts
                    _scripts.put(key, file);
                } catch (Throwable t) {
                    // A file whose name cannot be split is skipped with a debug log, and indexing
                    // continues.
                    super.debug("init", t.toString());
                }
            }
        }
    }

    private BotDatapipeline pipeline(String key) {
        // The file is reread and parsed on every lookup. A non-object file gives null, just like
        // an unknown key.
        File file = _pipelines.get(key);
        if (null != file) {
            // check if it's a pipeline definition
            JSONObject jdata = loadJSONObject(file, _encoding);
            if (null != jdata) {
                return new BotDatapipeline(super.bot(), jdata, file.getAbsolutePath());
            }
        }
        return null;
    }

    private BotDataWrapper getData(String key, BotDatapipeline pipeline, Map<String, Object> action) {
        if (null != pipeline) {
            BotDataList raw_data;
            BotDatasource datasource = pipeline.datasource();
            // Without a datasource, nextData is not called and an empty list is wrapped instead.
            if (null != datasource) {
                // check if there is an action as argument
                if (null != action) {
                    // Only an explicit previous action moves backward; a next action, any other
                    // action, or no action at all advances.
                    BotUriAction bda = pipeline.parseAction(action);
                    if (bda.isNext()) {
                        raw_data = pipeline.nextData();
                    } else if (bda.isPrev()) {
                        raw_data = pipeline.prevData();
                    } else {
                        raw_data = pipeline.nextData();
                    }
                } else {
                    raw_data = pipeline.nextData();
                }
            } else {
                // empty list
                raw_data = new BotDataList(new JSONArray());
            }
            // The data is paired with the pipeline that produced it.
            return new BotDataWrapper(pipeline, raw_data);
        }
        return new BotDataWrapper();
    }


}
