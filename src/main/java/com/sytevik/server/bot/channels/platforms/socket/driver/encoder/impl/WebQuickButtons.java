/*
 * Builds the same content and buttons as WebButtonList, then retypes the object from "buttons" to
 * "quick".
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;

public class WebQuickButtons extends WebButtonList {

    public WebQuickButtons(final BotOutElement element) {
        super(element);
        this.type("quick");
    }

}
