/*
 * Exposes the bot's translation and language features to bot scripts. The current language comes
 * from the profile plugin in the program context when one is registered, and from the bot
 * otherwise. Lookups, localization and the dictionary all use that language unless one is passed
 * in. `setLang` writes to both the profile and the bot so that later lookups agree.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.i18n;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotProgram;
import com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms.BotSynonymsMap;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.ProfilePlugin;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class I18nPlugin
        extends AbstractPlugin {

    public static final String NAME = "i18n";


    // CONSTRUCTOR
    public I18nPlugin(final Bot bot) {
        super(bot);
    }

    // methods


    // lang
    public void setLang(final String lang) {
        // Writes the language to the profile plugin when one is registered and always to the bot
        // too, so `getLang` returns the new value whichever source it reads.
        final ProfilePlugin profile = this.getProfilePlugin();
        if (null != profile) {
            profile.setLang(lang);
        }
        super.bot().lang(lang);
    }

    public String getLang() {
        // The profile's language takes precedence; the bot's own language is used only when no
        // profile plugin is found in the program context.
        final ProfilePlugin profile = this.getProfilePlugin();
        if (null != profile) {
            return profile.getLang();
        }
        return super.bot().lang();
    }

    public boolean lang(String lang) {
        // Compares ignoring case, so a current "en" with `lang("EN")` returns false and stores
        // nothing, while `lang("it")` stores "it" and returns true; a null argument throws here.
        boolean result = !lang.equalsIgnoreCase(this.getLang());
        if (result) {
            this.setLang(lang);
        }
        return result;
    }

    // i18n
    public String get(Object key) {
        // The language comes from `getLang`, so a profile language overrides the bot's; the bot
        // context is passed to the lookup as well.
        return super.bot().i18n().get(key, this.getLang(), super.bot().context());
    }

    public String get(Object key, Object lang) {
        return super.bot().i18n().get(key, lang, super.bot().context());
    }

    public Object localize(Object data) {
        // Script objects are converted to JSON and localized through the JSON branches, and a
        // non-null result goes through `localize` once more. Any other value, including null, is
        // returned as it is.
        if (data instanceof JSONArray) {
            return super.bot().localize((JSONArray) data);
        } else if (data instanceof JSONObject) {
            return super.bot().localize((JSONObject) data);
        } else if (data instanceof ScriptObjectMirror) {
            Object converted = this.localize(JavascriptConverter.toJSON((ScriptObjectMirror) data));
            if (null != converted) {
                return this.localize(converted);
            }
        }
        return data;
    }

    // synonyms
    public BotSynonymsMap getSynonyms() {
        return super.bot().i18nSynonyms().getSynonyms();
    }

    public BotSynonymsMap getSynonyms_loop() {
        return super.bot().i18nSynonyms().getSynonyms_loop();
    }

    public BotSynonymsMap getSynonyms_rnd() {
        return super.bot().i18nSynonyms().getSynonyms_rnd();
    }

    public BotSynonymsMap getSynonyms_gender() {
        return super.bot().i18nSynonyms().getSynonyms_gender();
    }

    // dictionary
    public Map<String, String> getDictionary() {
        // Copies the dictionary for the current language into a new map, turning each key and
        // value into a string with `toString`.
        Properties dic = super.bot().i18n().getDictionary(this.getLang());
        Map<String, String> response = new HashMap<>();
        dic.forEach((okey, ovalue) -> {
            response.put(okey.toString(), ovalue.toString());
        });
        return response;
    }

    // internal
    private ProfilePlugin getProfilePlugin() {
        // Looks up the script-prefixed "profile" object in the program context and casts it to
        // `ProfilePlugin`; a null result makes the callers fall back to the bot.
        return (ProfilePlugin) super.bot().programContextObject(BotProgram.ensureScriptPrefix("profile"));
    }

}
