package com.prinorix.network.request;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceId;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * This class takes in details about a {@link NetworkRequest} object and transforms them into an
 * {@link okhttp3.Request} that can be used with the OkHttp client. This class
 * manages parameters passed to the request like the form body and query params. Its {@link #build()}
 * method is what actually results in an executable request.
 */
public class RequestPrototype {

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    /**
     * Seconds; five minutes of cache by default unless setCacheValidityInterval changes it.
     */
    private static final int MAX_CACHE_AGE = 300;

    // Base items
    private final Request.Builder requestBuilder = new Request.Builder();
    /**
     * HashMap has no order; every output path sorts by key so the signature and the sent order
     * agree.
     */
    private final Map<String, String> params = new HashMap<>();

    // Immutables
    private final Uri baseUri;
    private final Network network;
    private final NetworkRequest sourceRequest;
    private final Uri.Builder uriBuilder;

    private int cacheValidityInterval = MAX_CACHE_AGE;

    /**
     * Constructor. Prepares the request.
     *
     * @param network       the Network on which to do the request.
     * @param sourceRequest the NetworkRequest container to wrap.
     * @param baseUri        the base URL for all requests on this network.
     */
    protected RequestPrototype(Network network, NetworkRequest sourceRequest, Uri baseUri, boolean loadParameters) {
        this.baseUri = baseUri;
        this.network = network;
        this.sourceRequest = sourceRequest;

        // Endpoint is appended encoded, so it must already be a valid path segment string.
        this.uriBuilder = this.baseUri.buildUpon().appendEncodedPath(sourceRequest.getEndpoint());

        // Do load parameters, as an indicator of normal loading (if extended, something else will
        // be handling the assortment of params).
        if (loadParameters) {
            // Extended prototypes pass false and fill params themselves; default and request
            // params are then absent until loaded.
            loadCombinedRequestParameters(network);
        }
    }

    public RequestPrototype(Network network, NetworkRequest sourceRequest, Uri baseUri) {
        this(network, sourceRequest, baseUri, true);
    }

    /**
     * Returns whether or not this request is for a valid, supported endpoint.
     *
     * @return true if valid.
     */
    public boolean isValid() {
        return sourceRequest.isValid();
    }

    protected Network getNetwork() {
        return network;
    }

    protected Uri getBaseUri() {
        return baseUri;
    }

    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    public NetworkRequest getSourceRequest() {
        return sourceRequest;
    }

    public Uri.Builder getUriBuilder() {
        return uriBuilder;
    }

    /**
     * Append the network's default parameters to the params collection.
     *
     * @param network the network to add params from.
     */
    void loadDefaultParams(Network network) {
        this.params.putAll(createDefaultParams(network));
    }

    /**
     * Append both the network default params and the params configured on the source request.
     *
     * @param network the network to add params from.
     */
    protected void loadCombinedRequestParameters(Network network) {
        loadDefaultParams(network);
        // Request-specific params are put after defaults, so they override a default with the same
        // key.
        this.params.putAll(this.sourceRequest.getParameters());
    }

    /**
     * Sets amount of time (in seconds) for which the cache is allowed to persist before
     * being reloaded again.
     *
     * @param cacheValidityInterval (in seconds).
     * @return Returns the RequestPrototype.
     */
    public RequestPrototype setCacheValidityInterval(int cacheValidityInterval) {
        this.cacheValidityInterval = cacheValidityInterval;
        return this;
    }

    /**
     * Populate parameters and create URI. This does not create the request, but can be used
     * for other purposes, such as creating stream URIs for the player.
     *
     * @return the complete URL of the request.
     */
    public Uri buildUrlOnly() {
        // Appends query params and timestamp each call; calling this and build on one prototype
        // appends the parameters to the URI twice.
        prepareParametersAndMethod();

        return this.uriBuilder.build();
    }

    /**
     * Builds all components of this request into a fully formed okhttp3.Request.
     *
     * @return The fully formed okhttp3.Request.
     */
    public Request build() {
        prepareParametersAndMethod();

        // Cache age comes from cacheValidityInterval, 300 seconds unless changed.
        CacheControl cacheControl = new CacheControl.Builder()
                .maxAge(cacheValidityInterval, TimeUnit.SECONDS).build();

        return this.requestBuilder
                .cacheControl(cacheControl)
                .url(this.uriBuilder.toString())
                .header("User-Agent", System.getProperty("http.agent"))
                .build();
    }

    /**
     * Setup Request builder for either POST or GET request.  Generating signature, timestamping, adding method, etc.
     */
    private void prepareParametersAndMethod() {
        // Only GET and POST are supported; the method string must match exactly, in capitals.
        switch (sourceRequest.getMethod()) {
            case METHOD_GET:
                buildGetRequest();
                break;
            case METHOD_POST:
                buildPostRequest();
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + this.sourceRequest.getMethod());
        }
    }

    /**
     * Turn parameters into a POST request, generating a signature in the process.
     */
    private void buildPostRequest() {
        this.requestBuilder.post(paramsToPostBody());
    }

    /**
     * Create the form body for a post request from the contained parameters.
     *
     * @return the form body.
     */
    private FormBody paramsToPostBody() {
        // Timestamp and timezone must be in params before the body and signature are built, so
        // both include them.
        addTimeStampParameters();

        FormBody.Builder formBuilder = new FormBody.Builder();
        getSortedStreamParams().forEachOrdered(
                entry -> formBuilder.addEncoded(entry.getKey(), entry.getValue())
        );

        // Signature is computed over the same sorted params that went into the body; adding params
        // after this point breaks verification.
        createSignature().ifPresent(s -> formBuilder.addEncoded(RequestParameters.SIGN, s));

        return formBuilder.build();
    }

    /**
     * Stub out a GET request and set any appropriate parameters within it.
     */
    private void buildGetRequest() {
        addParamsToUriBuilder();

        this.requestBuilder.get();
    }

    /**
     * Transfer all query parameters from {@link #params} and append them to the {@link #uriBuilder}.
     */
    void addParamsToUriBuilder() {
        // Same order as the POST path: timestamp first, then sorted params, then signature.
        addTimeStampParameters();

        getSortedStreamParams().forEachOrdered(
                entry -> uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue())
        );

        // No sign field when the network has no HMAC secret or signing fails. appendQueryParameter
        // encodes the value itself, so the "%2B" that signature() writes for '+' is put back first.
        createSignature().ifPresent(
                s -> uriBuilder.appendQueryParameter(RequestParameters.SIGN, s.replace("%2B", "+"))
        );
    }

    /**
     * Add or replace the timestamp and timezone values.
     */
    private void addTimeStampParameters() {
        // Overwrites any earlier timestamp, so rebuilding refreshes it.
        this.params.put(RequestParameters.TIMESTAMP, TimeUtils.getStringTimestampInSeconds());
        this.params.put(RequestParameters.TIMEZONE, TimeUtils.getTimeZone());
    }

    /**
     * Create a signature of key/value parameters from a {@link Network}'s HMAC secret.
     *
     * @return the signature string, or empty if there is no secret or something went wrong.
     */
    private Optional<String> createSignature() {
        Optional<String> result;

        String key = network.getHmacSecret();

        if (TextUtils.isEmpty(key)) {
            result = Optional.empty();
        } else {
            // Signs the sorted params before sign is added, so sign never signs itself.
            String parameters = StringUtils.stringFromParameters(getSortedStreamParams(), false);

            try {
                result = Optional.of(StringUtils.signature(parameters, key));
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                // A signing failure is only logged; the request still goes out unsigned.
                e.printStackTrace();
                result = Optional.empty();
            }
        }

        return result;
    }

    public String getParameter(String key) {
        return this.params.get(key);
    }

    private Stream<Map.Entry<String, String>> getSortedStreamParams() {
        return StreamSupport.stream(this.params.entrySet())
                .sorted((o1, o2) -> o1.getKey().compareTo(o2.getKey()));
    }

    public RequestPrototype putParameter(String key, Object value) {
        // String.valueOf turns null into the text "null" rather than skipping the key.
        this.params.put(key, String.valueOf(value));
        return this;
    }

    public RequestPrototype putParameterIfNotNull(String key, Object value) {
        Object o = value;

        if (value != null) {
            putParameter(key, o);
        }

        return this;
    }

    /**
     * Unlike the two-argument form, this always puts the key; a null default is stored as "null".
     */
    public RequestPrototype putParameterIfNotNull(String key, Object value, Object defaultValue) {
        Object o = value;

        if (value == null) {
            o = defaultValue;
        }

        putParameter(key, o);

        return this;
    }

    /**
     * Create a map of default parameters for this client.  These apply to ALL network calls.
     *
     * @param network the network the requests are for.
     *
     * @return The map of parameters to add.
     */
    public static Map<String, String> createDefaultParams(Network network) {
        Map<String, String> params = new HashMap<>();

        params.put(RequestParameters.VERSION, App.getAppVersionName());
        params.put(RequestParameters.DEVICE_TYPE, Common.deviceType());
        params.put(RequestParameters.PLATFORM, network.getPlatform());
        params.put(RequestParameters.PARTNER, network.getPartner());

        // Without the app graph or monitor, connection is reported as wifi.
        if (App.graph() != null && App.graph().connectivityMonitor() != null) {
            params.put(RequestParameters.CONNECTION,
                    App.graph().connectivityMonitor().getApiParameter());
        } else {
            params.put(RequestParameters.CONNECTION, "wifi");
        }

        params.put(RequestParameters.LANGUAGE, Locale.getDefault().getLanguage());

        String deviceId = DeviceId.getDeviceId();
        params.put(RequestParameters.DEVICE_ID, deviceId);

        params.put(RequestParameters.DEVICE_WIDTH, String.valueOf(App.getInstance().getScreenSize().x));
        params.put(RequestParameters.DEVICE_HEIGHT, String.valueOf(App.getInstance().getScreenSize().y));
        params.put(RequestParameters.DEVICE_MODEL, Build.MODEL);
        params.put(RequestParameters.DEVICE_MANUFACTURER, Build.MANUFACTURER);

        if (Common.isSupport4K()) {
            // Values 2160, 9000 and h265=1 are sent only when 4K is supported.
            params.put(RequestParameters.MAX_RESOLUTION, "2160");
            params.put(RequestParameters.MAX_BITRATE, "9000");
            params.put(RequestParameters.H265, "1");
        }

        if (Common.DEBUG_NETWORK_COUNTRY != null) {
            params.put(RequestParameters.FORCE_COUNTRY_CODE, Common.DEBUG_NETWORK_COUNTRY);
            params.put(RequestParameters.DEBUG, "1");
        }

        loadAuthenticationParams(params);
        // Passthrough params load last, so they override any default above with the same key,
        // including the auth token.
        loadPassthroughParams(params);

        return params;
    }

    private static void loadPassthroughParams(Map<String, String> params) {
        ConfigurationManager.getPassthroughParams().ifPresent(params::putAll);
    }

    /**
     * Add authentication params to the map of parameters.
     *
     * @param params the map of parameters to add to.
     */
    private static void loadAuthenticationParams(Map<String, String> params) {
        String token = App.getInstance().getToken();

        // An empty or null token adds no auth_token key at all.
        if (!TextUtils.isEmpty(token)) {
            params.put(RequestParameters.AUTH_TOKEN, token);
        }
    }

}
