/*
 * Immutable event carrying an error title as an int and a message string.
 */
package com.prinorix.event;

public class ErrorNotificationEvent {
    /**
     * The title is an int rather than text, so receivers must turn it into text themselves.
     */
    private final int title;
    private final String message;

    public ErrorNotificationEvent(int title, String message) {
        this.title = title;
        this.message = message;
    }

    public int getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
