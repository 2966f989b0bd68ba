/*
 * Runs the app's HTTP requests through one shared OkHttpClient whose base URI comes from the
 * configured protocol and host. loadDataAsync adds a "start" parameter, then answers from
 * LocalCache on a pool thread when caching is allowed and an entry exists; otherwise it enqueues
 * the call with an adapter given the cache. Package callers get RequestPrototypes from
 * createRequestPrototype and run them with executeRequest or executeRequestAsync, and an invalid
 * prototype yields an IOException failure instead of a call.
 */
package com.prinorix.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.prinorix.app.CODESSSLSocketFactory;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.cache.CacheMissException;
import com.prinorix.network.cache.LocalCache;
import com.prinorix.network.exception.ServerException;
import com.prinorix.network.request.CachingContentCallbackAdapter;
import com.prinorix.network.request.ContentCallbackAdapter;
import com.prinorix.network.request.RequestPrototype;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import timber.log.Timber;

public class RequestExecutor  {

    /**
     * 50 MiB (52,428,800 bytes) for OkHttp's on-disk cache in its own folder under the app cache
     * directory.
     */
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;
    private static final String CACHE_FOLDER = "okhttp_cache";

    private static final int NETWORK_TIMEOUT = 30;
    private static final int WORKING_THREADS_NUMBER = 4;

    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("(\\w*):.*");

    private final Network network;
    /**
     * Shared by OkHttp's dispatcher, cache reads and invalid-request failures, so all of them wait
     * for the same four threads.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(WORKING_THREADS_NUMBER);
    private final OkHttpClient client;
    private final LocalCache localCache;
    private final int cacheValidityInterval;
    private final Uri baseUri;
    private final Cache networkCache;

    public RequestExecutor(Context context, Network network, int cacheValidityInterval) {
        this.network = network;
        this.cacheValidityInterval = cacheValidityInterval;
        baseUri = createBaseUri(network);

        // OkHttp's response cache is separate from LocalCache, which is keyed by request URL and
        // returns JSON strings; clearNetworkCache empties both.
        networkCache = new Cache(new File(context.getCacheDir(), CACHE_FOLDER), MAX_CACHE_SIZE);
        localCache = new LocalCache(context.getCacheDir(), cacheValidityInterval);
        // The logging interceptor is an application interceptor, so it also sees responses served
        // from networkCache; redirects, including between HTTP and HTTPS, are followed.
        client = enableTls12OnPreLollipop(new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .dispatcher(new Dispatcher(threadPool))
                .addInterceptor(new UrlLoggingInterceptor())
                .addNetworkInterceptor(new StethoDelegatingInterceptor())
                .readTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .cache(networkCache))
                .build();
    }

    /**
     * Only on API levels 16 to 21, installs CODESSSLSocketFactory and tries a TLS 1.2-only spec
     * first, then the compatible TLS spec, then cleartext. Any exception is only logged, and the
     * builder is returned with whatever was applied before it.
     */
    public OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                client.sslSocketFactory(new CODESSSLSocketFactory());

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    private static Uri createBaseUri(Network network) {
        String scheme = getSchemeFromProtocol(network.getProtocol());
        return new Uri.Builder()
                .scheme(scheme)
                .encodedAuthority(network.getHost())
                .build();
    }

    private static String getSchemeFromProtocol(String protocol) {
        Matcher matcher = PROTOCOL_PATTERN.matcher(protocol);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        else {
            return protocol;
        }
    }

    public <T extends CODESObject> void loadDataAsync(NetworkRequest dataRequestPrototype, int start,
                                                           final ContentReceiver<T> customReceiver) {
        loadDataAsync(dataRequestPrototype, new DataRequestParameters().setStartIndex(start), customReceiver);
    }

    public <T extends CODESObject> void loadDataAsync(NetworkRequest dataRequestPrototype,
                                                           DataRequestParameters requestParameters,
                                                           final ContentReceiver<T> customReceiver) {
        // The cache key is the full URL including the start parameter, so each page is cached
        // separately.
        Request request = newLoadDataRequest(dataRequestPrototype, requestParameters.getStartIndex());
        if (requestParameters.isCachingAllowed() && localCache.hasEntry(request.url().toString())) {
            // The cache read runs on a pool thread, so the caller's thread never does the disk
            // load.
            threadPool.submit(() -> loadDataFromCache(request, customReceiver));
        }
        else {
            loadDataFromNetworkAsync(request, customReceiver);
        }
    }

    private <T extends CODESObject> void loadDataFromNetworkAsync(Request request,
                                                                  ContentReceiver<T> customReceiver) {
        Call call = client.newCall(request);
        Callback callback = new CachingContentCallbackAdapter<>(customReceiver, localCache);
        call.enqueue(callback);
    }

    private <T extends CODESObject> void loadDataFromCache(Request request,
                                                           ContentReceiver<T> customReceiver) {
        String url = request.url().toString();
        try {
            String json = localCache.load(url);
            ContentCallbackAdapter<T> callbackAdapter = new ContentCallbackAdapter<>(customReceiver);
            callbackAdapter.onCachedResponse(url, json);
        }
        catch (CacheMissException e) {
            Timber.e(e);
            loadDataFromNetworkAsync(request, customReceiver);
        }
    }

    /**
     * LocalCache is cleared first, so it is emptied even when evicting OkHttp's cache fails; that
     * IOException is only logged.
     */
    public void clearNetworkCache() {
        localCache.clear();
        try {
            networkCache.evictAll();
        }
        catch (IOException e) {
            Timber.e(e);
        }
    }

    /*package*/ void executeRequestAsync(RequestPrototype requestPrototype, Callback callback) {
        // Invalid prototypes never reach OkHttp; their failure is delivered on a pool thread so
        // the callback stays asynchronous, as it would with enqueue.
        if (requestPrototype.isValid()) {
            Request request = requestPrototype.build();
            Call call = client.newCall(request);
            call.enqueue(callback);
        }
        else {
            //fake async call since we have no URL/request
            threadPool.execute(() -> fakeCallbackFailure(callback));
        }
    }

    /*package*/ void executeRequest(RequestPrototype requestPrototype, Callback callback) {
        if (requestPrototype.isValid()) {
            Request request = requestPrototype.build();
            Call call = client.newCall(request);
            // Blocks the caller. Because onResponse may throw IOException, an IOException raised
            // inside the callback also lands in onFailure, so one request can reach both methods;
            // closing the response is left to the callback.
            try {
                Response response = call.execute();
                callback.onResponse(call, response);
            }
            catch (IOException e) {
                callback.onFailure(call, e);
            }
        }
        else {
            //report a failure since we have no URL/request
            fakeCallbackFailure(callback);
        }
    }

    private void fakeCallbackFailure(Callback callback) {
        // The dummy Call only gives the Callback a non-null Call and is never executed.
        Request request = new Request.Builder()
                .url("http://emptyurl")
                .build();
        Call call = client.newCall(request);
        callback.onFailure(call, new IOException("call not found"));
    }

    /*package*/ RequestPrototype createRequestPrototype(NetworkRequest dataRequestPrototype) {
        // Package-level so UriBuilder builds URLs with the same network configuration, base URI
        // and cache validity as executed requests.
        return new RequestPrototype(network, dataRequestPrototype, baseUri)
                .setCacheValidityInterval(cacheValidityInterval);
    }

    private Request newLoadDataRequest(NetworkRequest dataRequestPrototype, int startIndex) {
        RequestPrototype requestPrototype = createRequestPrototype(dataRequestPrototype);
        requestPrototype.putParameter("start", startIndex);
        return requestPrototype.build();
    }

    /**
     * Server error body: with error details the exception carries them; otherwise it names the URL
     * and HTTP status, e.g. "call to <url> failed: 503" with code 503.
     */
    public static class ErrorResponse {

        private ErrorDetails error;

        public boolean hasErrorDetails() {
            return error != null;
        }

        public ErrorDetails getError() {
            return error;
        }

        public ServerException generateExceptionFromResponse(Response response) {
            if (error != null) {
                return new ServerException(error);
            }
            else {
                String message = String.format(Locale.getDefault(), "call to %1$s failed: %2$d", response.request().url(), response.code());
                return new ServerException(message, response.code());
            }
        }
    }

    /**
     * A new instance starts at index 0 with caching allowed; setters return this for chaining.
     */
    public static class DataRequestParameters {

        private int startIndex;
        private boolean allowCaching = true;

        /**
         * Passing false makes loadDataAsync skip the local cache lookup and always use the
         * network.
         */
        public DataRequestParameters setAllowCaching(boolean allowCaching) {
            this.allowCaching = allowCaching;
            return this;
        }

        public DataRequestParameters setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        boolean isCachingAllowed() {
            return allowCaching;
        }

        int getStartIndex() {
            return startIndex;
        }
    }

    private static class UrlLoggingInterceptor implements Interceptor {

        private static final String REQUEST_TAG = "REQUEST";
        private static final String RESPONSE_TAG = "RESPONSE";

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            String method = request.method().toLowerCase();
            Timber.tag(REQUEST_TAG).i(method + " " + request.url().toString());

            // The value comes from System.nanoTime; dividing the difference by 1,000,000 gives
            // milliseconds, e.g. 250,000,000 ns is logged as 250 ms.
            long beforeMillis = System.nanoTime();

            Response response;
            try {
                response = chain.proceed(request);
            }
            catch (IOException e) {
                // Only the exception class and URL are logged; rethrowing keeps the call failing
                // for its caller.
                Timber.tag(RESPONSE_TAG).w(e.getClass().getName() + ": " + request.url());
                throw e;
            }

            final long elapsedMillis = (System.nanoTime() - beforeMillis) / 1_000_000;

            if (response.isSuccessful()) {
                String template = "%1$d ms, status %2$d";
                // cacheResponse is non-null when networkCache took part in answering, which the
                // log marks as cached.
                if (response.cacheResponse() != null) {
                    template += ", cached";
                }
                Timber.tag(RESPONSE_TAG).i(template, elapsedMillis, response.code());
            }
            else {
                Timber.tag(RESPONSE_TAG).w(response.code() + ": " + request.url());
            }
            return response;
        }
    }
}
