/*
 * Turns each form step into a JSON array reply by loading a named JSON template from the classpath
 * beside this class, merging the template data into its text and unescaping the parsed array. The
 * public methods differ only in which template file they pick for the step: opening message with
 * or without buttons and titles, next question, confirmation, closing or error.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import com.sytevik.server.bot.engine.utils.TemplateUtils;

import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.StringUtils;

public class BotFormResponse {

    private static final String TPL_FIRST = "tpl_first.json";
    private static final String TPL_FIRST_NOBUTTONS = "tpl_first_nobuttons.json";
    private static final String TPL_FIRST_NOBUTTONS_NOTITLES = "tpl_first_nobuttons_notitles.json";
    private static final String TPL_NEXT = "tpl_next.json";
    private static final String TPL_LAST = "tpl_last.json";
    private static final String TPL_ERROR = "tpl_error.json";
    private static final String TPL_CONFIRM = "tpl_confirm.json";

    public JSONArray first(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_FIRST, tpl_data);
    }

    public JSONArray firstNoButtons(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_FIRST_NOBUTTONS, tpl_data);
    }

    public JSONArray firstNoButtonsNoTitles(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_FIRST_NOBUTTONS_NOTITLES, tpl_data);
    }

    public JSONArray next(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_NEXT, tpl_data);
    }

    public JSONArray last(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_LAST, tpl_data);
    }

    public JSONArray error(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_ERROR, tpl_data);
    }

    public JSONArray confirm(final Map<String, String> tpl_data) {
        return this.loadResponseTemplate(BotFormResponse.TPL_CONFIRM, tpl_data);
    }

    private JSONArray loadResponseTemplate(final String template_name, final Map<String, String> tpl_data) {
        // The resource is resolved relative to this class, so the template files sit in the same
        // package directory.
        String json = ClassLoaderUtils.getResourceAsString(null, this.getClass(), template_name);
        // When the loaded text fails the JSON array check, null is returned and BotForm passes it
        // on as the reply.
        if (StringUtils.isJSONArray(json)) {
            // Data is merged into the raw text before parsing, so the merged text must still parse
            // as a JSON array; the form_data report is escaped in BotForm before it reaches here.
            json = TemplateUtils.mergeWithDataset(json, tpl_data);
            JSONArray array = new JSONArray(json);
            return TemplateUtils.unescape(array);
        }
        return null;
    }
}
