/*
 * Encodes an audio attachment as a JSON object holding type "audio" and the given URL. The
 * constructor writes both keys. Each accessor pair reads or overwrites one key of the underlying
 * JsonItem, and the setters return this for chaining.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;

import org.taldaza.commons.util.JsonItem;

public class WebMediaAudio extends JsonItem implements IWebSocketConstants {

    private static final String FLD_TYPE = "type";
    private static final String FLD_URL = "url";


    public WebMediaAudio(final String url) {
        super();
        this.type("audio");
        this.url(url);
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebMediaAudio type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String url() {
        return super.getString(FLD_URL);
    }

    public WebMediaAudio url(final String value) {
        super.put(FLD_URL, value);
        return this;
    }

}
