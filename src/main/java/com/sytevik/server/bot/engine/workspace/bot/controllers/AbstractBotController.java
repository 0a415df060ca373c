/*
 * Base class for per-bot controllers that holds one Bot and passes through its id, language,
 * model, session, localization and current inbound request. Subclasses reach bot state through
 * these accessors instead of holding the Bot themselves. The request accessors return null when
 * the bot has no current request. The user accessors turn any exception into false or an empty
 * ModelUser. The file helpers read a file with a given encoding and keep the result only if it
 * passes a shape check; on failure they log at debug level and return null, so callers test for
 * null instead of catching exceptions.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.install.model.ModelBot;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.StringUtils;

public abstract class AbstractBotController extends AbstractLogEmitter {

    /**
     * The bot that every accessor delegates to; set once at construction.
     */
    private final Bot _bot;

    // -----------------------------------------------------------------------------------------------------------------
    // INIT
    // -----------------------------------------------------------------------------------------------------------------

    public AbstractBotController(Bot bot) {
        _bot = bot;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PROTECTED
    // -----------------------------------------------------------------------------------------------------------------

    protected Bot bot() {
        return _bot;
    }

    protected String botId() {
        return _bot.id();
    }

    protected JSONArray localize(JSONArray value) {
        return _bot.localize(value);
    }

    protected JSONObject localize(JSONObject value) {
        return _bot.localize(value);
    }

    protected BotSession session() {
        return _bot.session();
    }

    protected String lang() {
        return _bot.lang();
    }

    protected ModelBot model() {
        return _bot.model();
    }

    /**
     * Any exception during the lookup counts as no user, including a NullPointerException when
     * userProfile() itself returns null.
     */
    protected boolean hasUser() {
        try {
            return null != _bot.userProfile().profile();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * An exception yields a fresh empty ModelUser so callers can read fields without a null check.
     * A profile that is simply null is returned as null.
     */
    protected ModelUser user() {
        try {
            return _bot.userProfile().profile();
        } catch (Throwable t) {
            return new ModelUser();
        }
    }

    /**
     * The recipient of the inbound request, which BotBroadcast.replyToSender passes on as the
     * bot's platform id; null when there is no current request.
     */
    protected String getRecipientId() {
        if (_bot.hasRequest()) {
            return _bot.request().recipientId();
        }
        return null;
    }

    /**
     * The user who sent the inbound request; null when there is no current request.
     */
    protected String getSenderId() {
        if (_bot.hasRequest()) {
            return _bot.request().senderId();
        }
        return null;
    }

    protected String getChannel() {
        if (_bot.hasRequest()) {
            return _bot.request().channel();
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // HELPERS
    // -----------------------------------------------------------------------------------------------------------------

    protected String loadJSONString(File file, String encoding) {
        // Returns the raw text, unparsed, when it looks like either a JSON object or a JSON array;
        // any other content gives null.
        try {
            String text = FileUtils.readFileToString(file, encoding);
            if (StringUtils.isJSONObject(text)) {
                return text;
            } else if (StringUtils.isJSONArray(text)) {
                return text;
            }
            return null;
        } catch (Throwable t) {
            // Read failures are only logged at debug level, so the caller sees the same null as
            // for non-JSON content.
            super.debug("loadJSON", t.toString());
            return null;
        }
    }

    /**
     * Accepts any text, unlike the JSON loaders. Empty or blank content yields null, the same
     * result as a read failure.
     */
    protected String readFileToString(File file, String encoding) {
        try {
            String text = FileUtils.readFileToString(file, encoding);
            if (StringUtils.hasText(text)) {
                return text;
            }
            return null;
        } catch (Throwable t) {
            super.debug("readFileToString", t.toString());
            return null;
        }
    }

    /**
     * The text is parsed only after it passes the object shape check. An array, other text or a
     * parse exception all give null.
     */
    protected JSONObject loadJSONObject(File file, String encoding) {
        try {
            String text = FileUtils.readFileToString(file, encoding);
            if (StringUtils.isJSONObject(text)) {
                return new JSONObject(text);
            }
            return null;
        } catch (Throwable t) {
            super.debug("loadJSONObject", t.toString());
            return null;
        }
    }

    /**
     * Mirrors loadJSONObject for arrays: object text, other text or a parse failure all give null.
     */
    protected JSONArray loadJSONArray(File file, String encoding) {
        try {
            String text = FileUtils.readFileToString(file, encoding);
            if (StringUtils.isJSONArray(text)) {
                return new JSONArray(text);
            }
            return null;
        } catch (Throwable t) {
            super.debug("loadJSONArray", t.toString());
            return null;
        }
    }


}
