/*
 * Holds the bot's keyword ontology files, one per language under ontologies/keywords, and matches
 * text against the current language's file. Matching goes through AiKeywordsMatcher with the
 * inherited handleCustomExpressions as callback, so custom expressions inside the keywords can run
 * database queries. File contents are read again on every call.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.ai.semantic.controllers.AiKeywordsMatcher;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotOntologyKeywords extends BaseBotOntologyController {

    private static final String PATH = "ontologies/keywords";
    private static final String DEFAULT = "default";
    private final String _path;
    private final String _encoding;
    /**
     * Lowercased file name without extension to file, so "EN.json" is stored under "en"; a later
     * file with the same key replaces the earlier one.
     */
    private final Map<String, File> _files;

    public BotOntologyKeywords(Bot bot) {
        super(bot);
        _path = PathUtils.combine(bot.root(), PATH);
        _encoding = bot.model().encoding();
        _files = new Hashtable<>();
        init();
    }

    /**
     * Files that fail to read or are not JSON arrays are left out silently.
     */
    public Map<String, JSONArray> getKeywords() {
        Map<String, JSONArray> map = new HashMap<>();
        _files.forEach((key, file) -> {
            try {
                JSONArray keywords = read(file);
                if (null != keywords) {
                    map.put(key, keywords);
                }
            } catch (Throwable ignored) {
            }
        });
        return map;
    }

    /**
     * Returns "" when neither the language nor the default file exists or the file is not a valid
     * JSON array; BotOntology treats that blank result as no match.
     */
    public Object match(String text) {
        // get keywords
        JSONArray keywords = keywords();
        if (null != keywords) {
            // match
            return AiKeywordsMatcher.instance().match(text, keywords, super::handleCustomExpressions);
        }
        return "";
    }

    private void init() {
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(_path));
        if (files.size() > 0) {
            files.forEach(this::load);
        }
    }

    private void load(File file) {
        try {
            String key = PathUtils.getFilename(file.getName(), false).toLowerCase();
            _files.put(key, file);
        } catch (Throwable t) {
            super.bot().programLogger().error("load", t.toString());
        }
    }

    /**
     * Exact language first, then "default", else null.
     */
    private File getFile() {
        String lang = super.lang();
        if (_files.containsKey(lang)) {
            return _files.get(lang);
        }
        if (_files.containsKey(DEFAULT)) {
            return _files.get(DEFAULT);
        }
        return null;
    }

    private JSONArray read(File file) {
        try {
            if (null == file) {
                return null;
            }
            // read text
            String text = FileUtils.readFileToString(file, _encoding);
            if (StringUtils.isJSONArray(text) == false) {
                return null;
            }
            // result
            return new JSONArray(text);
        } catch (Throwable t) {
            super.bot().programLogger().error("keywords", t.toString());
            return null;
        }
    }

    private JSONArray keywords() {

        File file = getFile();
        return read(file);

    }

}
