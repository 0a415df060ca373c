/*
 * Takes Messenger webhook payloads as maps, publishes each one raw on the message bus, and turns
 * each recognised messaging event into a BotInMessage that is passed asynchronously to the bot
 * message handler. Page subscriptions are walked page by page and event by event. An unrecognised
 * event becomes an error event when it carries an "error" object; otherwise it is logged and the
 * sender gets a fixed apology. A top-level error becomes one error event, and anything else is
 * logged as a warning. Decoding goes through the driver registered under the messenger channel.
 */
package com.sytevik.server.bot.channels.platforms.messenger;

import com.sytevik.server.Launcher;
import com.sytevik.server.app.bus.events.EventError;
import com.sytevik.server.app.bus.events.EventInRawMessage;
import com.sytevik.server.bot.BotError;
import com.sytevik.server.bot.bus.BotMessageHandler;
import com.sytevik.server.bot.bus.events.BotEventRequest;
import com.sytevik.server.bot.channels.drivers.DriverManager;
import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.channels.platforms.messenger.controller.inbound.InboundMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.MessengerDriver;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.MessengerOutTransport;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.util.FormatUtils;

/**
 * bot
 * P.O.J.O. raprresentante del bot che si interfaccia al message Bus
 */
public class PlatformMessenger extends BotPlatformLogger {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ctor
    ///////////////////////////////////////////////////////////////////////////////////////////

    private PlatformMessenger() {
        init();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // BODY
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void init() {

    }

    public void handle(final Map<String, Object> raw_request) {
        handle(new InboundMessage(raw_request));
    }

    private void handle(final InboundMessage request) {

        // Runs before any branch, so every payload is published raw, including error and unhandled
        // ones.
        MessageBus.getInstance().emit(
                EventInRawMessage
                        .create(DriverManager.CHANNEL_MESSENGER)
                        .rawMessage(request.toString()));

        if (request.isPageSubscription()) {

            request.forEachEntry(page -> {

                super.debug("handle", FormatUtils.format("Page ID: %s, Time: %s, Date: %s", page.pageId(), page.time(), page.date()));

                page.forEachEvent(event -> {
                    if (!event.isUnknown()) {
                        // decode returns null when decoding throws, and in that case the event is
                        // skipped without any reply.
                        final BotInMessage bot_request = decode(page.pageId(), event);
                        if (null != bot_request) {
                            trace(bot_request);

                            // Hands the request to the handler through handleAsync instead of
                            // processing it in this loop.
                            BotMessageHandler
                                    .instance()
                                    .handleAsync(BotEventRequest.create(bot_request));
                        }
                    } else if (null != event.getJSONObject("error")) {
                        final JSONObject error = event.getJSONObject("error");
                        BotMessageHandler
                                .instance()
                                .handleAsync(EventError
                                        .create(DriverManager.CHANNEL_MESSENGER)
                                        .error(new BotError(error.toString())));
                    } else {
                        super.error("handle", FormatUtils.format("UNKNOWN MESSAGE EVENT: %s", event.toString()));
                        // Appending "" turns the page id into the String that notUnderstand
                        // expects.
                        notUnderstand(page.pageId() + "", event);
                    }
                });
            });
        } else if (request.isError()) {

            // The whole request is wrapped as the error text, not just a nested error object.
            BotMessageHandler
                    .instance()
                    .handleAsync(EventError
                            .create(DriverManager.CHANNEL_MESSENGER)
                            .error(new BotError(request.toString())));

        } else {
            super.warning("handle", FormatUtils.format("UNHANDLED MESSAGE: %s", request.toString()));
        }

    }

    /**
     * Any Throwable is logged here and turns into null for the caller. This covers a driver that
     * is not a MessengerDriver, a missing driver (null lookup), and a failed decode.
     */
    private BotInMessage decode(final String page_id, final InMessaging message) {
        try {
            MessengerDriver driver = (MessengerDriver) DriverManager.instance().driver(DriverManager.CHANNEL_MESSENGER);
            final BotInMessage response = driver.decode(message);
            // The id of the page that received the event becomes the message's bot id.
            response.botId(page_id);
            return response;
        } catch (Throwable t) {
            super.error("decode", t);
        }
        return null;
    }

    /**
     * Sends the inbound text back to its sender through the same page; failures are logged, not
     * thrown.
     */
    private void echo(final String page_id, final InMessaging event) {
        try {
            final String recipient_id = event.sender().id();
            final InMessage inbound_message = event.message();
            final MessengerOutTransport out_msg = new MessengerOutTransport();
            out_msg.recipient().id(recipient_id);
            out_msg.message().text(inbound_message.text());
            MessengerAPI.instance().send(page_id, out_msg);
        } catch (Throwable t) {
            super.error("echo", t);
        }
    }

    /**
     * Errors are caught and logged, so a failed reply does not stop the loop over the remaining
     * events.
     */
    private void notUnderstand(final String page_id, final InMessaging event) {
        try {
            final String recipient_id = event.sender().id();
            final MessengerOutTransport out_msg = new MessengerOutTransport();
            out_msg.recipient().id(recipient_id);
            out_msg.message().text("Opss, sorry but did not understand what you mean.");
            MessengerAPI.instance().send(page_id, out_msg);
        } catch (Throwable t) {
            super.error("notUnderstand", t);
        }
    }

    /**
     * messaggi in ingresso con trace non null
     */
    private void trace(final BotInMessage message) {
        // Tracing runs only in debug mode and only for text messages.
        if (Launcher.isDebug()) {
            try {
                if (message.isText()) {
                    // For example, sender "u1", recipient "p9" and text "hi" give "\n\tu1->p9:
                    // hi". A null part makes concat throw, and the empty catch below swallows that
                    // so tracing never interrupts dispatch.
                    final String text = "\n\t"
                            .concat(message.senderId())
                            .concat("->")
                            .concat(message.recipientId())
                            .concat(": ")
                            .concat(message.text());
                    super.info("TRACE MESSAGE", text);
                }
            } catch (Throwable t) {

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // STATIC
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static PlatformMessenger __instance;

    /**
     * Built on first call; later calls return the same instance.
     */
    public static PlatformMessenger instance() {
        if (null == __instance) {
            __instance = new PlatformMessenger();
        }
        return __instance;
    }
}
