/*
 * Encodes a typing-off notice as a JSON object whose only key is type, set to "type_off" by the
 * constructor. The setter can overwrite that value and returns this.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;

import org.taldaza.commons.util.JsonItem;

public class WebTypeOff extends JsonItem implements IWebSocketConstants {

    private static final String FLD_TYPE = "type";


    public WebTypeOff() {
        super();
        this.type("type_off");
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebTypeOff type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

}
