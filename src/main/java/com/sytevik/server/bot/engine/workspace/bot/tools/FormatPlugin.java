/*
 * Formatting helper for bot scripts. It fills placeholders delimited by {{ and }} in a pattern
 * from a model, and formats decimals and integers for the bot's locale. The public template method
 * first turns the model into a Map through toMap. It then passes that map, with the double-brace
 * delimiters, to FormatUtils.formatTemplate through the private overload.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONObject;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class FormatPlugin extends AbstractPlugin {

    // region Fields

    public final static String NAME = "format";

    private static final String PREFIX = "{{";

    private static final String SUFFIX = "}}";

    // endregion

    // region Constructors

    public FormatPlugin(final Bot bot) {
        super(bot);
    }

    // endregion

    // region IPlugin

    public String template(final String pattern, final Object model) {
        // toMap returns a Map, so this call resolves to the private Map overload and not back to
        // this Object method.
        return template(pattern, toMap(model));
    }

    public String decimal(final Object value, final int decimalPlace) {
        final Locale locale = super.bot().locale();
        // decimalPlace goes to the conversion, not to the formatter, and 0d is passed as the
        // fallback when the value cannot be converted.
        double dvalue = ConversionUtils.toDouble(value, decimalPlace, 0d);
        return FormatUtils.formatDouble(dvalue, locale);
    }

    public String integer(final Object value) {
        final Locale locale = super.bot().locale();
        // 0 is the fallback passed for a value that cannot be converted to an integer.
        int ivalue = ConversionUtils.toInteger(value, 0);
        return FormatUtils.formatInteger(ivalue, locale);
    }

    private Map<String, Object> toMap(final Object model) {
        // The cast is unchecked, so a map with non-string keys passes through unchanged.
        if (model instanceof Map) {
            return (Map<String, Object>) model;
        } else if (model instanceof ScriptObjectMirror) {
            ScriptObjectMirror data = (ScriptObjectMirror) model;
            return JsonWrapper.toMap(JavascriptConverter.forceJSONObject(data));
        } else if (model instanceof String && StringUtils.isJSONObject(model)) {
            return JsonWrapper.toMap(new JSONObject((String) model));
        }
        // Any other model, including null or a string that is not a JSON object, gives an empty
        // map, so the template is formatted with no values.
        return new HashMap<>();
    }

    private String template(final String pattern, final Map<String, Object> model) {
        return FormatUtils.formatTemplate(pattern, PREFIX, SUFFIX, model);
    }

    // endregion
}
