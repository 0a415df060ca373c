/*
 * An error event for the message bus that carries a BotError together with a channel name. The
 * constructors fix the tag "tag_error" and the name NAME, and GlobalListener relies on that tag to
 * route the event to its error handler. Fluent setters return this, so an event can be built in
 * one chained expression from create(...).
 */
package com.sytevik.server.app.bus.events;

import com.sytevik.server.bot.BotError;

import org.taldaza.commons.event.Event;

public class EventError extends Event {

    // PRIVATES
    //--------------------------------------------------------------------------

    public static String NAME = "event_error";
    private String _channel;
    private BotError _error;

    /**
     * The constructors are private, so instances come only from create(); the no-argument form
     * uses an empty channel.
     */
    private EventError(String channel) {
        _channel = channel;
        super.setTag("tag_error");
        super.setName(NAME);
    }

    private EventError() {
        this("");
    }

    // PROPERTIES
    //--------------------------------------------------------------------------

    public String channel() {
        return _channel;
    }

    public EventError channel(String channel) {
        _channel = channel;
        return this;
    }

    public BotError error() {
        return _error;
    }

    /**
     * The error is also stored as the generic event data, so a listener that reads only Event data
     * sees the same BotError.
     */
    public EventError error(BotError value) {
        _error = value;
        super.setData(value);
        return this;
    }

    // STATIC
    //--------------------------------------------------------------------------

    public static final EventError create() {
        return new EventError();
    }

    public static final EventError create(String channel) {
        return new EventError(channel);
    }

}
