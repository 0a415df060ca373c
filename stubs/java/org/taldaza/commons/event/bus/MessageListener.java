package org.taldaza.commons.event.bus;

import org.taldaza.commons.event.Event;
import org.taldaza.commons.event.IEventListener;
import org.taldaza.commons.event.dispatcher.EventDispatcher;

/**
 * Stand-in for the maker's library class (not served anywhere): one subscriber of the message bus; the handlers set
 * with on(...) receive every emitted event through its EventDispatcher until clear(), written from the project's
 * callers.
 */
public class MessageListener implements IEventListener {

    private final MessageBus _bus;
    // replaced (not emptied) by clear(), so a delivery under way is never disturbed
    private volatile EventDispatcher _dispatcher;

    MessageListener(final MessageBus bus) {
        _bus = bus;
        _dispatcher = new EventDispatcher();
    }

    /**
     * Adds a handler; the listener joins the bus with its first handler.
     */
    public void on(final IEventListener listener) {
        if (null != listener) {
            _dispatcher.register((sender, eventName, args) -> listener.on((Event) args[0]));
            _bus.addEventListener(this);
        }
    }

    /**
     * Removes every handler and leaves the bus.
     */
    public void clear() {
        _bus.removeEventListener(this);
        _dispatcher = new EventDispatcher();
    }

    /**
     * Called by the bus for each emitted event.
     */
    @Override
    public void on(final Event event) {
        _dispatcher.dispatch(_bus, event.getName(), event);
    }

}
