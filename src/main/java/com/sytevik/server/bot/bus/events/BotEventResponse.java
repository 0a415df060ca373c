/*
 * Event on the messaging tag wrapping an outgoing BotOutMessage. The bus handlers give its
 * response to Sender for delivery to the destination channel.
 */
package com.sytevik.server.bot.bus.events;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

import org.taldaza.commons.event.Event;

/**
 * Evento per un bot.
 * <p>
 */
@SuppressWarnings("UnusedReturnValue")

public class BotEventResponse
        extends Event {

    public static String NAME = "event_response";

    private BotOutMessage _response;

    private BotEventResponse() {
        super.setTag(IBotEvents.ETAG_MESSAGING);
        super.setName(NAME);
    }



    /* ---------------------------------------------------------
     *  --- bean pattern ---
     * --------------------------------------------------------- */

    public BotOutMessage response() {
        return _response;
    }
    /**
     * Stores the message in the field and as the generic event data, then returns this for
     * chaining.
     */
    public BotEventResponse response(final BotOutMessage value) {
        _response = value;
        super.setData(value);
        return this;
    }



    /* ---------------------------------------------------------
     * --- factory ---
     * --------------------------------------------------------- */

    public static final BotEventResponse create() {
        // The response stays null, and handlers ignore the event without logging, because their
        // outer null check fails first.
        return new BotEventResponse();
    }
    public static final BotEventResponse create(final BotOutMessage response) {
        return new BotEventResponse()
                .response(response);
    }
}
