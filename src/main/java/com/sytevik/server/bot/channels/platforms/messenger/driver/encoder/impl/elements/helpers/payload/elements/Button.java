/*
 * Builds and reads one button JSON object whose type is set by the last setter that implies one:
 * url() makes it web_url and payload() makes it postback. Title and payload are shortened to
 * per-instance limits kept only in Java fields, not in the JSON. A Button wrapping an existing
 * JSONObject therefore starts with the default limits, and its stored text is not cut until a
 * setter or a limit setter writes it again. Setting the type to element_share removes the title.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.IMessengerEncoderConstants;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class Button extends JsonItem implements IMessengerEncoderConstants {

    private final static String FLD_TYPE = "type";
    private final static String FLD_URL = "url";
    private final static String FLD_TITLE = "title";
    private final static String FLD_PAYLOAD = "payload";

    private final static String BUTTON_WEB_URL = "web_url";
    private final static String BUTTON_POSTBACK = "postback";
    private final static String BUTTON_ACCOUNT_LINK = "account_link";
    private final static String BUTTON_SHARE = "element_share";
    private final static String BUTTON_PHONE = "phone_number";

    /**
     * Defaults of 20 and 1000 characters; they act only on later writes or when a limit setter
     * reapplies the current value.
     */
    private int _limit_title = 20; //max length
    private int _limit_payload = 1000; //max length

    public Button() {
        super();
    }

    public Button(JSONObject item) {
        super(item);
    }

    public int limitTitle() {
        return _limit_title;
    }

    public Button limitTitle(int value) {
        // The stored title is written again through title(String), so a title longer than the new
        // limit is cut at once.
        _limit_title = value;
        // reapply
        title(title());
        return this;
    }

    public int limitPayload() {
        return _limit_payload;
    }

    public Button limitPayload(int value) {
        _limit_payload = value;
        // Only a postback has a payload written through payload(), so only then is it rewritten.
        // encode is false because the stored payload is already in its final form, and encoding it
        // again would wrap it twice.
        if (isPostBack()) {
            // reapply
            payload(payload(), false);
        }
        return this;
    }

    public boolean isWebUrl() {
        return BUTTON_WEB_URL.equals(type());
    }

    public boolean isPostBack() {
        return BUTTON_POSTBACK.equals(type());
    }

    public boolean isAccountLink() {
        return BUTTON_ACCOUNT_LINK.equals(type());
    }

    public boolean isShare() {
        return BUTTON_SHARE.equals(type());
    }

    public boolean isPhone() {
        return BUTTON_PHONE.equals(type());
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public Button type(String value) {
        super.put(FLD_TYPE, value);
        // value must not be null, since equalsIgnoreCase is called on it. The match ignores case,
        // so "ELEMENT_SHARE" also drops the title, while the type is stored as given and isShare()
        // compares case-sensitively.
        if (value.equalsIgnoreCase(BUTTON_SHARE)) {
            super.remove(FLD_TITLE);
        }
        return this;
    }

    public String url() {
        return super.getString(FLD_URL);
    }

    public Button url(String value) {
        super.put(FLD_URL, value);
        // Setting a URL forces the type to web_url even if a payload was set before; the payload
        // key stays in the JSON.
        type(BUTTON_WEB_URL);
        return this;
    }

    // title is cut to limitTitle() characters; share buttons carry no title
    public String title() {
        return super.getString(FLD_TITLE);
    }

    public Button title(String value) {
        // limit
        String text = StringUtils.leftStr(value, _limit_title, false);
        super.put(FLD_TITLE, text);
        return this;
    }

    public String payload() {
        return super.getString(FLD_PAYLOAD);
    }

    public Button payload(String value) {
        return payload(value, true);
    }

    public Button payload(String value, boolean encode) {
        // limit
        String text = StringUtils.leftStr(value, _limit_payload, false);
        // The text is cut before it is encoded, so the stored payload can be longer than the
        // limit: 1000 ASCII characters become 1336 in Base64.
        String encoded = encode ? Converter.toBase64(text) : text;
        super.put(FLD_PAYLOAD, encoded);
        // Any payload write, even with encode false, turns the button into a postback.
        type(BUTTON_POSTBACK);
        return this;
    }


}
