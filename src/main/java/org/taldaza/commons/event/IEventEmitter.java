/*
 * Contract for adding and removing listeners and emitting events to them.
 */
package org.taldaza.commons.event;

public interface IEventEmitter {

    void addEventListener(IEventListener listener);

    void removeEventListener(IEventListener listener);

    int emit(Event event);
}
