/*
 * Parses a successful response body into DataContent and delivers the outcome to the content
 * receiver through the base class's dispatcher. An embedded error becomes a ServerException, and a
 * parse failure becomes a BadDataException.
 */
package com.prinorix.network.request;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.BadDataException;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonSyntaxException;

/**
 * The callback adapter for receiving server data that represent {@link DataContent}.
 * @param <T> Type of data item that will be provided to the original data receiver
 */
public class ContentCallbackAdapter<T extends CODESObject> extends AbstractCallbackAdapter<DataContent<T>> {

    private final ContentReceiver<T> contentReceiver;

    public ContentCallbackAdapter(ContentReceiver<T> contentReceiver) {
        this.contentReceiver = contentReceiver;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String response) {
        try {
            // Parsed with the raw DataContent class, so T is not checked here and the assignment
            // is unchecked.
            DataContent<T> dataContent = getGson().fromJson(response, DataContent.class);
            if (dataContent.hasError()) {
                sendException(new ServerException(dataContent.getErrorDetails()));
            } else {
                // Only error-free content is preprocessed, and this happens before delivery.
                dataContent.preprocess();
                sendResult(dataContent);
            }
        } catch (JsonSyntaxException | ClassCastException e) {
            sendException(new BadDataException(e));
        } catch (IllegalArgumentException e) {
            // This also catches the missing or unknown type errors that CodesObjectTypeAdapter
            // throws while parsing items.
            sendException(new BadDataException(e));
        }
    }

    @Override
    protected void sendException(Exception exception) {
        // Each failure, including a BadDataException, is wrapped again in a DataRequestException
        // that takes its message from the wrapped exception.
        dispatchToReceiverThread(() -> contentReceiver.onResponseReceived(
                ContentResponseContainer.forException(new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(DataContent<T> result) {
        dispatchToReceiverThread(() -> contentReceiver.onResponseReceived(ContentResponseContainer.forData(result)));
    }
}
