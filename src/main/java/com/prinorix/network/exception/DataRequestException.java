/*
 * Checked exception for a failed data request, carrying a message, a cause, or both.
 */
package com.prinorix.network.exception;

/**
 * The exception that means data request failure
 */
public class DataRequestException extends Exception {

    public DataRequestException(String message) {
        super(message);
    }

    public DataRequestException(String message, Throwable e) {
        super(message, e);
    }

    public DataRequestException(Throwable cause) {
        // Uses the cause's own message instead of its class-prefixed text, and a null cause throws
        // here.
        super(cause.getMessage(), cause);
    }
}
