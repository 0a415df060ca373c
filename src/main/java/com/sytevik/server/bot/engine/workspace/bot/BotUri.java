/*
 * Splits a text at its first '?' into a root and an ordered parameter map, and falls back to
 * simple text whenever the part after '?' is not a list of key=value pairs. parse runs once from
 * the constructor; parseQuery checks the pairs and decode unescapes keys and values, while
 * toString and encode write them back. The map stays mutable through params(), so toString
 * reflects later changes, but text() always returns the original.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * A text sent to the bot, read as "root?key=value&key=value".
 * The root names a block, form, data block or script (or is the plain text typed by the user),
 * and the parameters carry values and actions (see BotUriAction), e.g.
 * "products?action=filter&target=products&category=shoes".
 * A text without a well-formed query ("what time is it?", "hello") is simple text: its root is
 * the whole trimmed text and it has no parameters.
 * Keys keep their case. toString() rebuilds the uri from root and current parameters, escaping
 * '%', '&' and '=' in keys and values, so that new BotUri(uri.toString()) gives the same uri.
 */
public class BotUri {

    // -------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------

    private static final char QUERY = '?';
    private static final String SEP_PARAMS = "&";
    private static final char SEP_VALUE = '=';

    // -------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------

    private final String _text;
    /**
     * The LinkedHashMap keeps parameters in the order they were written, and toString reproduces
     * that order.
     */
    private final Map<String, Object> _params;
    private String _root;

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotUri(final String text) {
        // A null text is read as "", which gives an empty root and no parameters.
        _text = null != text ? text : "";
        _params = new LinkedHashMap<>();
        _root = "";
        this.parse(_text);
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    @Override
    public String toString() {
        // With no parameters only the root is returned, so the simple text "  hi  " comes back
        // trimmed as "hi".
        if (_params.isEmpty()) {
            return _root;
        }
        final StringBuilder sb = new StringBuilder(_root);
        sb.append(QUERY);
        boolean first = true;
        for (final Map.Entry<String, Object> entry : _params.entrySet()) {
            if (!first) {
                sb.append(SEP_PARAMS);
            }
            first = false;
            // A null value is written as an empty value, "key=", which parses back as "".
            sb.append(encode(entry.getKey()))
                    .append(SEP_VALUE)
                    .append(encode(null != entry.getValue() ? entry.getValue().toString() : ""));
        }
        return sb.toString();
    }

    /**
     * the text as given
     */
    public String text() {
        return _text;
    }

    /**
     * the part before the query (the whole trimmed text for simple text)
     */
    public String root() {
        return _root;
    }

    /**
     * true when the text carries no parameters
     */
    public boolean isSimpleText() {
        return _params.isEmpty();
    }

    /**
     * the live parameter map: changes are seen by toString()
     */
    public Map<String, Object> params() {
        return _params;
    }

    public boolean hasAction() {
        return BotUriAction.isValid(_params);
    }

    /**
     * the action carried by the parameters ("action", "mode", "target" and the other values)
     */
    public BotUriAction action() {
        return new BotUriAction(_params);
    }

    /**
     * value of a parameter, "" when missing; the key is matched as given (case kept)
     */
    public String getString(final String key) {
        final Object value = _params.get(key);
        // StringUtils.toString is reached only for present values; a missing key or a null value
        // gives "".
        return null != value ? StringUtils.toString(value) : "";
    }

    public boolean getBoolean(final String key) {
        final Object value = _params.get(key);
        // A missing key or a null value is false without calling ConversionUtils.
        return null != value && ConversionUtils.toBoolean(value);
    }

    /**
     * true when the root may name a function of the bot script: one word made of letters,
     * digits, '_' and '$', not starting with a digit
     */
    public boolean isCustomScript() {
        // Character.isLetterOrDigit accepts any Unicode letter, so "réserver" passes, "2go" fails
        // at this first check and "open menu" fails on the space.
        if (_root.isEmpty() || Character.isDigit(_root.charAt(0))) {
            return false;
        }
        for (int i = 0; i < _root.length(); i++) {
            final char c = _root.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------

    private void parse(final String text) {
        final String trimmed = text.trim();
        // Only the first '?' splits the text, so in "search?q=why?" the value is "why?".
        final int index = trimmed.indexOf(QUERY);
        if (index > -1) {
            final Map<String, Object> params = parseQuery(trimmed.substring(index + 1));
            // "what time is it?" has an empty query and "hello?x" has a pair without '='; both
            // give null, so the whole trimmed text becomes the root.
            if (null != params) {
                // The root is trimmed again, so "book_table ?people=4" gives the root
                // "book_table".
                _root = trimmed.substring(0, index).trim();
                _params.putAll(params);
                return;
            }
        }
        // simple text
        _root = trimmed;
    }

    /**
     * null when the query is not a list of key=value pairs
     */
    private static Map<String, Object> parseQuery(final String query) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (final String pair : query.split(SEP_PARAMS)) {
            // Empty pairs from "&&" or a trailing '&' are skipped, so "a?x=1&&y=2" gives x and y.
            if (pair.isEmpty()) {
                continue;
            }
            final int index = pair.indexOf(SEP_VALUE);
            // A pair without '=', or one that starts with it such as "=4", rejects the whole
            // query.
            if (index < 1) {
                return null;
            }
            // Only the key is trimmed; the value keeps its spaces. A repeated key keeps the
            // position of its first occurrence with the last value.
            final String key = decode(pair.substring(0, index).trim());
            if (key.isEmpty() || key.indexOf(' ') > -1) {
                return null;
            }
            // The value is everything after the first '=', so "f=a=b" gives f = "a=b".
            result.put(key, decode(pair.substring(index + 1)));
        }
        // A query made only of empty pairs, such as "a?&", is treated as simple text.
        return result.isEmpty() ? null : result;
    }

    private static String encode(final String value) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '%' || c == '&' || c == '=') {
                // Each of the three reserved characters is written as '%' plus its two-digit hex
                // code, which decode turns back into the same character, so keys and values
                // survive a round trip.
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * decodes %XX sequences (UTF-8); anything else, '+' included, is kept as written
     */
    private static String decode(final String value) {
        // Without a '%' there is nothing to decode, so the value is returned as it is.
        if (value.indexOf('%') < 0) {
            return value;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Working on UTF-8 bytes lets a sequence such as "%C3%A9" rebuild one multi-byte
        // character; the bytes of every other character are copied unchanged.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            final byte b = bytes[i];
            // A '%' that is not followed by two hex digits is copied literally, so "50%" stays
            // "50%".
            if (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(b);
            }
        }
        // Decoded bytes that are not valid UTF-8 become replacement characters instead of raising
        // an error.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(final byte b) {
        return Character.digit(b, 16) > -1;
    }

    // -------------------------------------------------------------------
    // s t a t i c
    // -------------------------------------------------------------------

    public static BotUri create(final String text) {
        return new BotUri(text);
    }

}
