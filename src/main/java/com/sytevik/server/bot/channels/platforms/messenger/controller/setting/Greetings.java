/*
 * Keeps a greeting array of locale-tagged greeting items in a JSON item, and both constructors
 * seed an entry with the default locale. Lookups scan the array, converting acceptable elements
 * into GreetingItem views, and append a new item when a requested locale is absent. A static
 * helper builds a body that lists greeting in a fields array.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.setting;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * greetings array
 */
public class Greetings extends JsonItem {

    private final static int LIMIT_TEXT = 160;
    private final static String FLD_FIELDS = "fields";
    private final static String FLD_GREETING = "greeting";

    public Greetings() {
        this.init();
    }

    /**
     * Greeting data already in item is kept; init only appends a default entry when no item has
     * that locale.
     */
    public Greetings(Object item) {
        super(item);
        this.init();
    }

    // region properties

    public GreetingItem[] greetings() {
        // Elements rejected by the isJSON check are skipped, so the result may be shorter than the
        // stored array.
        JSONArray greetings = greeting();
        List<GreetingItem> response = new LinkedList<>();
        CollectionUtils.forEach(greetings, (item) -> {
            if (StringUtils.isJSON(item)) {
                response.add(new GreetingItem(item));
            }
        });
        return response.toArray(new GreetingItem[response.size()]);
    }

    /**
     * Matches the locale ignoring case and does not stop at the first hit, so with duplicates the
     * last match wins. When nothing matches, for example asking for "fr_FR" on an array holding
     * only "default", a new item with locale "default" is appended to the stored array and
     * returned.
     */
    public GreetingItem greeting(String locale) {
        GreetingItem[] greetings = this.greetings();
        GreetingItem response_item = null;
        for (GreetingItem item : greetings) {
            if (item.locale().equalsIgnoreCase(locale)) {
                response_item = item;
            }
        }
        if (null == response_item) {
            response_item = new GreetingItem();
            greeting().put(response_item);
        }
        return response_item;
    }

    /**
     * A null or empty array leaves the current greetings untouched. Otherwise the stored array is
     * replaced and only object elements are copied, so the default entry added at construction can
     * be dropped.
     */
    public Greetings greetings(JSONArray array) {
        if (null != array && array.length() > 0) {
            super.put(FLD_GREETING, new JSONArray());
            CollectionUtils.forEach(array, (item) -> {
                if (item instanceof JSONObject) {
                    greeting().put(item);
                }
            });
        }
        return this;
    }

    // endregion


    // region utilities

    private void init() {
        // forcing creation
        this.greeting("default");
    }

    private JSONArray greeting() {
        if (!super.has(FLD_GREETING)) {
            super.put(FLD_GREETING, new JSONArray());
        }
        return super.getJSONArray(FLD_GREETING);
    }

    public static JsonItem initRemove() {
        JsonItem item = new JsonItem();
        item.put(FLD_FIELDS, new JSONArray());
        item.getJSONArray(FLD_FIELDS).put(FLD_GREETING);
        return item;
    }

    // endregion


    // region static

    public static class GreetingItem extends JsonItem {

        private final static String FLD_LOCALE = "locale";
        private final static String FLD_TEXT = "text";

        private final static String LOCALE_DEFAULT = "default";

        public GreetingItem() {
            init();
        }

        public GreetingItem(Object item) {
            super(item);
            init();
        }

        // region properties

        public String locale() {
            return super.getString(FLD_LOCALE);
        }

        public GreetingItem locale(String value) {
            super.put(FLD_LOCALE, value);
            return this;
        }

        public String text() {
            return super.getString(FLD_TEXT);
        }

        public GreetingItem text(String value) {
            super.put(FLD_TEXT, value);
            return this;
        }

        // endregion

        // region utilities

        private void init() {
            // The locale is filled only when absent, so an item wrapped from existing JSON keeps
            // its own locale.
            if (!super.has(FLD_LOCALE)) {
                super.put(FLD_LOCALE, LOCALE_DEFAULT);
            }
        }

        // endregion

    }

    // endregion


}
