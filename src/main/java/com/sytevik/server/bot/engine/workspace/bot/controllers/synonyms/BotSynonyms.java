/*
 * Loads every file under the "i18n" folder of the bot root, reading each with the model encoding,
 * and collects each top-level key whose getJSONArray value is not null into a map of key to list
 * of i18n keys. Callers ask for a BotSynonymsMap in one of the modes, and currSynonyms builds it
 * on that shared map. It seeds the new map with the placeholder for every known key, so the map
 * resolves real text only when a key is first read.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotSynonyms {

    /**
     * The mode values are compared in BotSynonymsMap.index, where any number other than 0, 2 or 3
     * follows the loop behaviour.
     */
    public static final int MODE_SEQUENTIAL = 0; // ogni volta restituisce il prossimo esponente
    public static final int MODE_LOOP = 1; // circola tra gli esponenti ma al termine, ritorna al primo
    public static final int MODE_RND = 2; // sceglie un valore a caso tra gli esponenti
    public static final int MODE_GENDER = 3; // distingue tra maschio e femmina

    private static final String PATH = "i18n";
    protected final Bot _bot;
    private final String _path;
    private final String _encoding;
    /**
     * Each BotSynonymsMap is handed this same map instance, so entries added here later are
     * visible to maps already built.
     */
    private final Map<String, JSONArray> _synonyms;
    private int __curr_mode;
    private BotSynonymsMap __curr_synonyms;

    // --------------------------------------------------------------------------------------------
    //  synonyms
    // --------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of BotSynonyms class
     *
     * @param bot Owner Bot engine
     */
    public BotSynonyms(Bot bot) {
        this(bot, PATH);
    }

    /**
     * Creates a new instance of BotSynonyms class
     *
     * @param bot  Owner Bot engine
     * @param path Local path from where to load synonyms
     */
    private BotSynonyms(Bot bot, String path) {
        _bot = bot;
        _path = PathUtils.combine(bot.root(), path);
        _encoding = bot.model().encoding();
        _synonyms = new HashMap<>();
        // -1 matches no mode constant, so the first request never reuses a map.
        __curr_mode = -1;
        // Loading happens once in the constructor; nothing in this class reloads the folder
        // afterwards.
        init();
    }

    /**
     * Gets the hash map of inner synonyms
     *
     * @return Returns {@link Map Map<String,JSONArray>}
     */
    public Map<String, JSONArray> synonyms() {
        // Returns the live map, so changes made through it affect every map built afterwards.
        return _synonyms;
    }

    public BotSynonymsMap getSynonyms() {
        return currSynonyms(MODE_SEQUENTIAL);
    }

    public BotSynonymsMap getSynonyms_loop() {
        return currSynonyms(MODE_LOOP);
    }

    public BotSynonymsMap getSynonyms_rnd() {
        return currSynonyms(MODE_RND);
    }

    public BotSynonymsMap getSynonyms_gender() {
        return currSynonyms(MODE_GENDER);
    }

    /**
     * An unknown mode is accepted and behaves like MODE_LOOP when indexes are picked.
     */
    public BotSynonymsMap getSynonyms(int mode) {
        return currSynonyms(mode);
    }

    public void clear() {
        // The next currSynonyms call then has to build a fresh map.
        __curr_synonyms = null;
    }

    boolean has(String key) {
        return _synonyms.containsKey(key);
    }

    JSONArray get(String key) {
        return _synonyms.get(key);
    }

    private void init() {
        // load all files
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(_path));
        // An empty or missing folder leaves the synonyms map empty.
        if (files.size() > 0) {
            for (File file : files) {
                load(file);
            }
        }
    }

    private void load(final File file) {
        try {
            final String text = FileUtils.readFileToString(file, _encoding);
            // Text that is not a JSON object is skipped without logging.
            if (StringUtils.isJSONObject(text)) {
                final JsonItem item = new JsonItem(text);
                final Set<String> keys = item.keys();
                for (String key : keys) {
                    final JSONArray value = item.getJSONArray(key);
                    if (null != value) {
                        // When two files share a key, the file loaded later replaces the earlier
                        // array, following the order listFiles returned.
                        _synonyms.put(key, value);
                    }
                }
            }
        } catch (Throwable t) {
            // The catch is per file, so one unreadable file is logged at debug level and the
            // remaining files still load.
            _bot.programLogger().debug("load", t.toString());
        }
    }

    private BotSynonymsSession session(String key) {
        return new BotSynonymsSession(_bot, key);
    }

    private BotSynonymsMap currSynonyms(int mode) {
        // __curr_mode is compared but not assigned here, so a mode differing from the stored value
        // discards the map held so far.
        if (__curr_mode != mode) {
            __curr_synonyms = null;
        }
        if (null == __curr_synonyms) {
            __curr_synonyms = new BotSynonymsMap(_bot, _synonyms, mode);
            _synonyms.forEach((key, value) -> {
                // The literal matches BotSynonymsMap.PLACEHOLDER, which is what makes getValue
                // treat each seeded key as unresolved.
                __curr_synonyms.put(key, "__ph__");
            });
        }
        return __curr_synonyms;
    }


    // --------------------------------------------------------------------------------------------
    //  end - synonyms
    // --------------------------------------------------------------------------------------------


}
