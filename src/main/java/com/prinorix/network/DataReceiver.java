/*
 * Callback taking a ResponseContainer that holds either message-bearing content or the request's
 * exception.
 */
package com.prinorix.network;

import com.prinorix.network.content.MessagesContent;

@java8.lang.FunctionalInterface
public interface DataReceiver<T extends MessagesContent> {

    void onDataReceived(ResponseContainer<T> responseContainer);
}
