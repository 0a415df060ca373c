/*
 * Event on the messaging tag wrapping an incoming BotInMessage. The bus handlers pass it to the
 * bot that BotInstanceManager picks, unless the message is flagged unhandled.
 */
package com.sytevik.server.bot.bus.events;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;

import org.taldaza.commons.event.Event;

/**
 * Evento per un bot.
 * <p>
 */
@SuppressWarnings("UnusedReturnValue")

public class BotEventRequest
        extends Event {

    public static String NAME = "event_request";

    private BotInMessage _request;

    private BotEventRequest() {
        super.setTag(IBotEvents.ETAG_MESSAGING);
        super.setName(NAME);
    }



    /* ---------------------------------------------------------
     *  --- bean pattern ---
     * --------------------------------------------------------- */

    public BotInMessage request() {
        return _request;
    }
    /**
     * Stores the message in the field and as the generic event data, then returns this for
     * chaining.
     */
    public BotEventRequest request(final BotInMessage value) {
        _request = value;
        super.setData(value);
        return this;
    }



    /* ---------------------------------------------------------
     * --- factory ---
     * --------------------------------------------------------- */

    public static final BotEventRequest create() {
        // The request stays null, so handlers skip this event until request(BotInMessage) is set.
        return new BotEventRequest();
    }
    public static final BotEventRequest create(final BotInMessage request) {
        return new BotEventRequest()
                .request(request);
    }
}
