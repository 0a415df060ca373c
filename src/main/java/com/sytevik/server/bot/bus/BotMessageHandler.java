/*
 * Routes bot events by tag and concrete class in the same way as BotListener, but registers
 * nothing on the bus itself: a caller passes each event to handle for synchronous dispatch, or to
 * handleAsync to run it through Async.invoke. Error events are logged or handed to
 * ErrorSendManager, requests go to the bot that BotInstanceManager picks, and responses are sent
 * through Sender. Throwables are caught at two levels, inside handleEvent and again in handle, so
 * handle never throws to its caller.
 */
package com.sytevik.server.bot.bus;

import com.sytevik.server.bot.bus.controllers.ErrorSendManager;
import com.sytevik.server.bot.bus.events.BotEventError;
import com.sytevik.server.bot.bus.events.BotEventErrorSendMessage;
import com.sytevik.server.bot.bus.events.BotEventRequest;
import com.sytevik.server.bot.bus.events.BotEventResponse;
import com.sytevik.server.bot.bus.events.IBotEvents;
import com.sytevik.server.bot.engine.messaging.Sender;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.event.Event;

/**
 * Questo componente permette di essere registrato
 * al message bus per catturare i vari eventi inviati
 * sul bus.
 * <p>
 */
public class BotMessageHandler
        extends BotPlatformLogger {

    /**
     * Private, so the instance returned by instance() is the only one created here.
     */
    private BotMessageHandler() {

    }

    /**
     * Synchronous entry point. It returns once routing has finished and discards any Throwable.
     */
    public void handle(final Event event) {
        try {
            handleEvent(event);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Passes the event to Async.invoke as the first argument. The lambda casts args[0] back to
     * Event and routes it through handle, so exceptions are swallowed in the same way.
     */
    public void handleAsync(final Event event) {
        Async.invoke(args -> {
            handle((Event) args[0]);
        }, event);
    }

    /**
     * Gestisce l'evento inviato sul bus.
     *
     * @param event evento dal bus
     */
    private void handleEvent(final Event event) {
        try {
            final String name = event.getName();
            final String tag = event.getTag();

            // The tag is checked first and the class second. Events with ETAG_BOT_INTERNAL, with
            // an unknown tag, or with a matching tag but another class fall through every branch
            // and are dropped.
            if (IBotEvents.ETAG_ERROR.equals(tag)) {

                // ---------------------------------------------------------------------------------
                // errori generici
                // ---------------------------------------------------------------------------------
                if (event instanceof BotEventError) {
                    onError((BotEventError) event);
                }
                // ---------------------------------------------------------------------------------
                // errori invio messaggi
                // ---------------------------------------------------------------------------------
                else if (event instanceof BotEventErrorSendMessage) {
                    // ErrorSendManager decides, from the error text, whether to flag the recipient
                    // as removed or to log the failure.
                    ErrorSendManager.handle((BotEventErrorSendMessage) event);
                }

            } else if (IBotEvents.ETAG_MESSAGING.equals(tag)) {

                // ---------------------------------------------------------------------------------
                // request
                // ---------------------------------------------------------------------------------
                if (event instanceof BotEventRequest) {
                    onRequest((BotEventRequest) event);
                }
                // ---------------------------------------------------------------------------------
                // response
                // ---------------------------------------------------------------------------------
                else if (event instanceof BotEventResponse) {
                    onResponse((BotEventResponse) event);
                }
            }


        } catch (Throwable ignored) {
        }
    }

    /**
     * gestisce l'evento di errore.
     *
     * @param event
     */
    private void onError(final BotEventError event) {
        // Info-level log of the error's toString. A null error throws here, and the catch in
        // handleEvent absorbs it.
        super.info("onError", event.error().toString());
    }

    /**
     * gestisce l'evento di richiesta.
     *
     * @param event
     */
    private void onRequest(final BotEventRequest event) {
        if (null != event.request()) {
            final BotInMessage request = event.request();
            if (null != request) {
                // Unhandled messages are ignored. Otherwise the bot instance for this message
                // processes it, and any failure is logged under onRequest.
                try {
                    // verifica se si tratta di una request 'unhandled'
                    if (!request.isUnhandled()) {
                        // ottieni l'istanza del bot corretta per
                        // il messaggio entrante
                        final Bot bot = BotInstanceManager.instance().get(request);
                        // passa la richiesta al bot
                        bot.request(request);
                    }

                } catch (Throwable t) {
                    super.error("onRequest", t);
                }
            } else
                super.error("onRequest", "Missing a valid request for this event: " + event.toString());
        }
    }

    /**
     * gestisce l'evento di risposta.
     *
     * @param event
     */
    private void onResponse(final BotEventResponse event) {
        if (null != event.response()) {
            final BotOutMessage response = event.response();
            if (null != response) {
                // Delivery errors from Sender are logged with their toString and are not rethrown.
                try {
                    //------------------------------------------------------------------------------------
                    // invia il messaggio al canale di destinazione
                    //------------------------------------------------------------------------------------
                    Sender.instance().send(response);
                } catch (Throwable t) {
                    super.error("onResponse", "Error sending the message: " + t.toString());
                }
            } else {
                super.error("onResponse", "Missing a valid response for this event: " + event.toString());
            }
        }
    }

    // ------------------------------------------------------------------------
    //  singleton
    // ------------------------------------------------------------------------
    private static BotMessageHandler __instance;

    /**
     * Lazy singleton; the first call creates the handler, and later calls return the same object.
     */
    public static BotMessageHandler instance() {
        if (null == __instance) __instance = new BotMessageHandler();
        return __instance;
    }
}
