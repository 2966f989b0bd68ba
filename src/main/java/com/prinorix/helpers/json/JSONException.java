/*
 * Unchecked wrapper. The cause constructor copies the cause's message, so the message shows
 * without unwrapping, and it needs a non-null cause.
 */
package com.prinorix.helpers.json;

/**
 * Unchecked error of the JSON helpers: a malformed text, a missing key or index, or a value that
 * JSON cannot hold.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
