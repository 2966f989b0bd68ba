package com.prinorix.event;

/**
 * Event to force UI refresh of Recents row.
 */
public class RecentsUpdatedEvent {
}
