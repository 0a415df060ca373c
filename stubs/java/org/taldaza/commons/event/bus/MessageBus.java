package org.taldaza.commons.event.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.taldaza.commons.event.Event;
import org.taldaza.commons.event.IEventEmitter;
import org.taldaza.commons.event.IEventListener;
import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): the process-wide message bus; emit hands the event,
 * in the calling thread, to every listener added, written from the project's callers.
 */
public class MessageBus implements IEventEmitter {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    // a copy-on-write list: listeners may come and go while an event is delivered
    private final List<IEventListener> _listeners = new CopyOnWriteArrayList<>();

    private static final MessageBus __instance = new MessageBus();

    private MessageBus() {
    }

    public static MessageBus getInstance() {
        return __instance;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * A new listener of this bus; it receives events once a handler is set with on(...).
     */
    public MessageListener createListener() {
        return new MessageListener(this);
    }

    @Override
    public void addEventListener(final IEventListener listener) {
        if (null != listener && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(final IEventListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Delivers the event to every listener; a failing listener is logged and does not stop the others.
     *
     * @return the number of listeners the event was delivered to
     */
    @Override
    public int emit(final Event event) {
        if (null == event) {
            return 0;
        }
        int count = 0;
        for (final IEventListener listener : _listeners) {
            try {
                listener.on(event);
                count++;
            } catch (Throwable t) {
                LoggingUtils.getLogger(this).error("[emit] listener failed on " + event, t);
            }
        }
        return count;
    }

}
