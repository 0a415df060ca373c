package com.sytevik.server.bot.engine.messaging.elements.out.impl;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * A button held as JSON, with label text, payload, url and webview options. Getters return the
 * stored fields as they are, and setters do not validate.
 */
@SuppressWarnings("unused")
public class BotOutButton extends JsonItem {

    // ------------------------------------------------------------------------
    //                      c o n s t s
    // ------------------------------------------------------------------------

    private static final String FLD_TEXT = "text";
    private static final String FLD_PAYLOAD = "payload";
    private static final String FLD_URL = "url";
    private static final String FLD_MESSENGER_EXTENSIONS = "messenger_extensions";
    private static final String FLD_WEBVIEW_HEIGHT_RATIO = "webview_height_ratio";
    private static final String FLD_FALLBACK_URL = "fallback_url";

    private static final String FLD_ENABLED = "enabled";

    /**
     * Intended values for webview_height_ratio; the setter accepts any string.
     */
    public static final String WEBVIEW_HEIGHT_RATIO_COMPACT = "compact";
    public static final String WEBVIEW_HEIGHT_RATIO_TALL = "tall";
    public static final String WEBVIEW_HEIGHT_RATIO_FULL = "full";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BotOutButton() {
        super();
    }

    public BotOutButton(JSONObject item) {
        super(item);
    }

    // ------------------------------------------------------------------------
    //                      p r o p e r t i e s
    // ------------------------------------------------------------------------

    public boolean hasText() {
        return StringUtils.hasText(this.text());
    }

    public boolean hasUrl() {
        return StringUtils.hasText(this.url());
    }

    /**
     * True for any non-blank payload, whether or not it has a protocol. Compare
     * payload().isText(), which is false for protocol payloads such as "tel:123".
     */
    public boolean hasPayload() {
        return this.payload().isValid();
    }

    // ------------------------------------------------------------------------
    //                      e n a b l e d
    // ------------------------------------------------------------------------

    public boolean enabled() {
        // An absent field means the button is enabled.
        return super.has(FLD_ENABLED) ? super.getBoolean(FLD_ENABLED, true) : true;
    }

    public BotOutButton enabled(boolean value) {
        super.put(FLD_ENABLED, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      u r l
    // ------------------------------------------------------------------------

    public String url() {
        return super.getString(FLD_URL);
    }

    public BotOutButton url(String value) {
        super.put(FLD_URL, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      t e x t
    // ------------------------------------------------------------------------

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public BotOutButton text(String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      p a y l o a d
    // ------------------------------------------------------------------------

    public BotOutPayload payload() {
        // Parses the stored string on each call. Changes made to the returned object are not
        // written back to the JSON.
        return new BotOutPayload(super.getString(FLD_PAYLOAD));
    }

    /**
     * Stored raw. The protocol:text form, for example "tel:123", is only parsed when payload() is
     * read.
     */
    public BotOutButton payload(String value) {
        super.put(FLD_PAYLOAD, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      f a l l b a c k _ u r l
    // ------------------------------------------------------------------------

    public String fallbackUrl() {
        return super.getString(FLD_FALLBACK_URL);
    }

    public BotOutButton fallbackUrl(String value) {
        super.put(FLD_FALLBACK_URL, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      m e s s e n g e r _ e x t e n s i o n s
    // ------------------------------------------------------------------------

    public boolean messengerExtensions() {
        return super.getBoolean(FLD_MESSENGER_EXTENSIONS);
    }

    public BotOutButton messengerExtensions(boolean value) {
        super.put(FLD_MESSENGER_EXTENSIONS, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      w e b v i e w _ h e i g h t _ r a t i o
    // ------------------------------------------------------------------------

    public String webviewHeightRatio() {
        return super.getString(FLD_WEBVIEW_HEIGHT_RATIO);
    }

    public BotOutButton webviewHeightRatio(String value) {
        super.put(FLD_WEBVIEW_HEIGHT_RATIO, value);
        return this;
    }
}
