/*
 * Static helpers for the API handlers. They read request parameters, check an app token through
 * the TokenController singleton and report the result as a single callback, and write answers as
 * JSON, HTML or plain text. Errors are answered by kind: an AuthException gives 401, a message
 * listed in IConstants.HANDLED_ERRORS gives 400, and anything else gives 500 and is logged.
 * toJSONText and toJSON turn arbitrary values, recursively, into org.json values before they are
 * written.
 */
package com.sytevik.server.app.webserver.api;

import com.sytevik.server.app.IConstants;
import com.sytevik.server.app.webserver.controllers.TokenController;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.util.LoggingUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.model.MapDocument;
import org.taldaza.ext.netty.server.web.HttpServerContext;

/**
 * Static helpers of the API handlers: token check, parameters, and JSON/HTML/raw/error answers.
 * AbstractApi hands its calls on to these.
 */
public class ApiHelper {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String PARAM_APP_TOKEN = "app_token";

    /**
     * The message of the AuthException raised for a bad token; it becomes the "error" field of the
     * 401 answer.
     */
    private static final String ERR_INVALID_TOKEN = "err_invalid_token";
    private static final String ERR_MISSING_PARAMS = "err_missing_params";

    /**
     * The only statuses these helpers write besides the context's default for successful answers.
     */
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_UNAUTHORIZED = 401;
    private static final int STATUS_SERVER_ERROR = 500;

    /**
     * Only static members, so the class is never instantiated.
     */
    private ApiHelper() {
    }

    // -------------------------------------------------------------------------
    // p a r a m s
    // -------------------------------------------------------------------------

    public static String getParamToken(final HttpServerContext context) {
        return getParam(context, PARAM_APP_TOKEN);
    }

    public static String getParam(final HttpServerContext context, final String name) {
        return context.getParam(name);
    }

    /**
     * The default is used when the parameter is missing or blank.
     */
    public static String getParam(final HttpServerContext context, final String name, final String def_value) {
        // hasText makes a blank value such as "  " count as missing, so def_value is returned.
        final String value = getParam(context, name);
        return StringUtils.hasText(value) ? value : def_value;
    }

    // -------------------------------------------------------------------------
    // a u t h
    // -------------------------------------------------------------------------

    /**
     * Checks the token with TokenController. The callback is called once: (null, true) for a
     * valid token, (error, false) otherwise (an unknown token is an error too).
     */
    public static void auth(final String token, final Delegates.SingleResultCallback<Boolean> callback) {
        // One-element arrays, because the lambda can only capture effectively final variables. The
        // result is read right after TokenController.auth returns, so only an answer given during
        // that call counts; no answer counts as an invalid token.
        final Throwable[] error = new Throwable[1];
        final boolean[] valid = new boolean[1];
        // the answer is taken out first, so an error in the caller's callback can't call it twice
        TokenController.instance().auth(token, (err, result) -> {
            error[0] = err;
            // A null or false result means not valid.
            valid[0] = null != result && result;
        });
        // An error from TokenController is passed on as it is. No error and not valid becomes an
        // AuthException, which writeError answers with 401.
        if (null == error[0] && !valid[0]) {
            error[0] = new AuthException(ERR_INVALID_TOKEN);
        }
        // The flag is true exactly when no error is passed.
        callback.handle(error[0], null == error[0]);
    }

    // -------------------------------------------------------------------------
    // w r i t e
    // -------------------------------------------------------------------------

    /**
     * Writes the value as JSON: JSON text strings as they are, other strings quoted; models,
     * JsonItems and maps as objects; collections and arrays as arrays; null as null.
     */
    public static void writeJSON(final HttpServerContext context, final Object value) {
        context.writeJson(toJSONText(value));
    }

    public static void writeHTML(final HttpServerContext context, final String html) {
        context.writeHtml(html);
    }

    public static void writeRawValue(final HttpServerContext context, final String value) {
        context.writeText(value);
    }

    public static void writeError(final HttpServerContext context, final Throwable t) {
        writeError(context, t, null);
    }

    /**
     * Expected errors (IConstants.HANDLED_ERRORS) answer 400 and are not logged as failures; a
     * bad token answers 401; anything else is logged and answers 500.
     */
    public static void writeError(final HttpServerContext context, final Throwable t, final String method_name) {
        // message never returns null: a null Throwable gives "err_500", and a blank message gives
        // the class name.
        final String message = message(t);
        final int status;
        // Checked first, so a token failure is answered 401 even if its message were also listed
        // as handled.
        if (t instanceof AuthException) {
            status = STATUS_UNAUTHORIZED;
        } else if (isHandled(message)) {
            status = STATUS_BAD_REQUEST;
        } else {
            status = STATUS_SERVER_ERROR;
            // Only 500 answers are logged; expected errors are not.
            LoggingUtils.getLogger(ApiHelper.class).error(
                    "API ERROR" + (StringUtils.hasText(method_name) ? " in '" + method_name + "'" : "") + ": " + message, t);
        }
        final JSONObject response = new JSONObject();
        response.put("error", message);
        // "method" is added only when given, for example {"error":"err_x","method":"login"}.
        if (StringUtils.hasText(method_name)) {
            response.put("method", method_name);
        }
        context.writeJson(status, response.toString());
    }

    public static void writeError(final HttpServerContext context, final String message) {
        // A blank message becomes "err_500", which is answered 500 unless that text is listed as
        // handled.
        final String text = StringUtils.hasText(message) ? message : "err_500";
        context.writeJson(isHandled(text) ? STATUS_BAD_REQUEST : STATUS_SERVER_ERROR,
                new JSONObject().put("error", text).toString());
    }

    public static void writeErroMissingParams(final HttpServerContext context, final String... names) {
        final JSONObject response = new JSONObject();
        response.put("error", ERR_MISSING_PARAMS);
        // A null array, passed explicitly through the varargs, gives an empty "params" list.
        response.put("params", new JSONArray(null != names ? Arrays.asList(names) : Collections.emptyList()));
        context.writeJson(STATUS_BAD_REQUEST, response.toString());
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private static boolean isHandled(final String message) {
        // Exact, case-sensitive match against the listed messages.
        return Arrays.asList(IConstants.HANDLED_ERRORS).contains(message);
    }

    private static String message(final Throwable t) {
        if (null == t) {
            return "err_500";
        }
        // Without a message the class name is used, for example "java.lang.NullPointerException",
        // which is answered 500 unless listed.
        return StringUtils.hasText(t.getMessage()) ? t.getMessage() : t.getClass().getName();
    }

    private static String toJSONText(final Object value) {
        if (value instanceof String) {
            // The trimmed text is tested for JSON and returned trimmed. Other strings are quoted
            // from the untrimmed original: " {\"a\":1} " gives {"a":1}, while "hello" gives
            // "\"hello\"". The first-character check avoids a parse attempt for most plain
            // strings.
            final String text = ((String) value).trim();
            if ((text.startsWith("{") && StringUtils.isJSONObject(text))
                    || (text.startsWith("[") && StringUtils.isJSONArray(text))) {
                return text;
            }
            return JSONObject.quote((String) value);
        }
        final Object json = toJSON(value);
        // A null result is written as the literal null.
        return null == json ? "null" : JSONObject.valueToString(json);
    }

    private static Object toJSON(final Object value) {
        // JSONObject.NULL is turned into null, so nested nulls are handled in one place by
        // wrapNull.
        if (null == value || JSONObject.NULL.equals(value)) {
            return null;
        }
        // Values that are already JSON are passed through unchanged.
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof MapDocument) {
            return ((MapDocument) value).json();
        }
        if (value instanceof JsonItem) {
            return ((JsonItem) value).json();
        }
        if (value instanceof Map) {
            final JSONObject result = new JSONObject();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null". Null values are
                // wrapped as JSONObject.NULL because org.json's put with null removes the key
                // rather than keeping it.
                result.put(String.valueOf(entry.getKey()), wrapNull(toJSON(entry.getValue())));
            }
            return result;
        }
        if (value instanceof Collection) {
            final JSONArray result = new JSONArray();
            for (final Object item : (Collection<?>) value) {
                // JSONObject.NULL keeps null items in place, so array positions are preserved.
                result.put(wrapNull(toJSON(item)));
            }
            return result;
        }
        // Reflection covers arrays of primitives as well as object arrays.
        if (value.getClass().isArray()) {
            final JSONArray result = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.put(wrapNull(toJSON(Array.get(value, i))));
            }
            return result;
        }
        // Any other type is left to JSONObject.wrap.
        return JSONObject.wrap(value);
    }

    private static Object wrapNull(final Object value) {
        // org.json stores JSONObject.NULL rather than Java null as an explicit null.
        return null == value ? JSONObject.NULL : value;
    }

    // -------------------------------------------------------------------------
    // E M B E D D E D
    // -------------------------------------------------------------------------

    /**
     * The token is missing or not accepted.
     */
    private static class AuthException extends Exception {
        /**
         * The message is what writeError puts in the "error" field.
         */
        AuthException(final String message) {
            super(message);
        }
    }

}
