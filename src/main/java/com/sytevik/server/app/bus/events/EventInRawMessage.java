/*
 * An inbound-message event for the message bus that carries an unparsed message string and the
 * channel it arrived on. The constructors fix the tag "tag_inbound_message" and the name NAME,
 * which GlobalListener matches to log the message in debug mode. Fluent setters let
 * create(channel).rawMessage(text) build the event in one expression.
 */
package com.sytevik.server.app.bus.events;

import org.taldaza.commons.event.Event;

public class EventInRawMessage extends Event{

    // PRIVATES
    //--------------------------------------------------------------------------

    public static String NAME = "event_inbound_raw";
    private String _channel;
    private String _raw_message;

    /**
     * The constructors are private, so creation goes through create(); the no-argument form leaves
     * the channel as an empty string.
     */
    private EventInRawMessage(String channel){
        _channel = channel;
        super.setTag("tag_inbound_message");
        super.setName(NAME);
    }

    private EventInRawMessage(){
        this("");
    }

    // PROPERTIES
    //--------------------------------------------------------------------------

    public String channel(){
        return _channel;
    }
    public EventInRawMessage channel(String channel){
        _channel = channel;
        return this;
    }

    public String rawMessage(){
        return _raw_message;
    }
    /**
     * The text is mirrored into the generic event data, but the channel is not, so a listener
     * reading only the data loses the channel.
     */
    public EventInRawMessage rawMessage(String value){
        _raw_message = value;
        super.setData(_raw_message);
        return this;
    }

    // STATIC
    //--------------------------------------------------------------------------

    public static final EventInRawMessage create(){
        return new EventInRawMessage();
    }
    public static final EventInRawMessage create(String channel){
        return new EventInRawMessage(channel);
    }
}
