/*
 * Subscribes one shared object to the MessageBus and routes each event it receives by tag and then
 * by concrete class: error events are logged or handed to ErrorSendManager, request events go to
 * the bot that BotInstanceManager picks, and response events are delivered through Sender. open()
 * must run before any event can arrive, and close() detaches the listener again. Both are guarded
 * by the _open flag, so repeated calls do nothing. Routing runs inside Async.invoke, and every
 * Throwable raised there is caught and dropped, so a failing event never reaches the bus.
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
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.event.bus.MessageListener;

/**
 * Questo componente permette di essere registrato
 * al message bus per catturare i vari eventi inviati
 * sul bus.
 * <p>
 */
public class BotListener
        extends BotPlatformLogger {

    /**
     * Bus listener owned by this object; it is non-null only between open() and close().
     */
    private MessageListener _listener;
    private boolean _open;

    /**
     * Lazily created shared instance returned by instance().
     */
    private static BotListener __instance;

    private BotListener() {
        _open = false;
    }

    /**
     * A fresh listener is created on each open that follows a close, so handle is registered once
     * per open/close cycle. A second open in a row registers nothing.
     */
    public void open() {
        if (!_open) {
            _open = true;
            _listener = MessageBus.getInstance().createListener();
            _listener.on(this::handle);
        }
    }

    public void close() {
        if (_open) {
            _open = false;
            // Removes the handle registration before the reference is dropped; a later open() then
            // builds a new listener.
            _listener.clear();
            _listener = null;
        }
    }

    /**
     * Gestisce l'evento inviato sul bus.
     *
     * @param event evento dal bus
     */
    private void handle(final Event event) {
        // The routing body and the event are handed to Async.invoke. The lambda reads the captured
        // event, not its argument array.
        Async.invoke(args -> {
            try {
                final String name = event.getName();
                final String tag = event.getTag();

                // The tag is tested before the class. An event with the error tag but another
                // class, or one with ETAG_BOT_INTERNAL or an unknown tag, matches no branch and is
                // ignored.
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
                        // Send failures go to ErrorSendManager, which either marks the recipient
                        // as removed or logs the error under the bot's logger.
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
            return;
        }, event);
    }

    /**
     * gestisce l'evento di errore.
     *
     * @param event
     */
    private void onError(final BotEventError event) {
        // Logged at info level using the throwable's toString. If the event was built without an
        // error, error() is null, and the resulting exception is swallowed by the catch in handle.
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
                // Messages flagged unhandled are skipped. Otherwise BotInstanceManager picks the
                // bot for this message and the bot processes it. Any failure is logged under
                // onRequest instead of reaching handle's catch.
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
                // An exception from Sender is logged with its toString text only.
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

    /**
     * Lazily creates the shared instance on the first call. The listener is not opened here, so
     * callers must still call open().
     */
    public static BotListener instance() {
        if (null == __instance) __instance = new BotListener();
        return __instance;
    }
}
