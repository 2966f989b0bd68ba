/*
 * Checked, so every caller of a throwing cache read must catch it or declare it.
 */
package com.prinorix.network.cache;

/**
 * Thrown by the local cache when an entry is absent, expired or cannot be read.
 */
public class CacheMissException extends Exception {

    public CacheMissException(String message) {
        super(message);
    }

    public CacheMissException(Throwable cause) {
        super(cause);
    }
}
