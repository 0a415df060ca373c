/*
 * Wraps one quick reply object with content_type, title and payload fields. Every constructor sets
 * content_type to text, overwriting any value in a wrapped object. The payload setters
 * Base64-encode what they store, so payload() returns the encoded form.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers;

import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutPayload;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.ext.script.utils.Converter;

public class QuickReply extends JsonItem {

    // content_type
    // text for free text input, location to request the sender's location.

    // title
    // Button's title.

    // payload
    // Custom data that will be sent back to you via webhook.
    // Stored Base64-encoded.

    private static final String FLD_CONTENT_TYPE = "content_type";
    private static final String FLD_TITLE = "title";
    private static final String FLD_PAYLOAD = "payload";
    private static final String BUTTON_LOCATION = "location";


    public QuickReply() {
        contentType("text");
    }

    public QuickReply(JSONObject item) {
        super(item);
        contentType("text");
    }

    public QuickReply(JsonItem item) {
        super(item);
        contentType("text");
    }

    public String contentType() {
        return super.getString(FLD_CONTENT_TYPE);
    }

    public QuickReply contentType(String value) {
        super.put(FLD_CONTENT_TYPE, value);
        return this;
    }

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public QuickReply title(String value) {
        super.put(FLD_TITLE, value);
        return this;
    }

    // payload
    public String payload() {
        return super.getString(FLD_PAYLOAD);
    }

    public QuickReply payload(String value) {
        // Converter.toBase64 runs before storing, so payload() returns this encoded text rather
        // than value.
        String encoded = Converter.toBase64(value);
        super.put(FLD_PAYLOAD, encoded);
        return this;
    }

    /**
     * Null input is ignored. A location payload switches content_type to location and stores no
     * payload; any other payload is encoded through payload(String).
     */
    public QuickReply payload(BotOutPayload value) {
        if (null != value) {
            if (value.isLocation()) {
                contentType(BUTTON_LOCATION);
            } else {
                payload(value.get());
            }
        }
        return this;
    }

}
