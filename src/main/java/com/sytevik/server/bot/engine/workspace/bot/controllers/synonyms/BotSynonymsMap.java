/*
 * A JSONObject whose get and opt resolve values lazily. When a key still holds the placeholder, or
 * a missing or non-string value, and the key exists in the synonyms map, index picks one entry of
 * its array by mode and the last index kept in a per-key session field. The chosen i18n key is
 * translated for the bot language and stored in this map. Later reads then return that stored text
 * without advancing the index again. Keys that are not synonyms come back as "Not found: <key>"
 * instead of null.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taldaza.commons.util.RandomUtils;

public class BotSynonymsMap extends JSONObject {

    static final String PLACEHOLDER = "__ph__";

    private final Bot _bot;
    private final Map<String, JSONArray> _synonyms;
    private final int _mode;

    public BotSynonymsMap(Bot bot, Map<String, JSONArray> synonyms, int mode) {
        super();
        _bot = bot;
        _synonyms = synonyms;
        _mode = mode;
    }

    /**
     * Because of this override, get never throws for a missing key and returns the "Not found"
     * text instead.
     */
    @Override
    public Object get(String key) throws JSONException {
        return getValue(key);
    }

    @Override
    public Object opt(String key) {
        return getValue(key);
    }

    // --------------------------------------------------------------------------------------------
    //  private
    // --------------------------------------------------------------------------------------------

    private String getValue(String key) {
        // The containsKey check keeps setValue from reading a null array for keys that are not
        // synonyms.
        if (isPlaceholderOrEmpty(key) && _synonyms.containsKey(key)) {
            setValue(key);
        }
        final String result = (String) super.opt(key);
        // For example, reading "greet" when it is neither stored nor a synonym returns "Not found:
        // greet".
        return null != result ? result : "Not found: " + key;
    }

    private BotSynonymsSession session(String key) {
        return new BotSynonymsSession(_bot, key);
    }

    private boolean isPlaceholderOrEmpty(String key) {
        try {
            final String value = (String) super.opt(key);
            // A missing key makes value null, so equals throws and the catch reports it as empty;
            // a non-string value fails the cast the same way.
            return value.equals(PLACEHOLDER);
        } catch (Throwable e) {
            return true;
        }
    }

    private void setValue(String key) {
        // Locking on this map serialises the session read, increment and write done in index,
        // together with the put, for threads sharing this map.
        synchronized (this) {
            JSONArray data = _synonyms.get(key);
            final int next_index = index(key, data.length() - 1);
            String i18n_key = data.getString(next_index);
            // The stored value is the translated text, not the i18n key, so later reads skip
            // translation.
            super.put(key, _bot.i18n().get(i18n_key, _bot.lang()));
        }
    }

    private int index(String key, int max) {
        final BotSynonymsSession session = session(key);
        // The session keeps the last index used, and -1 when unset, so the first read starts at
        // index 0.
        int next_index = session.getInteger(-1) + 1;
        if (_mode == BotSynonyms.MODE_GENDER) {
            // calcola il next index in base al
            // sesso dell'utente
            final String gender = gender();
            // Example: a gender of "M" gives 0, and any other value gives 1; with a one-entry
            // array max is 0, so 1 is reset to 0.
            if ("m".equalsIgnoreCase(gender)) {
                // maschietto
                next_index = 0;
            } else {
                // femminuccia
                next_index = 1;
            }
            if (next_index > max) {
                next_index = 0;
            }
        } else if (_mode == BotSynonyms.MODE_RND) {
            // calcola il next index con sorteggio
            // a caso degli indici
            next_index = (int) RandomUtils.rnd(0.0, max, next_index);
        } else if (_mode == BotSynonyms.MODE_SEQUENTIAL) {
            // terminato l'elenco, lascia fermo sull'ultimo esponente
            if (next_index > max) {
                // Example: with three entries max is 2; after index 2 the next value 3 is clamped,
                // so the last entry repeats.
                next_index = max;
            }
        } else {
            // calcola il next index
            if (next_index > max) {
                // Example: with three entries, 3 wraps back to 0, giving 0, 1, 2, 0 and so on.
                next_index = 0;
            }
        }
        // 0, 1, 2 ... max
        // salva l'indice in memoria
        session.set(next_index);
        return next_index;
    }

    private String gender() {
        try {
            return _bot.userProfile().profile().gender();
        } catch (Throwable e) {
            // Used only when the profile lookup throws.
            return "m";
        }
    }

    // --------------------------------------------------------------------------------------------
    //  end - private
    // --------------------------------------------------------------------------------------------

}
