package com.sytevik.server.bot.channels.drivers;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

import org.json.JSONObject;

/**
 * Turns an outgoing bot message into the channel's JSON payload.
 */
public interface IDriverEncoder {

    /**
     * riconverte da struttura dati in json
     * @param msg bot
     * @return  jsonobject
     */
    JSONObject encode(final BotOutMessage msg);
}
