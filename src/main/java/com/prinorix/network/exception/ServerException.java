package com.prinorix.network.exception;

import com.prinorix.network.ErrorDetails;

/**
 * The exception that indicates some error that occurred on the server side during the request execution
 */
public class ServerException extends Exception {

    private int code;

    public ServerException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * The error's status becomes the code. The details object must not be null.
     */
    public ServerException(ErrorDetails errorDetails) {
        this(errorDetails.getMessage(), errorDetails.getStatus());
    }

    /**
     * These two constructors leave code at 0, the same value used for plain string errors without
     * a status.
     */
    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }
}
