/*
 * A button of type postback carrying a payload that is cut to a length limit and, by default,
 * Base64-encoded before it is stored. The raw text and the encode flag are kept in fields so that
 * limitPayload can rebuild the stored payload from the original text rather than from the cut
 * value.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class MessengerPostbackButton extends MessengerButton {


    private static final String FLD_PAYLOAD = "payload";
    private static final String BUTTON_POSTBACK = "postback";

    // payload - A string that is returned through the webhook to identify a specific button click.

    private int _limit_payload = 1000;
    /**
     * Null until a payload setter runs, so on a button built from existing JSON, limitPayload
     * changes only the limit.
     */
    private String _payload_text;
    private boolean _payload_encode = true;

    // ---------------------------------------------------------------------------------------------

    public MessengerPostbackButton() {
        super();
        type(BUTTON_POSTBACK);
    }

    public MessengerPostbackButton(JSONObject item) {
        super(item);
        type(BUTTON_POSTBACK);
    }

    // payload limit
    public int limitPayload() {
        return _limit_payload;
    }

    public MessengerPostbackButton limitPayload(int value) {
        _limit_payload = value;
        if (isPostBack() && _payload_text != null) {
            payload(_payload_text, _payload_encode);
        }
        return this;
    }

    // payload

    public String payload() {
        return super.getString(FLD_PAYLOAD);
    }

    public MessengerPostbackButton payload(String value) {
        return payload(value, true);
    }

    public MessengerPostbackButton payload(String value, boolean encode) {
        _payload_text = value;
        _payload_encode = encode;
        // Cutting comes before encoding, so the limit counts raw text, not the encoded length. For
        // example, with the default limit of 1000, a 1200-character text is cut to 1000 characters
        // before encoding, and the stored Base64 string is longer than 1000.
        String text = StringUtils.leftStr(value, _limit_payload, false);
        String encoded = encode ? Converter.toBase64(text) : text;
        super.put(FLD_PAYLOAD, encoded);
        return this;
    }
}
