/*
 * A session filter made of two groups, "and" and "or", each a JSON object of field-to-value pairs.
 * match accepts an item only if every "and" pair equals the item's field, and, when the "or" group
 * is not empty, at least one "or" pair equals it. toTextAND and toTextOR render one group as
 * translated text such as color='red'.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotDataSessionFilter extends JsonItem {

    private static final String AND = "and";
    private static final String OR = "or";

    // private
    // ------------------------------------------------------------------------

    private Bot _bot;

    // constructor
    // ------------------------------------------------------------------------

    public BotDataSessionFilter(Bot bot, Object item) {
        super(item);
        _bot = bot;
        // Both groups are created at construction so reads always find them.
        init();
    }

    // public
    // ------------------------------------------------------------------------

    public String toTextAND() {
        return toText(AND);
    }

    public String toTextOR() {
        return toText(OR);
    }

    public boolean isAnd(String name) {
        return AND.equals(name);
    }

    public boolean isOr(String name) {
        return OR.equals(name);
    }

    public JsonItem and() {
        if (!super.has(AND)) {
            super.put(AND, new JSONObject());
        }
        return new JsonItem(super.getJSONObject(AND));
    }

    public JsonItem or() {
        if (!super.has(OR)) {
            super.put(OR, new JSONObject());
        }
        return new JsonItem(super.getJSONObject(OR));
    }

    public BotDataSessionFilter and(String name, Object value) {
        and().put(name, value);
        return this;
    }

    public BotDataSessionFilter or(String name, Object value) {
        or().put(name, value);
        return this;
    }

    public boolean match(JSONObject item) {
        // and list match
        if (and().lenght() > 0) {
            // The fields are compared with equals against item.opt. A field missing from the item
            // gives null and fails the test, and types must match, so Integer 1 does not equal the
            // string "1".
            Set<String> keys = and().keys();
            for (String key : keys) {
                Object value = and().get(key);
                if (!value.equals(item.opt(key))) {
                    return false;
                }
            }
        }
        // or list match
        if (or().lenght() > 0) {
            Set<String> keys = or().keys();
            for (String key : keys) {
                Object value = or().get(key);
                if (value.equals(item.opt(key))) {
                    return true;
                }
            }
            // A non-empty "or" group with no matching pair rejects the item, while two empty
            // groups accept every item.
            return false;
        }
        return true;
    }

    // private
    // ------------------------------------------------------------------------

    private void init() {
        if (!super.has(AND)) {
            super.put(AND, new JSONObject());
        }
        if (!super.has(OR)) {
            super.put(OR, new JSONObject());
        }
    }

    private String i18n(String key) {
        String response = _bot.i18n().get(key, _bot.lang());
        // When the bot has no translation text for a key, the key itself is shown.
        return StringUtils.hasText(response) ? response : key;
    }

    private String toText(String name) {
        StringBuilder sb = new StringBuilder();
        // Any name other than "and" selects the "or" group.
        JsonItem filter = isAnd(name) ? and() : or();
        if (!filter.isEmpty()) {
            Set<String> keys = filter.keys();
            int i = 0;
            for (String key : keys) {
                if (i > 0) {
                    sb.append(", ");
                }
                String value = filter.getString(key);
                // For the "and" group {"color":"red","size":"M"}, this gives color='red', size='M'
                // with both sides translated, in the order keys() yields them.
                sb.append(i18n(key)).append("='").append(i18n(value)).append("'");
                i++;
            }
        }
        return sb.toString();
    }

}
