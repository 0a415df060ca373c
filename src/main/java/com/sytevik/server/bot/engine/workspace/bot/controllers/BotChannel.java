/*
 * Sends outbound messages for one bot through the shared Sender. JSON bodies are localized by the
 * bot and wrapped in a response built from the request last set with request(), so JSON-based
 * sends are addressed by whatever request is current. Status and BotOutMessage sends carry their
 * own addressing. Group sends push messages in order and then pause once. Single sends log errors
 * instead of throwing them.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.messaging.Sender;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotChannel extends AbstractBotController {

    // -----------------------------------------------------------------------------------------------------------------
    // STATIC
    // -----------------------------------------------------------------------------------------------------------------

    private static final int SEND_GROUP_DELAY = 500;
    /**
     * Channel name that isAPI matches, ignoring case.
     */
    private static final String CHANNEL_API = "channel_api";

    // -----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------

    private BotInMessage _request;

    // -----------------------------------------------------------------------------------------------------------------
    // INIT
    // -----------------------------------------------------------------------------------------------------------------

    public BotChannel(Bot bot) {
        super(bot);
    }

    @Override
    public String toString() {
        return name();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------------------------------------------------

    public void request(BotInMessage request) {
        // Replaces the request that later JSON responses are addressed to; each new inbound
        // message overwrites the previous one.
        _request = request;
        init();
    }

    public boolean hasRequest() {
        return null != _request;
    }

    public boolean isAPI() {
        // If the name lookup failed, name() returns exception text, which cannot equal this
        // constant, so isAPI gives false.
        return name().equalsIgnoreCase(CHANNEL_API);
    }

    /**
     * Returns the exception's text instead of throwing, so toString on this channel does not fail
     * when the bot cannot report a channel name.
     */
    public String name() {
        try {
            return super.bot().channelName();
        } catch (Throwable t) {
            return t.toString();
        }
    }

    /**
     * send a group of messages, then wait 500ms
     */
    public void sendGroup(JSONArray messages) {
        // Entries that are not JSON objects are skipped. Each message goes through the
        // synchronized sendDirect. Any exception, such as a null array or an interrupted sleep,
        // ends the group silently, and later messages are not sent.
        try {
            int count = messages.length();
            for (int i = 0; i < count; i++) {
                JSONObject message = messages.optJSONObject(i);
                if (null != message) {
                    sendDirect(toOutMessage(message));
                }
            }
            // The 500 ms pause runs once after the whole group, not between messages.
            Thread.sleep(SEND_GROUP_DELAY);
        } catch (Throwable ignored) {
        }
    }

    public void sendGroup(BotOutMessage[] messages) {
        // Goes through send, which logs each failure itself, so one failing message does not stop
        // the rest. A null array is swallowed by the outer catch.
        try {
            for (BotOutMessage message : messages) {
                send(message);
            }
            Thread.sleep(SEND_GROUP_DELAY);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The body is localized and addressed as a response to the current request before sending.
     */
    public void send(JSONObject message) {
        send(toOutMessage(message));
    }

    public void sendLoadingOn(BotInMessage in) {
        // Builds the loading-on status from the given inbound message, not from the stored
        // request.
        BotOutMessage out = BotOutMessage.createStatusResponseOn(in);
        send(out);
    }

    public void sendLoadingOff(BotInMessage in) {
        BotOutMessage out = BotOutMessage.createStatusResponseOff(in);
        send(out);
    }

    /**
     * Sender failures are logged at error level and not rethrown.
     */
    public void send(BotOutMessage message) {
        try {
            Sender.instance().send(message);
        } catch (Throwable t) {
            super.error("send", "Error sending the message: " + t.toString());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------------------------------------------------

    private void init() {
    }

    /**
     * Creates a response shell from the stored request, then adds the fields of the bot's
     * localized copy of body.
     */
    private BotOutMessage toOutMessage(JSONObject body) {
        BotOutMessage out_message = BotOutMessage.createResponse(_request);
        out_message.putAll(super.bot().localize(body));
        return out_message;
    }

    /**
     * Holds this channel's lock only for a single Sender call, so two JSON groups sent at the same
     * time may interleave message by message.
     */
    private synchronized void sendDirect(BotOutMessage message) {
        try {
            Sender.instance().send(message);
        } catch (Throwable t) {
            super.error("send", "Error sending the message: " + t.toString());
        }
    }
}
