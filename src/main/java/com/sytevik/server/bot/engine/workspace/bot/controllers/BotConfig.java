/*
 * Loads the bot's config/config.json, found under the bot root, into this JSON item at
 * construction, and exposes typed views of its welcome, menu, subscriptions, mail and knowledge
 * base sections. A default welcome is set before the file is read, so the file's own welcome
 * replaces it when present. The welcome and menu getters insert defaults when their key is
 * missing; the other getters wrap whatever getJSONObject returns. Setters change only the
 * in-memory object and return this for chaining; the code here never writes back to the file.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.models.config.knowledge.BotConfigKnowledgeBase;
import com.sytevik.server.bot.engine.workspace.bot.models.config.mail.BotConfigMail;
import com.sytevik.server.persistence.commons.PlatformAttrValue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;

public class BotConfig extends JsonItem {

    // -----------------------------------------------------------------------------------------------------------------
    // STATIC
    // -----------------------------------------------------------------------------------------------------------------

    private static final String PATH = "config/config.json";

    /**
     * Top-level keys of config.json; each getter and setter pair below reads or writes one of
     * them.
     */
    private static final String FLD_WELCOME = "welcome";
    private static final String FLD_MENU = "menu";
    private static final String FLD_SUBSCRIPTIONS = "subscriptions";
    private static final String FLD_MAIL = "mail";
    private static final String FLD_KNOWLEDGE_BASE = "knowledge_base";

    // -----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------

    private final Bot _bot;
    /**
     * Absolute path of the config file, combined from the bot root and PATH.
     */
    private final String _path;
    private final String _encoding;

    // -----------------------------------------------------------------------------------------------------------------
    // INIT
    // -----------------------------------------------------------------------------------------------------------------

    public BotConfig(Bot bot) {
        _bot = bot;
        _path = PathUtils.combine(bot.root(), PATH);
        // The encoding must be known before init reads the file. The default welcome is placed
        // before init so values merged from the file replace it.
        _encoding = bot.model().encoding();
        // defaults
        welcome(new PlatformAttrValue().setDefaultValue(""));
        // read values
        init();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------------------------------------------------

    public String encoding() {
        return _encoding;
    }

    public PlatformAttrValue<Object> welcome() {
        // Inserts an empty-string default when the key is missing, so the wrapper is always built
        // from an existing object.
        if (!super.has(FLD_WELCOME)) {
            welcome(new PlatformAttrValue().setDefaultValue(""));
        }
        return new PlatformAttrValue<>(super.getJSONObject(FLD_WELCOME));
    }

    public BotConfig welcome(PlatformAttrValue<Object> value) {
        // Stores the wrapper's JSON form under the welcome key.
        return welcome(value.json());
    }

    public BotConfig welcome(JSONObject value) {
        super.put(FLD_WELCOME, value);
        return this;
    }

    public PlatformAttrValue<JSONArray> menu() {
        // A missing menu is filled with a default holding an empty JSON array before it is
        // wrapped.
        if (!super.has(FLD_MENU)) {
            menu(new PlatformAttrValue().setDefaultValue(new JSONArray()));
        }
        return new PlatformAttrValue<>(super.getJSONObject(FLD_MENU));
    }

    public BotConfig menu(PlatformAttrValue<JSONArray> value) {
        return menu(value.json());
    }

    public BotConfig menu(JSONObject value) {
        super.put(FLD_MENU, value);
        return this;
    }

    public BotConfig subscriptions(JSONObject value) {
        super.put(FLD_SUBSCRIPTIONS, value);
        return this;
    }

    public JSONObject subscriptions() {
        // Unlike welcome and menu, no default is inserted here.
        return super.getJSONObject(FLD_SUBSCRIPTIONS);
    }

    public BotConfig mail(JSONObject value) {
        super.put(FLD_MAIL, value);
        return this;
    }

    public BotConfigMail mail() {
        // Builds a new BotConfigMail around the mail section on each call.
        return new BotConfigMail(super.getJSONObject(FLD_MAIL));
    }

    public BotConfig knowledgeBase(JSONObject value) {
        super.put(FLD_KNOWLEDGE_BASE, value);
        return this;
    }

    public BotConfigKnowledgeBase knowledgeBase() {
        return new BotConfigKnowledgeBase(super.getJSONObject(FLD_KNOWLEDGE_BASE));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------------------------------------------------

    private void init() {
        // Reads the whole file, parses it, and merges its keys over the defaults. Any read or
        // parse failure is logged, and the config keeps only the defaults.
        try {
            File file = new File(_path);
            String json = FileUtils.readFileToString(file, _encoding);
            super.putAll(new JSONObject(json));
        } catch (Throwable t) {
            super.error("init", t);
        }
    }

}
