/*
 * Event on the error tag reporting that sending a BotOutMessage failed. ErrorSendManager reads
 * both the message and the throwable to decide whether to mark the recipient as removed or to log
 * the error.
 */
package com.sytevik.server.bot.bus.events;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

import org.taldaza.commons.event.Event;

/**
 * Evento per un bot.
 * <p>
 */
@SuppressWarnings("UnusedReturnValue")

public class BotEventErrorSendMessage
        extends Event {

    public static String NAME = "event_error_send_message";

    private Throwable _error;
    private BotOutMessage _message;


    private BotEventErrorSendMessage() {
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
     * Only the throwable is mirrored into the generic event data; the message stays in its own
     * field.
     */
    public BotEventErrorSendMessage error(final Throwable value) {
        _error = value;
        super.setData(value);
        return this;
    }



    public BotOutMessage message() {
        return _message;
    }
    /**
     * Fluent setter that leaves the generic event data unchanged.
     */
    public BotEventErrorSendMessage message(final BotOutMessage value) {
        _message = value;
        return this;
    }



    /* ---------------------------------------------------------
     * --- factory ---
     * --------------------------------------------------------- */

    public static final BotEventErrorSendMessage create() {
        return new BotEventErrorSendMessage();
    }
    /**
     * Builds an event with no message. ErrorSendManager returns early for such an event, because
     * it needs both the message and the error.
     */
    public static final BotEventErrorSendMessage create(final Throwable error) {
        return new BotEventErrorSendMessage()
                .error(error);
    }
    /**
     * The setter order does not matter, since each one writes a different field.
     */
    public static final BotEventErrorSendMessage create(final BotOutMessage message, final Throwable error) {
        return new BotEventErrorSendMessage()
                .message(message)
                .error(error);
    }
}
