/*
 * Turns a successful response into a yes/no result. A JSON object without an "error" member gives
 * true, an object with one gives a ServerException, and a body that is not a JSON object gives
 * false. Results and failures reach the DataReceiver as ResponseContainer values through the base
 * class's dispatcher.
 */
package com.prinorix.network.request;

import com.prinorix.network.DataReceiver;
import com.prinorix.network.ErrorDetails;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Converts an operation status response into {@link BooleanContent}
 */
public class OperationStatusCallbackAdapter extends AbstractCallbackAdapter<BooleanContent> {

    private static final String ERROR_ELEMENT_NAME = "error";

    private final DataReceiver<BooleanContent> dataReceiver;

    public OperationStatusCallbackAdapter(DataReceiver<BooleanContent> dataReceiver) {
        this.dataReceiver = dataReceiver;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String response) {
        JsonParser parser = new JsonParser();
        try {
            JsonObject responseObject = parser.parse(response).getAsJsonObject();
            if (responseObject.has(ERROR_ELEMENT_NAME)) {
                // The error must be an object here; a string error makes getAsJsonObject throw
                // IllegalStateException, which the catch below reports as false rather than as an
                // error.
                JsonObject errorObject = responseObject.get(ERROR_ELEMENT_NAME).getAsJsonObject();
                ErrorDetails errorDetails = getGson().fromJson(errorObject, ErrorDetails.class);
                sendException(new ServerException(errorDetails));
            } else {
                // Any other object counts as success, including an empty one such as {}.
                sendResult(new BooleanContent(true));
            }
        } catch (IllegalStateException e) {
            // the response is not a JSON object, which counts as a negative result
            sendResult(new BooleanContent(false));
        }
    }

    @Override
    protected void sendException(Exception exception) {
        // Failures are wrapped in a DataRequestException whose message is copied from the original
        // exception.
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(null,
                new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(BooleanContent result) {
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(result, null)));
    }
}
