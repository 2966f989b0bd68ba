/*
 * Subclasses implement the three callbacks and call request. The work runs on the single thread of
 * RequestHelper, and every outcome is posted back to the handler's thread, so the callbacks and
 * responseString are only touched there. The offline check comes first and answers without using
 * the thread. A 2xx body is read in full before the post, and any IOException, including a
 * timeout, becomes responseNoConnect.
 */
package com.prinorix.web;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * A plain HTTP request whose outcome comes back on the given handler: responseOk with the body in
 * responseString, responseError with the HTTP status, or responseNoConnect when the server cannot
 * be reached.
 */
public abstract class TemplateRequest {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Null until the first success; it is set on the handler's thread right before responseOk.
     */
    protected String responseString;

    public abstract void responseOk();

    public abstract void responseError(int code);

    public abstract void responseNoConnect();

    /**
     * Sends the request on a background thread. A GET sends the uri as it is; a POST sends the
     * uri's query as a form body.
     */
    public void request(final URI uri, final boolean isGet, final Handler handler) {
        if (!RequestHelper.isOnline()) {
            // Even the offline answer goes through the handler, so a callback never runs inside
            // request itself.
            handler.post(this::responseNoConnect);
            return;
        }
        RequestHelper.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(uri, isGet);
                final int code = connection.getResponseCode();
                // Only 2xx responses have their body read; any other status goes to responseError
                // with no body.
                if (code >= 200 && code < 300) {
                    final String body = read(connection.getInputStream());
                    handler.post(() -> {
                        // Assigned inside the posted task, so responseOk on the same thread sees
                        // the new body.
                        responseString = body;
                        responseOk();
                    });
                } else {
                    handler.post(() -> responseError(code));
                }
            } catch (IOException e) {
                Timber.e(e);
                handler.post(this::responseNoConnect);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static HttpURLConnection open(URI uri, boolean isGet) throws IOException {
        final String query = uri.getRawQuery();
        final URL url = isGet || query == null ? uri.toURL()
                : new URL(uri.toString().substring(0, uri.toString().indexOf('?')));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (!isGet) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream ends the body. With no query, a POST goes out with an empty body.
            try (OutputStream out = connection.getOutputStream()) {
                if (query != null) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        // The try closes the connection's input stream as well as the buffer.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
