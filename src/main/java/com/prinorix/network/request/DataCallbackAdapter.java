/*
 * Parses a successful response as a JSON object. A top-level "error" member becomes a
 * ServerException. Otherwise the object is mapped to the requested MessagesContent class,
 * preprocessed when it implements Preprocessable, and delivered. Both outcomes reach the
 * DataReceiver as a ResponseContainer holding either the result or a DataRequestException, through
 * the base class's dispatcher.
 */
package com.prinorix.network.request;

import com.prinorix.network.DataReceiver;
import com.prinorix.network.ErrorDetails;
import com.prinorix.network.Preprocessable;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.MessagesContent;
import com.prinorix.network.exception.BadDataException;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Class that converts OkHttp response into a ResponseContainer object,
 * then passes it to specified DataReceiver
 * @param <T> Result type
 */
public class DataCallbackAdapter<T extends MessagesContent> extends AbstractCallbackAdapter<T> {

    private static final String ERROR_ELEMENT_NAME = "error";

    private final DataReceiver<T> dataReceiver;
    /**
     * Kept at runtime because Gson cannot see T after erasure.
     */
    private final Class<T> dataClass;

    public DataCallbackAdapter(Class<T> dataClass, DataReceiver<T> receiver) {
        this.dataReceiver = receiver;
        this.dataClass = dataClass;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String response) {
        JsonParser parser = new JsonParser();
        try {
            // Valid JSON that is not an object makes getAsJsonObject throw IllegalStateException.
            JsonObject responseObject = parser.parse(response).getAsJsonObject();
            if (responseObject.has(ERROR_ELEMENT_NAME)) {
                JsonElement errorElement = responseObject.get(ERROR_ELEMENT_NAME);
                // The error may be an object with structured details or a plain value; for
                // example, a string value becomes a ServerException with its text as the message
                // and code 0.
                if (errorElement.isJsonObject()) {
                    ErrorDetails errorDetails = getGson().fromJson(errorElement, ErrorDetails.class);
                    sendException(new ServerException(errorDetails));
                } else {
                    String errorMessage = errorElement.getAsString();
                    sendException(new ServerException(errorMessage, 0));
                }
            } else {
                MessagesContent messagesContent = getGson().fromJson(responseObject, dataClass);
                // Preprocessing is optional and runs only for content types that implement
                // Preprocessable.
                if (messagesContent instanceof Preprocessable) {
                    ((Preprocessable) messagesContent).preprocess();
                }
                //noinspection unchecked
                sendResult((T) messagesContent);
            }
        } catch (JsonSyntaxException | ClassCastException e) {
            sendException(new BadDataException(e));
        }
    }

    @Override
    protected void sendException(Exception exception) {
        // The container and the wrapping exception are built inside the runnable, so they are
        // created on whichever thread the dispatcher uses.
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(null,
                new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(T result) {
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(result, null)));
    }
}
