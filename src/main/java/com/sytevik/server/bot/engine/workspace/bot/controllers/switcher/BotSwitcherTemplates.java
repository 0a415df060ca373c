/*
 * Builds the JSON message arrays that the switcher sends during a hand-off to a human operator:
 * one that asks operators to take a caller's request, and one that tells the other party the
 * switch was accepted. Each public method picks a template, merges it with a map of string
 * parameters and returns the result. A template is looked up first among the bot's block templates
 * and otherwise loaded as a classpath resource. The merge itself is done by the shared
 * BotBlocksTemplate.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.switcher;

import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksTemplate;
import com.sytevik.server.bot.engine.workspace.bot.models.template.BotTemplateItem;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotSwitcherTemplates {

    private static final String TPL_CALLER_REQUEST = "tpl_switch_caller_request.json"; // context to response to the original caller
    private static final String TPL_RESPONDER_ACCEPTED = "tpl_switch_responder_accepted.json";
    private static final String PARAM_SWITCH_ID = "switch_id";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_USER_NAME = "user_name";
    private static final String PARAM_CHANNEL_NAME = "channel_name";
    private static final String PARAM_LANG = "lang";

    private final BotBlocksTemplate _templates;


    public BotSwitcherTemplates(final BotBlocksTemplate templates) {
        _templates = templates;
    }

    // ////////////////////////////////////////
    // PUBLIC
    // ////////////////////////////////////////

    public JSONArray getCallerRequest(final String switch_id,
                                      final String message,
                                      final String user_name,
                                      final String lang,
                                      final String channel_name) {
        // The caller-request template gets five parameters (switch id, message text, user name,
        // language and channel name) under the same keys BotSwitcher declares.
        final BotTemplateItem item = getItem(TPL_CALLER_REQUEST);
        return this.merge(item,
                MapBuilder.createSS()
                        .put(PARAM_SWITCH_ID, switch_id)
                        .put(PARAM_MESSAGE, message)
                        .put(PARAM_USER_NAME, user_name)
                        .put(PARAM_LANG, lang)
                        .put(PARAM_CHANNEL_NAME, channel_name)
                        .toMap());
    }

    public JSONArray getResponderAccepted(final String switch_id,
                                          final String user_name) {
        // The accepted template gets only the switch id and the user name, so it cannot refer to
        // the message, language or channel.
        final BotTemplateItem item = getItem(TPL_RESPONDER_ACCEPTED);
        return this.merge(item,
                MapBuilder.createSS()
                        .put(PARAM_SWITCH_ID, switch_id)
                        .put(PARAM_USER_NAME, user_name)
                        .toMap());
    }

    // ////////////////////////////////////////
    // PRIVATE
    // ////////////////////////////////////////

    private String name(final String filename) {
        // Only the bot-store lookup in getItem uses this derived name; the classpath fallback
        // still uses the full file name.
        return PathUtils.getFilename(filename, false);
    }

    /**
     * load template from default package
     */
    private JSONObject loadTemplateDefault(final String name) {
        final String text = ClassLoaderUtils.getResourceAsString(this.getClass().getClassLoader(), this.getClass(), name);
        // Resource text that does not parse as a JSON object yields null rather than an exception.
        if (StringUtils.isJSONObject(text)) {
            return new JSONObject(text);
        }
        return null;
    }

    /**
     * When the bot store has no such template, the item wraps whatever the default load returns,
     * which may be null.
     */
    private BotTemplateItem getItem(final String template_name) {
        final String name = this.name(template_name);
        if (_templates.has(name, false)) {
            return new BotTemplateItem(_templates.get(new BotUri(name), false));
        }
        // no esta definida en el storebot, tal vez exista default
        return new BotTemplateItem(this.loadTemplateDefault(template_name));
    }

    private JSONArray merge(final BotTemplateItem item,
                            final Map<String, String> map) {
        return _templates.merge(item.json(), toArray(map), "");
    }

    private JSONArray toArray(final Map<String, String> map) {
        JSONArray array = new JSONArray();
        // The whole parameter map becomes one object, e.g. getResponderAccepted merges with
        // [{"switch_id": id, "user_name": name}].
        array.put(new JSONObject(map));
        return array;
    }

}
