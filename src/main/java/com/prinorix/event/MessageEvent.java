/*
 * Immutable carrier for one Message; the constructor does not check it for null.
 */
package com.prinorix.event;

import com.prinorix.entity.message.Message;

public class MessageEvent {

    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
