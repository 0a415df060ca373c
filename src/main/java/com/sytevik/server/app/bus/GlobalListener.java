/*
 * A single process-wide subscriber on the message bus that routes each event first by its tag and
 * then by its name or its type. Building the singleton through instance() creates the bus listener
 * and registers handle(), and close() clears that registration. Error events are logged through
 * the inherited log emitter, inbound raw messages are logged only in debug mode, and login events
 * are routed by name to their own methods.
 */
package com.sytevik.server.app.bus;

import com.sytevik.server.Launcher;
import com.sytevik.server.app.bus.events.EventError;
import com.sytevik.server.app.bus.events.EventInRawMessage;

import org.taldaza.commons.event.Event;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.event.bus.MessageListener;
import org.taldaza.commons.logging.AbstractLogEmitter;

public class GlobalListener extends AbstractLogEmitter {

    // PRIVATES
    //--------------------------------------------------------------------------

    private MessageListener _listener;
    // singleton
    private static GlobalListener __instance;

    /**
     * The constructor is private, so the only way to subscribe is the first call to instance().
     */
    private GlobalListener() {
        _listener = MessageBus.getInstance().createListener();
        _listener.on(this::handle);
    }

    // PUBLIC
    //--------------------------------------------------------------------------

    public void close() {
        // finish listener.
        _listener.clear();
        // __instance is not reset here, so after close() instance() keeps returning this same
        // object rather than building and subscribing a new one.
        _listener = null;
    }

    // PRIVATES
    //--------------------------------------------------------------------------

    private void handle(Event event) {

        // Anything that matches no branch is silently ignored: an unknown tag, an unknown login
        // name, or a tag_error or tag_inbound_message event that is not the matching event class.
        final String name = event.getName();
        final String tag = event.getTag();

        // Putting the literal first means a null tag does not throw and just falls through every
        // branch.
        if ("tag_error".equals(tag)) {
            if (event instanceof EventError) {
                onError((EventError) event);
            }
        } else if ("tag_login".equals(tag)) {
            // CUSTOMER LOGIN EVENTS
            if ("event_signup".equals(name)) {
                onSignUp(event);
            } else if ("ask_reset_password".equals(name)) {
                onAskResetPassword(event);
            } else if ("ask_confirm_account".equals(name)) {
                onAskConfirmAccount(event);
            } else if ("reset_password".equals(name)) {
                onResetPassword(event);
            } else if ("confirmed_account".equals(name)) {
                onConfirmedAccount(event);
            }
        } else if("tag_inbound_message".equals(tag)){
            // EventInRawMessage sets its tag to tag_inbound_message in its constructor, so every
            // instance posted on the bus lands here.
            if (event instanceof EventInRawMessage) {
                onRawMessage((EventInRawMessage) event);
            }
        }
    }

    // ERRORS
    //--------------------------------------------------------------------------

    private void onError(EventError event) {
        // Logs the raw form of the BotError attached through EventError.error(value), under the
        // label "onError".
        super.info("onError", event.error().rawError());
    }

    // CUSTOMER EVENT
    //--------------------------------------------------------------------------

    private void onSignUp(Event event) {
    }

    private void onAskResetPassword(Event event) {
    }

    private void onAskConfirmAccount(Event event) {
    }

    private void onResetPassword(Event event) {
    }

    private void onConfirmedAccount(Event event) {
    }

    // RAW MESSAGE
    //--------------------------------------------------------------------------

    private void onRawMessage(final EventInRawMessage event) {
        // Message contents reach the log only when Launcher reports debug mode; otherwise the
        // event is consumed with no effect.
        if(Launcher.isDebug()){
            super.info("onRawMessage", event.rawMessage());
        }
    }

    // STATIC
    //--------------------------------------------------------------------------

    public static GlobalListener instance() {
        // The instance is created on first use; ApplicationServer.init() calls this before any
        // other component starts.
        if (null == __instance) {
            __instance = new GlobalListener();
        }
        return __instance;
    }
}
