/*
 * Lets a Section parsed from a response also carry a messages list, which stays null unless
 * deserialization fills it.
 */
package com.prinorix.network.content;

import com.prinorix.entity.message.Message;
import com.prinorix.manager.configuration.Section;

import java.util.List;

public class SectionContent extends Section implements MessagesContent {

    private List<Message> messages;

    @Override
    public List<Message> getMessages() {
        return messages;
    }
}
