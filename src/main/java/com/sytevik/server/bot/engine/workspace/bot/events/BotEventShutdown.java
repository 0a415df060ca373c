/*
 * Internal event named "event_shutdown" that carries only the uuid of the bot raising it.
 */
package com.sytevik.server.bot.engine.workspace.bot.events;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

public class BotEventShutdown extends AbstractBotReservedEvent {

    public static String NAME = "event_shutdown";

    public BotEventShutdown(Bot bot) {
        super(bot.uuid());
        super.setName(NAME);
    }
}
