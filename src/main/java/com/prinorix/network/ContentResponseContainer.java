/*
 * Wraps either DataContent results or a DataRequestException for ContentReceiver callbacks; the
 * private constructors leave only the forData and forException factories. Passing null to either
 * factory leaves both values null, which the ResponseContainer constructor rejects with
 * IllegalArgumentException.
 */
package com.prinorix.network;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.DataRequestException;

public class ContentResponseContainer<T extends CODESObject> extends ResponseContainer<DataContent<T>> {

    private ContentResponseContainer(DataContent<T> data, DataRequestException storedException) {
        super(data, storedException);
    }

    private ContentResponseContainer(DataRequestException storedException) {
        super(null, storedException);
    }

    public static <T extends CODESObject> ContentResponseContainer<T> forData(DataContent<T> data) {
        return new ContentResponseContainer<>(data, null);
    }

    public static <T extends CODESObject> ContentResponseContainer<T> forException(DataRequestException e) {
        return new ContentResponseContainer<>(e);
    }
}
