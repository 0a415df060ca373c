/*
 * Builds the same items array as WebCards, then retypes the object from "cards" to "list".
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;

public class WebList extends WebCards {

    public WebList(final BotOutElement[] elements) {
        super(elements);
        this.type("list");
    }

}
