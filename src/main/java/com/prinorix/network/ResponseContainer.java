/*
 * Holds the result of a data request: either content carrying server messages or the
 * DataRequestException it failed with, never both. Building a container with data hands each
 * message that has a non-empty id to the MessageManager singleton in list order, and getData
 * rethrows a stored exception instead of returning.
 */
package com.prinorix.network;

import android.text.TextUtils;

import com.prinorix.entity.message.Message;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.content.MessagesContent;
import com.prinorix.network.exception.DataRequestException;

import java.util.List;

import java8.util.stream.StreamSupport;

public class ResponseContainer<T extends MessagesContent> {

    private final DataRequestException storedException;
    private final T data;

    public ResponseContainer(T data, DataRequestException storedException) {
        boolean isDataNull = data == null;
        boolean isExceptionNull = storedException == null;
        // Both null or both set throws IllegalArgumentException, so exactly one of the two is
        // stored.
        if (isDataNull == isExceptionNull) {
            throw new IllegalArgumentException("either data or exception must be null");
        }
        this.storedException = storedException;
        this.data = data;
        checkMessages();
    }

    private void throwExceptionIfNeeded() throws DataRequestException {
        if (storedException != null) {
            throw storedException;
        }
    }

    public T getData() throws DataRequestException {
        throwExceptionIfNeeded();
        return data;
    }

    private void checkMessages() {
        if (data != null) {
            List<Message> messages = data.getMessages();
            if (messages != null) {
                //hand messages with an id over to the message manager
                StreamSupport.stream(messages)
                        .filter(message -> !TextUtils.isEmpty(message.getId()))
                        .forEachOrdered(MessageManager.getInstance()::addMessage);
            }
        }
    }
}
