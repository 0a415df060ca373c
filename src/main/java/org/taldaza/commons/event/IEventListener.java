/*
 * Single-method callback that receives an Event when one is delivered.
 */
package org.taldaza.commons.event;

public interface IEventListener {

    void on(Event event);

}
