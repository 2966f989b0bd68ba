package com.prinorix.event;

/**
 * Event to force rows update.
 */
public class RowsUpdatedEvent {
}
