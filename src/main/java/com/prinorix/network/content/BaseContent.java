/*
 * Supplies the messages list shared by response content classes; nothing here assigns it, so it
 * stays null unless a deserializer fills it.
 */
package com.prinorix.network.content;

import com.prinorix.entity.message.Message;

import java.util.List;

class BaseContent implements MessagesContent {
    private List<Message> messages;

    @Override
    public List<Message> getMessages() {
        return messages;
    }
}
