package com.prinorix.network.request;

import android.os.Handler;
import android.os.Looper;

import com.prinorix.network.RequestExecutor;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import java8.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The basic okhttp callback adapter for passing the server call result to the specified {@link DataReceiver} object
 * @param <T> Type of the requested result
 */
public abstract class AbstractCallbackAdapter<T> implements Callback {

    /**
     * Runs the callback at once on whichever thread delivered the response.
     */
    private static final Consumer<Runnable> SYNCHRONOUS_RESULT_DISPATCHER = Runnable::run;

    /**
     * Bound to the main looper at construction, so the default dispatcher always posts to the main
     * thread whatever thread creates the adapter.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Gson gson;

    private Consumer<Runnable> resultDispatcher;

    protected AbstractCallbackAdapter() {
        gson = GsonFactory.createGson();
        resultDispatcher = newMainThreadDispatcher();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        // The body is read fully and closed before the success check, so error bodies are
        // available for parsing and the connection is released on both paths. A read that fails
        // is passed on as a transport failure, since OkHttp only logs what this method throws.
        String responseContent;
        try {
            responseContent = body.string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        body.close();
        if (!response.isSuccessful()) {
            // An error status with an empty body, a body that is not a JSON object, or one that
            // parses to null all collapse into the same generic failure.
            if (responseContent != null && responseContent.length() > 0) {
                try {
                    RequestExecutor.ErrorResponse errorResponse = getGson().fromJson(responseContent, RequestExecutor.ErrorResponse.class);
                    if (errorResponse != null) {
                        sendException(errorResponse.generateExceptionFromResponse(response));
                    } else {
                        sendException(new DataRequestException("unidentified server error"));
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    sendException(new DataRequestException("unidentified server error"));
                }
            } else {
                sendException(new DataRequestException("unidentified server error"));
            }
        } else {
            // Passes the request URL so that subclasses can key caches by it.
            onSuccessfulResponseContentObtained(call.request().url().toString(), responseContent);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures are passed on as the raw IOException. Subclasses wrap it.
        sendException(e);
    }

    protected abstract void onSuccessfulResponseContentObtained(String url, String response);

    /**
     * Passes the failure to the receiver of this object.
     * The thread where it will be executed is dependent on the dispatcher specified by the
     * {@link #setReceiverThreadDispatcher(Consumer)} method.
     * By default, it's the main thread that is used.
     *
     * @param exception the failure cause.
     */
    protected abstract void sendException(Exception exception);

    /**
     * Passes the result to the receiver of this object.
     * The thread where it will be executed is dependent on the dispatcher specified by the
     * {@link #setReceiverThreadDispatcher(Consumer)} method.
     * By default, it's the main thread that is used.
     *
     * @param result the result.
     */
    protected abstract void sendResult(T result);

    /**
     * Processes a cached response the same way as a successful server response.
     *
     * @param url url of the cached request.
     */
    public void onCachedResponse(String url, String cachedJson) {
        onSuccessfulResponseContentObtained(url, cachedJson);
    }

    /**
     * All receiver callbacks must go through here so that they respect the chosen thread.
     */
    protected void dispatchToReceiverThread(Runnable runnable) {
        resultDispatcher.accept(runnable);
    }

    protected Gson getGson() {
        return gson;
    }

    /**
     * Sets the consumer which will execute or dispatch
     * the receiver-related methods invocations.
     *
     * @param dispatcher new receiver thread dispatcher.
     */
    protected void setReceiverThreadDispatcher(Consumer<Runnable> dispatcher) {
        resultDispatcher = dispatcher;
    }

    protected Consumer<Runnable> newSameThreadDispatcher() {
        return SYNCHRONOUS_RESULT_DISPATCHER;
    }

    protected Consumer<Runnable> newMainThreadDispatcher() {
        return mainThreadHandler::post;
    }

    /**
     * Changes the way of this callback adapter processes the callbacks from the server.
     * by causing data receivers to be called synchronously in the CALLING THREAD.
     * It may replace the existing dispatcher.
     */
    public void makeSynchronous() {
        // Best called before the request is sent, since results already queued keep using the
        // previous dispatcher.
        setReceiverThreadDispatcher(newSameThreadDispatcher());
    }
}
