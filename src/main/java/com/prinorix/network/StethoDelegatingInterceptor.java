package com.prinorix.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A network interceptor that passes the request through unchanged and adds no behaviour of its
 * own.
 */
public class StethoDelegatingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        //no need to replace the request, as no replacement is performed
        return chain.proceed(request);
    }
}
