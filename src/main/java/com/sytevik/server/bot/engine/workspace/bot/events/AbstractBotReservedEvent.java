/*
 * Base for engine-internal events: it stores the uuid of the originating bot and tags every
 * instance "bot_tag_internal".
 */
package com.sytevik.server.bot.engine.workspace.bot.events;

import org.taldaza.commons.event.Event;

public abstract class AbstractBotReservedEvent extends Event {

    private final String _uuid;

    public AbstractBotReservedEvent(String uuid) {
        _uuid = uuid;
        super.setTag("bot_tag_internal");
    }

    public String uuid() {
        return _uuid;
    }
}
