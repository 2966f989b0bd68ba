/*
 * Gives uniform access to response messages across BaseContent subclasses and SectionContent,
 * which extends Section instead.
 */
package com.prinorix.network.content;

import com.prinorix.entity.message.Message;

import java.util.List;

public interface MessagesContent {

    List<Message> getMessages();
}
