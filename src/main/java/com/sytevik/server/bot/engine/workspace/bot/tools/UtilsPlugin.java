/*
 * General helpers for bot scripts: an echo reply for an incoming message, statement evaluation
 * forwarded to the bot's "statement" plugin, email and numeric checks, parity tests, and
 * conversions to integer, double, boolean, text, localized phone numbers and Base64. The phone and
 * Base64 helpers go through toString first. toString renders script objects, JSON-like values,
 * maps and collections starting with a map as JSON text, and everything else through
 * StringUtils.toString. Methods that catch errors return a neutral value instead of throwing:
 * null, false, an empty string or the unconverted text.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.tools.statements.StatementPlugin;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.Collection;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PhoneUtils;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.converters.JsonConverter;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;
import org.taldaza.ext.script.utils.Converter;

public class UtilsPlugin extends AbstractPlugin {

    // region Fields

    public final static String NAME = "utils";

    // endregion

    // region Constructors

    public UtilsPlugin(final Bot bot) {
        super(bot);
    }

    // endregion

    // region IPlugin

    public JSONArray echo(final Object raw_request) {
        // The raw request is parsed from its string form into an incoming message, and the echo
        // reply is returned as a one-element array. Any failure, including a null raw_request,
        // returns null.
        try {
            JSONArray response = new JSONArray();
            BotInMessage message = new BotInMessage(raw_request.toString());
            BotOutMessage echo = BotOutMessage.echo(message);
            response.put(echo.json());
            return response;
        } catch (Throwable e) {
            return null;
        }
    }

    public Object eval(final Object statement_id) {
        // The statement plugin is looked up on every call, so eval and evalRnd depend on the bot's
        // current "statement" context object.
        return getStatementPlugin().eval(statement_id);
    }

    public JSONArray evalRnd(final Object values, final Object o_rnd_mode) {
        return getStatementPlugin().evalRnd(values, o_rnd_mode);
    }

    public boolean isEmail(final String value) {
        return RegExpUtils.isValidEmail(value);
    }

    public boolean isNumeric(final Object value) {
        // Null is rejected before toString is called. Any other object is tested by its string
        // form, so a number from a script and its text behave alike.
        return null != value && RegExpUtils.isNumeric(value.toString());
    }

    public boolean isOdd(final Object value) {
        try {
            // 2 is passed as the fallback, so if the conversion falls back, the value counts as
            // even. A fractional value such as 3.5 gives 3.5 % 2 = 1.5, which is non-zero, so it
            // counts as odd.
            return toDouble(value, 2d) % 2d != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isEven(final Object value) {
        try {
            // isOdd already catches its own errors, so this is true exactly when isOdd is false.
            // 3.5 is therefore not even, while an input that ends on isOdd's fallback or error
            // path counts as even.
            return !isOdd(value);
        } catch (Throwable e) {
            return false;
        }
    }

    // region Conversions

    public int toInteger(final Object value, int def_val) {
        return ConversionUtils.toInteger(value, def_val);

    }

    public double toDouble(final Object value, double def_val) {
        return ConversionUtils.toDouble(value, def_val);
    }

    public boolean toBoolean(final Object value) {
        return ConversionUtils.toBoolean(value);
    }

    public String toString(final Object value) {
        try {
            // Script objects are checked before the generic JSON test, so a script value is always
            // rendered through JavascriptConverter.
            if(value instanceof ScriptObjectMirror){
                return JavascriptConverter.toJSON((ScriptObjectMirror)value).toString();
            }else {
                if ((StringUtils.isJSON(value))) {
                    return JsonConverter.toJson(value).toString();
                } else if (value instanceof Map) {
                    return new JsonItem(value).toString();
                } else if (value instanceof Collection) {
                    // Only the first element is inspected. If it is a map or JSON-like, the whole
                    // collection is rendered as a JSON array; an empty collection, or one starting
                    // with a plain value, falls through to StringUtils.toString.
                    Collection c = (Collection) value;
                    if (!c.isEmpty()) {
                        Object item = c.iterator().next();
                        if (item instanceof Map || StringUtils.isJSON(item)) {
                            return Converter.toJsonArray(value).toString();
                        }
                    }
                }
                return StringUtils.toString(value);
            }
        }catch (Throwable e){
            // Any conversion error yields an empty string, which the phone and Base64 helpers then
            // use as their input.
            return "";
        }
    }

    public String toPhoneNumber(final Object value, final String locale) {
        try{
            String phone_number = toString(value);
            // If localizing throws, the method falls through and returns the plain string form of
            // the value.
            return PhoneUtils.localize(phone_number, locale);
        }catch (Throwable ignored){}
        return toString(value);
    }

    public String toBase64(final Object value) {
        try{
            String text = toString(value);
            // On failure the unencoded text from toString is returned.
            return Converter.toBase64(text);
        }catch (Throwable ignored){}
        return toString(value);
    }

    public String fromBase64(final Object value) {
        try{
            String text = toString(value);
            // On failure the text comes back undecoded, exactly as toString produced it.
            return Converter.fromBase64(text, true);
        }catch (Throwable ignored){}
        return toString(value);
    }

    // endregion

    // endregion

    // region Privates

    private StatementPlugin getStatementPlugin() {
        // The cast requires the "statement" context object to be a StatementPlugin; any other type
        // makes eval and evalRnd throw ClassCastException.
        return (StatementPlugin) super.bot().programContextObject("statement");
    }

    // endregion
}
