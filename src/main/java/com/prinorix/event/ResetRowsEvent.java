package com.prinorix.event;

/**
 * Event to force recreation of all rows
 */
public class ResetRowsEvent {
}
