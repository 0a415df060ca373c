package com.sytevik.server.bot.engine.workspace.bot.controllers.statements;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Elementi generici strutturati per bot
 */
public abstract class AbstractBotBlocks<T> extends AbstractBotController {

    // -------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------

    private final String _path;
    /**
     * Folder contents are read once by init() in the constructor, before any subclass constructor
     * body runs.
     */
    private final String _encoding;
    private final Map<String, String> _schemas;

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public AbstractBotBlocks(Bot bot, String path) {
        super(bot);
        // The block folder is resolved relative to the bot root.
        _path = PathUtils.combine(bot.root(), path);
        _encoding = bot.model().encoding();
        _schemas = new HashMap<>();
        init();
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    public Map<String, String> schemas() {
        return _schemas;
    }

    /**
     * Verifica se il template esiste per la chiave
     * @param key chiave del file json
     * @return true/false
     */
    public final boolean has(String key) {
        return has(key, true);
    }

    /**
     * Verifica se il template esiste per la chiave
     * @param key chiave del file json
     * @param check_operator_prefix controllo se l'utente e un operatore
     * @return true/false
     */
    public final boolean has(String key, boolean check_operator_prefix) {
        // Stored keys are lower-cased. Without the prefix check the key is used as given, so a
        // mixed-case key finds nothing.
        return _schemas.containsKey(check_operator_prefix ? getKey(key) : key);
    }

    /**
     * Verifica se il template esiste per l'uri
     * @param uri uri di root per cercare il model
     * @return true/false
     */
    public final boolean has(BotUri uri) {
        return _schemas.containsKey(getKey(uri));
    }

    public T get(BotUri uri) {
        return get(uri, true);
    }

    public T get(BotUri uri, boolean check_operator_prefix) {
        return getLocalized(uri, check_operator_prefix);
    }

    // -------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------

    private Object getSchema(String key, boolean check_operator_prefix) {
        // The raw JSON text is parsed again on every call, so each caller gets its own object.
        String json_schema = _schemas.get(check_operator_prefix ? getKey(key) : key);
        Object schema = deserializeSchema(json_schema);
        return schema;
    }

    private Object deserializeSchema(String json_schema) {
        Object item;
        // Text that is neither a JSON object nor an array yields null.
        if (StringUtils.isJSONObject(json_schema)) {
            item = new JSONObject(json_schema);
        } else if (StringUtils.isJSONArray(json_schema)) {
            item = new JSONArray(json_schema);
        } else {
            item = null;
        }
        return item;
    }

    private T getLocalized(BotUri uri, boolean check_operator_prefix) {
        try {
            Object block = getSchema(uri.root(), check_operator_prefix);
            // If localization fails, the unlocalized block is kept.
            try {
                if (block instanceof JSONObject) {
                    block = super.localize((JSONObject) block);
                } else if (block instanceof JSONArray) {
                    block = super.localize((JSONArray) block);
                }
            } catch (Throwable e) {
                // ok
            }
            if (null == block) {
                return null;
            }
            // The cast is unchecked and erased. A type mismatch surfaces only where the caller
            // uses the result.
            return (T) block;
        } catch (Throwable ignored) {
            System.out.println(ignored);
            return null;
        }
    }

    private void init() {
        // estraggo tutti i file json presenti nel folder
        // e li salvo nella mappa chiave-json_schema
        FileUtils.tryMkdirs(_path);
        // tryMkdirs above means a bot with no folder gets an empty map instead of failing.
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(_path));
        if (files.size() > 0) {
            for (File file : files) {
                load(file, _encoding);
            }
        }
    }

    private void load(final File file, final String encoding) {
        try {
            // Keys are lower-cased file names. Two files mapping to the same key overwrite each
            // other, and the last one loaded wins.
            String key = PathUtils.getFilename(file.getName(), false).toLowerCase();
            String json = super.loadJSONString(file, encoding);
            // Files whose content loads as null are skipped.
            if (null != json) {
                _schemas.put(key, json);
            }
        } catch (Throwable t) {
            super.debug("load", t.toString());
        }
    }

    private String getKey(String key) {
        if (super.hasUser() && super.user().isOperator()) {
            String prefix = "operator_";
            if (!key.startsWith(prefix)) {
                // An operator asking for "Menu" gets "operator_menu". The startsWith check is
                // case-sensitive, so "OPERATOR_x" becomes "operator_operator_x".
                return prefix.concat(key).toLowerCase();
            }
        }
        return key.toLowerCase();
    }

    private String getKey(BotUri uri) {
        return getKey(uri.root());
    }

}
