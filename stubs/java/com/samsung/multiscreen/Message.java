// Stand-in for the Samsung MultiScreen SDK's channel message.
package com.samsung.multiscreen;

/**
 * Unlike the real SDK's message, carries no event or sender.
 */
public class Message {
    private final Object data;

    Message(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
