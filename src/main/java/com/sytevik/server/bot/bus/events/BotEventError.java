/*
 * Event on the error tag carrying a Throwable. The bus handlers log it at info level.
 */
package com.sytevik.server.bot.bus.events;

import org.taldaza.commons.event.Event;

/**
 * Evento per un bot.
 * <p>
 */
@SuppressWarnings("UnusedReturnValue")

public class BotEventError
        extends Event {

    public static String NAME = "event_error";

    private Throwable _error;

    /**
     * Every instance gets the error tag and NAME, so handlers route it by tag plus class.
     */
    private BotEventError() {
        super.setTag(IBotEvents.ETAG_ERROR);
        super.setName(NAME);
    }



    /* ---------------------------------------------------------
     *  --- bean pattern ---
     * --------------------------------------------------------- */

    public Throwable error() {
        return _error;
    }
    /**
     * Stores the throwable both in the field and as the generic event data, then returns this for
     * chaining.
     */
    public BotEventError error(final Throwable value) {
        _error = value;
        super.setData(value);
        return this;
    }



    /* ---------------------------------------------------------
     * --- factory ---
     * --------------------------------------------------------- */

    public static final BotEventError create() {
        // Leaves the error null until error(Throwable) is called.
        return new BotEventError();
    }
    public static final BotEventError create(final Throwable error) {
        return new BotEventError()
                .error(error);
    }
}
