package com.prinorix.network;

import com.prinorix.entity.CODESObject;

/**
 * responsible for receiving the network response along with (optional) error message
 */
@java8.lang.FunctionalInterface
public interface ContentReceiver<T extends CODESObject> {

    /**
     * A single callback carries either the data or the exception, never both.
     */
    void onResponseReceived(ContentResponseContainer<T> customResponse);
}
