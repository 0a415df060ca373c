/*
 * Broadcasts named events, with a sender and arguments, to registered handlers in registration
 * order.
 */
package org.taldaza.commons.event.dispatcher;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class EventDispatcher {

    /**
     * Shared lock for register and dispatch; contains keeps each handler, by equals, at most once.
     */
    private final List<IEventHandler> _listeners = Collections.synchronizedList(new LinkedList<>());

    // singleton
    private static EventDispatcher __instance = null;

    public EventDispatcher() {
    }

    // region public

    public void register(IEventHandler handler) {
        synchronized (_listeners) {
            if (!_listeners.contains(handler)) {
                _listeners.add(handler);
            }
        }
    }

    public void dispatch(Object sender, String eventName, Object... args) {
        // Iterating a synchronized list needs manual locking, so handlers run while the lock is
        // held.
        synchronized (_listeners) {
            for (IEventHandler handler : _listeners) {
                handler.onEvent(sender, eventName, args);
            }
        }
    }

    /**
     * Lazily creates a shared instance on first call; the public constructor still allows separate
     * ones.
     */
    public static EventDispatcher getInstance() {
        if (null == __instance) {
            __instance = new EventDispatcher();
        }
        return __instance;
    }

    // endregion


    // region classes


    public interface IEventHandler {
        void onEvent(Object sender, String eventName, Object... args);
    }

    // endregion

}
