/*
 * A button of type web_url that opens a URL, with optional fields for webview height ratio, the
 * messenger_extensions flag and a fallback URL. Setters store values unchecked and return this.
 * The three height helpers write the fixed strings compact, tall and full through
 * webviewHeightRatio.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class MessengerUrlButton extends MessengerButton {

    private static final String FLD_URL = "url";
    private static final String FLD_WEBVIEW_HEIGHT_RATIO = "webview_height_ratio";
    private static final String FLD_MESSENGER_EXTENSIONS = "messenger_extensions";
    private static final String FLD_FALLBACK_URL = "fallback_url";

    private static final String BUTTON_WEB_URL = "web_url";

    // url - This URL is opened when the button is tapped.
    // webview_height_ratio - Sets the height of the webview.
    //                        One of compact, tall, or full.
    // messenger_extensions - True if using Messenger Extensions.
    // fallback_url - The URL to use on clients that don't support Messenger Extensions.

    // ---------------------------------------------------------------------------------------------

    public MessengerUrlButton() {
        super();
        // Calls the base type setter to force web_url, overwriting any type held by a wrapped JSON
        // object.
        super.type(BUTTON_WEB_URL);
    }

    public MessengerUrlButton(JSONObject item) {
        super(item);
        super.type(BUTTON_WEB_URL);
    }

    // url
    public String url() {
        return super.getString(FLD_URL);
    }

    public MessengerUrlButton url(String value) {
        super.put(FLD_URL, value);
        return this;
    }

    // webviewHeightRatio
    public String webviewHeightRatio() {
        return super.getString(FLD_WEBVIEW_HEIGHT_RATIO);
    }

    // Any string is stored as given; the helpers below are the only place the three known ratios
    // appear.
    public MessengerUrlButton webviewHeightRatio(String value) {
        super.put(FLD_WEBVIEW_HEIGHT_RATIO, value);
        return this;
    }

    public MessengerUrlButton setWebviewHeightRatioCompact() {
        webviewHeightRatio("compact");
        return this;
    }

    public MessengerUrlButton setWebviewHeightRatioTall() {
        webviewHeightRatio("tall");
        return this;
    }

    public MessengerUrlButton setWebviewHeightRatioFull() {
        webviewHeightRatio("full");
        return this;
    }

    // messengerExtensions
    public boolean messengerExtensions() {
        return super.getBoolean(FLD_MESSENGER_EXTENSIONS);
    }

    // Stored as a JSON boolean, not as a string.
    public MessengerUrlButton messengerExtensions(boolean value) {
        super.put(FLD_MESSENGER_EXTENSIONS, value);
        return this;
    }

    // fallbackUrl

    public String fallbackUrl() {
        return super.getString(FLD_FALLBACK_URL);
    }

    // Stored independently of url and messenger_extensions; nothing here ties these fields
    // together.
    public MessengerUrlButton fallbackUrl(String value) {
        super.put(FLD_FALLBACK_URL, value);
        return this;
    }

}
