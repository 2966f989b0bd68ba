/*
 * Marker event with no data; posting it is the whole signal.
 */
package com.prinorix.event.tv;

public class UpdateToolBarEvent {

    public UpdateToolBarEvent() {}
}
