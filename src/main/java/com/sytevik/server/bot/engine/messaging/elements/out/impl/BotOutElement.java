/*
 * Wraps a JSON object for one entry of a compound outgoing message, holding a title, text, media,
 * link settings and its own list of buttons, all read and written through chained accessors on
 * named fields. BotOutMessageBody keeps these entries in its elements array and reads them back
 * through this class to choose between card, quick_buttons and buttons types. Buttons are held as
 * a JSON array and returned as BotOutButton wrappers, whose payloads are parsed into BotOutPayload
 * for the plain-text check. Reading buttons can add an empty buttons field, so field-presence
 * checks must run before any count or payload check.
 */
package com.sytevik.server.bot.engine.messaging.elements.out.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings("unused")
public class BotOutElement extends JsonItem {

    // ------------------------------------------------------------------------
    //                      c o n s t s
    // ------------------------------------------------------------------------

    private static final String FLD_TITLE = "title";
    /**
     * The link settings url, messenger_extensions, webview_height_ratio and fallback_url are only
     * stored and returned by this class, never interpreted.
     */
    private static final String FLD_TEXT = "text";
    private static final String FLD_MEDIA = "media";
    private static final String FLD_BUTTONS = "buttons";
    private static final String FLD_ENABLED = "enabled";
    private static final String FLD_URL = "url";
    private static final String FLD_MESSENGER_EXTENSIONS = "messenger_extensions";
    private static final String FLD_WEBVIEW_HEIGHT_RATIO = "webview_height_ratio";
    private static final String FLD_FALLBACK_URL = "fallback_url";

    /**
     * Suggested values for webview_height_ratio; the setter does not check against them.
     */
    public static final String WEBVIEW_HEIGHT_RATIO_COMPACT = "compact";
    public static final String WEBVIEW_HEIGHT_RATIO_TALL = "tall";
    public static final String WEBVIEW_HEIGHT_RATIO_FULL = "full";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BotOutElement() {
        super();
    }

    /**
     * BotOutMessageBody uses this constructor to view each object entry of its elements array.
     */
    public BotOutElement(JSONObject item) {
        super(item);
    }

    // ------------------------------------------------------------------------
    //                      p r o p e r t i e s
    // ------------------------------------------------------------------------

    public boolean hasTitle() {
        return StringUtils.hasText(this.title());
    }

    public boolean hasText() {
        return StringUtils.hasText(this.text());
    }

    public boolean hasUrl() {
        return StringUtils.hasText(this.url());
    }

    public boolean hasMedia() {
        return StringUtils.hasText(this.media());
    }

    public boolean hasButtons() {
        // Goes through countButtons and buttonsArray, so it may add an empty buttons field; call
        // hasButtonsField first when the original presence matters.
        return this.countButtons() > 0;
    }

    public boolean hasButtonsField() {
        // True for any existing field, even an empty array or a non-array value, which is why
        // BotOutMessageBody also checks that buttonsObject is a JSONArray.
        return super.has(FLD_BUTTONS);
    }

    public boolean allButtonsWithPayload() {
        // False when there are no buttons; otherwise each wrapped payload must be plain text
        // without a protocol, e.g. "YES" passes and "tel:123" fails. Non-object entries are never
        // wrapped, so they are not checked.
        if (this.hasButtons()) {
            final BotOutButton[] buttons = this.buttons();
            for (final BotOutButton button : buttons) {
                if (!button.payload().isText()) {
                    return false;
                }
            }
            // tutti con payload
            return true;
        }
        return false;
    }

    public boolean someButtonsWithUrl() {
        // Stops at the first button with a non-empty url; no buttons gives false.
        if (this.hasButtons()) {
            final BotOutButton[] buttons = this.buttons();
            for (final BotOutButton button : buttons) {
                if (StringUtils.hasLength(button.url())) {
                    // almeno uno ha url
                    return true;
                }
            }
        }
        return false;
    }

    public String titleOrText() {
        // Falls back to the text, returned as is, when the title has no text.
        final String response = this.title();
        return StringUtils.hasText(response) ? response : this.text();
    }

    // ------------------------------------------------------------------------
    //                      e n a b l e d
    // ------------------------------------------------------------------------

    public boolean enabled() {
        // A missing field means enabled, so only a stored value can disable the element.
        return super.has(FLD_ENABLED) ? super.getBoolean(FLD_ENABLED, true) : true;
    }

    public BotOutElement enabled(boolean value) {
        super.put(FLD_ENABLED, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      t i t l e
    // ------------------------------------------------------------------------

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public BotOutElement title(String value) {
        super.put(FLD_TITLE, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      t e x t
    // ------------------------------------------------------------------------

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public BotOutElement text(String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      u r l
    // ------------------------------------------------------------------------

    public String url() {
        return super.getString(FLD_URL);
    }

    public BotOutElement url(String value) {
        super.put(FLD_URL, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //              f a l l b a c k _ u r l
    // ------------------------------------------------------------------------

    public String fallbackUrl() {
        return super.getString(FLD_FALLBACK_URL);
    }

    public BotOutElement fallbackUrl(String value) {
        super.put(FLD_FALLBACK_URL, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      m e s s e n g e r _ e x t e n s i o n s
    // ------------------------------------------------------------------------

    public boolean messengerExtensions() {
        return super.getBoolean(FLD_MESSENGER_EXTENSIONS);
    }

    public BotOutElement messengerExtensions(boolean value) {
        super.put(FLD_MESSENGER_EXTENSIONS, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      w e b v i e w _ h e i g h t _ r a t i o
    // ------------------------------------------------------------------------

    public String webviewHeightRatio() {
        return super.getString(FLD_WEBVIEW_HEIGHT_RATIO);
    }

    public BotOutElement webviewHeightRatio(String value) {
        super.put(FLD_WEBVIEW_HEIGHT_RATIO, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      m e d i a
    // ------------------------------------------------------------------------

    public String media() {
        return super.getString(FLD_MEDIA);
    }

    public BotOutElement media(String value) {
        super.put(FLD_MEDIA, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      b u t t o n s
    // ------------------------------------------------------------------------

    public int countButtons() {
        final JSONArray btn_array = this.buttonsArray();
        return CollectionUtils.size(btn_array);
    }

    public Object buttonsObject() {
        return super.get(FLD_BUTTONS);
    }

    public JSONArray buttonsArray() {
        // Only a missing field is filled, with a new empty array stored before it is returned; an
        // existing field is passed to getJSONArray unchanged.
        if (!super.has(FLD_BUTTONS)) {
            super.put(FLD_BUTTONS, new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public BotOutElement buttons(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public BotOutButton[] buttons() {
        final List<BotOutButton> result = new LinkedList<>();
        // Strings stored through addButtonsMisc or addButtons(JSONArray) are skipped, so the
        // result can be shorter than countButtons.
        final JSONArray btn_array = this.buttonsArray();
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new BotOutButton((JSONObject) item));
            }
        });
        return result.toArray(new BotOutButton[result.size()]);
    }

    public BotOutElement addButton(BotOutButton item) {
        // The button's JSON form is stored, and buttons() builds new wrappers from it on each
        // call.
        this.buttonsArray().put(item.json());
        return this;
    }

    public BotOutElement addButtons(final Collection<BotOutButton> items) {
        for (final BotOutButton item : items) {
            this.buttonsArray().put(item.json());
        }
        return this;
    }

    public BotOutElement addButtonsMisc(final Collection<Object> items) {
        // JsonItem values are stored as their JSON, strings and JSONObjects as they are, and other
        // values are dropped silently.
        for (final Object item : items) {
            if (item instanceof JsonItem) {
                this.buttonsArray().put(((JsonItem) item).json());
            } else if ((item instanceof String) || (item instanceof JSONObject)) {
                this.buttonsArray().put(item);
            }
        }
        return this;
    }

    public BotOutElement addButtons(JSONArray items) {
        // Expects a non-null array and filters like addButtonsMisc; e.g. [{...}, "OK", 5] adds two
        // entries and drops 5.
        for (int i = 0; i < items.length(); i++) {
            final Object item = items.get(i);
            if (item instanceof JsonItem) {
                this.buttonsArray().put(((JsonItem) item).json());
            } else if ((item instanceof String) || (item instanceof JSONObject)) {
                this.buttonsArray().put(item);
            }
        }
        return this;
    }
}
