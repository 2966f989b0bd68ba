/*
 * Has no setters, so both fields are filled only by deserialization; message stays null when it is
 * absent.
 */
package com.prinorix.network;

/**
 * The "error" object of a failed API response, such as
 * {"error":{"message":"Invalid session ID","status":401}}. A missing status reads as 0.
 */
public class ErrorDetails {

    private String message;
    private int status;

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
