/*
 * Marker event with no data; subscribers react only to its type being posted.
 */
package com.prinorix.event.tv;

public class RowsDataUpdatedEvent {

    public RowsDataUpdatedEvent() {}
}
