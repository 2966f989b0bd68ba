package com.prinorix.network.exception;

/**
 * The exception that indicated that operation has failed because data returned from the server is invalid
 */
public class BadDataException extends DataRequestException {

    public BadDataException(String message) {
        super(message);
    }

    public BadDataException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Passes the cause to DataRequestException's single-argument constructor, which copies the
     * cause's message, so a null cause throws there.
     */
    public BadDataException(Throwable cause) {
        super(cause);
    }
}
