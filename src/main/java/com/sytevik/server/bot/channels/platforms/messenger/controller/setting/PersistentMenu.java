/*
 * Assembles a persistent menu as a JSON array of menu items, each carrying a locale, a
 * composer-input flag and call-to-action entries. Items are added in their JSON form, and the
 * nested classes supply fluent setters and lazily created arrays. Two factories build ready
 * bodies: one lists persistent_menu in a fields array, and the other holds a single default-locale
 * item with one web_url call to action.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.setting;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;

/**
 * Pesistent Menu
 */
public class PersistentMenu extends JsonItem {

    private final static String FLD_FIELDS = "fields";
    private final static String PERSISTENT_MENU = "persistent_menu";

    public PersistentMenu() {

    }

    // region properties

    public JSONArray persistentMenu() {
        // Creates and stores the array on first use, so addMenuItem and callers that append
        // directly work on the same stored array.
        if (!super.has(PERSISTENT_MENU)) {
            super.put(PERSISTENT_MENU, new JSONArray());
        }
        return super.getJSONArray(PERSISTENT_MENU);
    }

    // endregion

    // region utilities

    public PersistentMenu addMenuItem(MenuItem item) {
        // Null items are ignored. Each call appends item.json() to the end of the array, so menu
        // order follows call order.
        if (null != item) {
            this.persistentMenu().put(item.json());
        }
        return this;
    }

    // endregion

    // region static

    public static PersistentMenu initRemove() {
        // The result is {"fields":["persistent_menu"]} with no menu array, because
        // persistentMenu() is never called here.
        PersistentMenu response = new PersistentMenu();
        JSONArray fields = new JSONArray();
        fields.put(PERSISTENT_MENU);
        response.put(FLD_FIELDS, fields);
        return response;
    }

    public static PersistentMenu initDefault() {
        // Builds one menu item with locale default and composer input enabled, holding a single
        // web_url call to action with a full-height webview. The call to action's JSON is appended
        // straight to the item's array before the item is added to the menu.
        PersistentMenu response = new PersistentMenu();
        MenuItem item = new MenuItem();
        item.composerInputDisabled(false);
        MenuItemCallToAction cta = new MenuItemCallToAction();
        cta.type("web_url");
        cta.url("http://www.botmaker.example");
        cta.title("Powered by BotMaker");
        cta.webViewHeightRatio("full");
        item.callToActions().put(cta.json());
        response.addMenuItem(item);
        return response;
    }

    /**
     * A single menu entry. Both constructors run init, so locale and composer_input_disabled are
     * present even when the wrapped JSON lacks them.
     */
    public static class MenuItem extends JsonItem {

        private final static String FLD_LOCALE = "locale";
        private final static String FLD_COMPOSER_INPUT_DISBLED = "composer_input_disabled";
        private final static String FLD_CALL_TO_ACTIONS = "call_to_actions";

        private final static String LOCALE_DEFAULT = "default";

        public MenuItem() {
            super();
            init();
        }

        public MenuItem(Object item) {
            super(item);
            init();
        }

        // region properties

        public JSONArray callToActions() {
            // Lazily created, like the outer menu array, so call-to-action JSON can be appended
            // straight to it.
            if (!super.has(FLD_CALL_TO_ACTIONS)) {
                super.put(FLD_CALL_TO_ACTIONS, new JSONArray());
            }
            return super.getJSONArray(FLD_CALL_TO_ACTIONS);
        }

        public String locale() {
            return super.getString(FLD_LOCALE);
        }

        public MenuItem locale(String value) {
            super.put(FLD_LOCALE, value);
            return this;
        }

        /**
         * Reads the flag that init sets to false when it is absent, so it is readable on a fresh
         * item.
         */
        public boolean composerInputDisabled() {
            return super.getBoolean(FLD_COMPOSER_INPUT_DISBLED);
        }

        public MenuItem composerInputDisabled(boolean value) {
            super.put(FLD_COMPOSER_INPUT_DISBLED, value);
            return this;
        }

        // endregion

        private void init() {
            // to force creation of fields
            if (!super.has(FLD_LOCALE)) {
                super.put(FLD_LOCALE, LOCALE_DEFAULT);
            }
            if (!super.has(FLD_COMPOSER_INPUT_DISBLED)) {
                super.put(FLD_COMPOSER_INPUT_DISBLED, false);
            }
        }

    }


    /**
     * One call to action holding a title, type, payload, url and webview height ratio, each
     * written by a fluent setter that returns this. It also offers its own lazily created
     * call_to_actions array for nesting.
     */
    public static class MenuItemCallToAction extends JsonItem {

        private final static String FLD_CALL_TO_ACTIONS = "call_to_actions";
        private final static String FLD_TITLE = "title";
        private final static String FLD_TYPE = "type";
        private final static String FLD_PAYLOAD = "payload";
        private final static String FLD_URL = "url";
        private final static String FLD_WEBVIEW_HEIGHT_RATIO = "webview_height_ratio";

        // region properties

        public JSONArray callToActions() {
            if (!super.has(FLD_CALL_TO_ACTIONS)) {
                super.put(FLD_CALL_TO_ACTIONS, new JSONArray());
            }
            return super.getJSONArray(FLD_CALL_TO_ACTIONS);
        }

        public String title() {
            return super.getString(FLD_TITLE);
        }

        public MenuItemCallToAction title(String value) {
            super.put(FLD_TITLE, value);
            return this;
        }

        public String type() {
            return super.getString(FLD_TYPE);
        }

        public MenuItemCallToAction type(String value) {
            super.put(FLD_TYPE, value);
            return this;
        }

        public String payload() {
            return super.getString(FLD_PAYLOAD);
        }

        public MenuItemCallToAction payload(String value) {
            super.put(FLD_PAYLOAD, value);
            return this;
        }

        public String url() {
            return super.getString(FLD_URL);
        }

        public MenuItemCallToAction url(String value) {
            super.put(FLD_URL, value);
            return this;
        }

        public String webViewHeightRatio() {
            return super.getString(FLD_WEBVIEW_HEIGHT_RATIO);
        }

        public MenuItemCallToAction webViewHeightRatio(String value) {
            super.put(FLD_WEBVIEW_HEIGHT_RATIO, value);
            return this;
        }

        // endregion

    }

    // endregion


}
