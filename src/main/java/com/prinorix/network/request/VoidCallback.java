/*
 * OkHttp callback that drops every outcome and logs only failures.
 */
package com.prinorix.network.request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Callback for fire-and-forget requests: the result is ignored and the body is closed so the
 * connection is released.
 */
public class VoidCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        // Only logged; no retry is made and no one else is told.
        Timber.e(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The status is not checked, so error responses are discarded in the same way as
        // successes.
        ResponseBody body = response.body();
        if (body != null) {
            body.close();
        }
    }
}
