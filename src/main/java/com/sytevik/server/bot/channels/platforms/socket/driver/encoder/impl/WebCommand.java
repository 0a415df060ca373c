/*
 * Encodes a command message as a JSON object with type "command" plus text and protocol fields.
 * The constructor hands the raw text to BotOutCommandHelper.create and stores the text and
 * protocol that the helper yields, not the raw input.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutCommandHelper;

import org.taldaza.commons.util.JsonItem;

public class WebCommand extends JsonItem implements IWebSocketConstants {

    private static final String FLD_TYPE = "type";
    private static final String FLD_PROTOCOL = "protocol";
    private static final String FLD_TEXT = "text";


    public WebCommand(final String text) {
        super();
        this.type("command");
        // The stored text comes from the helper result, so it may differ from the constructor
        // argument; protocol is read from the same result.
        BotOutCommandHelper cmd = BotOutCommandHelper.create(text);
        this.text(cmd.text());
        this.protocol(cmd.protocol());
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebCommand type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String protocol() {
        return super.getString(FLD_PROTOCOL);
    }

    public WebCommand protocol(final String value) {
        super.put(FLD_PROTOCOL, value);
        return this;
    }


    public String text() {
        return super.getString(FLD_TEXT);
    }

    public WebCommand text(final String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

}
