/*
 * Encodes a plain text message as a JSON object with type "text" and the given text. The
 * constructor writes both keys. Each getter reads one key back, and each setter overwrites it and
 * returns this so calls chain.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;

import org.taldaza.commons.util.JsonItem;

public class WebText extends JsonItem implements IWebSocketConstants {

    private static final String FLD_TYPE = "type";
    private static final String FLD_TEXT = "text";


    public WebText(final String text) {
        super();
        this.type("text");
        this.text(text);
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebText type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public WebText text(final String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

}
