/*
 * Turns each client-side API call into a request to a remote service and routes the reply to a
 * typed receiver. Most public methods follow the same path: look up a NetworkRequest definition by
 * a string id from the provider, have the executor create a RequestPrototype, and add that call's
 * parameters. The receiver is then wrapped in a callback adapter: ContentCallbackAdapter for
 * object lists, DataCallbackAdapter for one typed body, OperationStatusCallbackAdapter for a
 * status, or VoidCallback when no reply is used. The prototype is sent through executeRequestAsync
 * or executeRequest, which first apply the shared list of registered RequestModifiers matching
 * that id. Analytics-style calls build an "event_parameters" JSON payload on top of any value the
 * prototype already holds. Two paths work differently: sendGeneralAsyncRequest fetches arbitrary
 * URLs with its own OkHttp client, and sendCueLogAsync sends without modifiers.
 */
package com.prinorix.network;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceInfo;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Game;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.VAST;
import com.prinorix.entity.Video;
import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.social.Reaction;
import com.prinorix.entity.upload.UploadPost;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.content.CueSetContent;
import com.prinorix.network.content.ExtendedPlaylistContent;
import com.prinorix.network.content.InitialConfigurationContent;
import com.prinorix.network.content.PermissionCheckContent;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.content.ShowAssetsContent;
import com.prinorix.network.content.UserNamesContent;
import com.prinorix.network.content.VideoSuggestionsContent;
import com.prinorix.network.content.VoteContent;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.network.request.ContentCallbackAdapter;
import com.prinorix.network.request.DataCallbackAdapter;
import com.prinorix.network.request.GetConfigurationRequest;
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.OperationStatusCallbackAdapter;
import com.prinorix.network.request.RequestIds;
import com.prinorix.network.request.RequestModifier;
import com.prinorix.network.request.RequestModifyHelper;
import com.prinorix.network.request.RequestParameters;
import com.prinorix.network.request.RequestPrototype;
import com.prinorix.network.request.UploadAttachmentsPrototype;
import com.prinorix.network.request.UploadProfileImagePrototype;
import com.prinorix.network.request.UploadVideoRequestPrototype;
import com.prinorix.network.request.VoidCallback;
import com.prinorix.utils.BitmapUtils;
import com.prinorix.utils.Utils;
import com.prinorix.videorecording.ui.RecordFormat;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Every call builds its own prototype, so the only state shared across calls is the modifier list
 * and the two helper objects for Gson and OkHttp.
 */
public class ApiClientImpl implements ApiClient {

    /**
     * Upper bound, in pixels, for the screen height used by getBannerHeight, so banners on taller
     * screens are sized as if the screen were 1080 high.
     */
    public static final int FULL_HD_HEIGHT = 1080;
    private final NetworkRequestProvider requestProvider;
    private final RequestExecutor executor;
    /**
     * Plain Gson instance used only by sendCueLogAsync to turn the event_parameters string into a
     * map and back; createPost serializes links with GsonFactory instead.
     */
    private final Gson GSON;
    /**
     * Modifiers in registration order. Each request sent through executeRequestAsync or
     * executeRequest passes through every modifier whose shouldBeApplied accepts the request id; a
     * modifier registered after a call was sent does not affect that call.
     */
    private final List<RequestModifier> requestModifiers = new ArrayList<>();
    /**
     * Client used only by sendGeneralAsyncRequest for arbitrary URLs, separate from the
     * RequestExecutor that sends the configured API requests.
     */
    private final OkHttpClient generalAsyncClient = new OkHttpClient();
    /**
     * Source of the max_res value added to video, show, collection and navigation requests.
     */
    private final DeviceInfo deviceInfo;

    public ApiClientImpl(final RequestExecutor executor,
                         final NetworkRequestProvider requestProvider,
                         final DeviceInfo deviceInfo) {

        this.requestProvider = requestProvider;
        this.executor = executor;
        this.deviceInfo = deviceInfo;
        GSON = new Gson();
    }

    /**
     * Fetches an arbitrary URL with a GET and hands the body text to the receiver. A null URL or
     * one of two characters or fewer returns with no callback at all. A URL that is not http(s)
     * after rewriting, or one OkHttp rejects, is reported synchronously through
     * generalRequestFailure. Network errors, non-2xx codes and body read failures are reported
     * later from OkHttp's callback thread.
     */
    @Override
    public void sendGeneralAsyncRequest(final int requestCode, String urlString, GeneralAsyncRequestReceiver responseReceiver) {

        // A value beginning with "//" is protocol-relative; giving it the https scheme lets it
        // pass URLUtil.isNetworkUrl below, which accepts only http and https URLs.
        if (urlString != null && urlString.length() > 2) {
            String prefix = urlString.substring(0, 2);
            if (prefix.equalsIgnoreCase("//")) {
                urlString = urlString.replace("//", "https://");
            }
        } else {
            return;
        }
        // Rejects anything that is not an http or https URL, such as a bare path or a file URL,
        // before OkHttp sees it.
        if (!URLUtil.isNetworkUrl(urlString)) {
            Timber.tag("Request").d("Send General Async Request - Invalid URL: %s", urlString);
            final String errorMessage = "General Async Request Failure - Invalid URL";
            responseReceiver.generalRequestFailure(requestCode, errorMessage, urlString);
            return;

        }
        try {
            // The User-Agent is read from the JVM's http.agent system property, so the request
            // carries the platform's default agent string instead of OkHttp's own.
            Request request = new Request.Builder()
                    .url(urlString)
                    .header("User-Agent", System.getProperty("http.agent"))
                    .build();
            // urlString is reassigned above, so the anonymous callback needs this effectively
            // final copy to capture it.
            final String finalURLString = urlString;
            // enqueue returns at once; the callback methods below run later on an OkHttp worker
            // thread, not on the caller's thread.
            generalAsyncClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    if (responseReceiver != null) {
                        responseReceiver.generalRequestFailure(requestCode, "General Request Failure", finalURLString);
                    }

                }

                @Override
                public void onResponse(Call call, Response response) {

                    // Any status outside 200 to 299 counts as a failure, and the code is appended
                    // to the message, for example "General Request Failure: 404".
                    if (!response.isSuccessful()) {

                        if (responseReceiver != null) {
                            responseReceiver.generalRequestFailure(requestCode, "General Request Failure: " + response.code(), finalURLString);
                        }

                        return;
                    }

                    // Writes every response header to standard output, one "name: value" line
                    // each, before the body is read.
                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }

                    // If reading the body throws an IOException, the receiver is told of the
                    // failure.
                    try {
                        if (responseReceiver != null) {
                            // string() reads the whole body into memory and decodes it; the
                            // receiver gets only the text, not the Response or its headers.
                            responseReceiver.generalRequestSuccess(requestCode, response.body().string());
                        }
                    } catch (IOException e) {
                        if (responseReceiver != null) {
                            responseReceiver.generalRequestFailure(requestCode, "General Request Failure", finalURLString);
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            Timber.tag("Request").d("Send General Async Request - Illegal Argument Exception for URL: %s", urlString);
            final String errorMessage = "General Async Request Failure - Illegal Argument Exception for URL";
            responseReceiver.generalRequestFailure(requestCode, errorMessage, urlString);
        }
    }

    @Override
    public NetworkRequestProvider getNetworkRequestProvider() {
        return requestProvider;
    }

    /**
     * Appends to the shared modifier list. Adding the same modifier twice makes it run twice on
     * matching requests.
     */
    @Override
    public void registerRequestModifier(RequestModifier requestModifier) {
        requestModifiers.add(requestModifier);
    }

    /**
     * Sends every entry of userIdentifiers as a parameter under its own key, so the caller decides
     * which credentials go out; the response is parsed into a UserInfo.
     */
    @Override
    public void authenticate(Map<String, String> userIdentifiers, DataReceiver<UserInfo> receiver) {

        NetworkRequest request = requestProvider.provideRequest("login");
        RequestPrototype prototype = executor.createRequestPrototype(request);
        for (Map.Entry<String, String> param : userIdentifiers.entrySet()) {
            prototype.putParameter(param.getKey(), param.getValue());
        }

        executeRequestAsync("login", prototype, new DataCallbackAdapter<>(UserInfo.class, receiver));
    }


    /**
     * Same shape as authenticate but uses the "register" request: every entry of params becomes a
     * parameter, and the body is parsed as UserInfo.
     */
    @Override
    public void register(Map<String, String> params, DataReceiver<UserInfo> receiver) {

        NetworkRequest request = requestProvider.provideRequest("register");
        RequestPrototype prototype = executor.createRequestPrototype(request);
        for (Map.Entry<String, String> param : params.entrySet()) {
            prototype.putParameter(param.getKey(), param.getValue());
        }

        executeRequestAsync("register", prototype, new DataCallbackAdapter<>(UserInfo.class, receiver));
    }

    @Override
    public void searchShow(String searchTerm, final int start, ContentReceiver<Show> receiver) {

        createAndExecuteSearchRequest(searchTerm, null, start, "search_show", receiver);
    }

    /**
     * Shared builder for the search family. It looks up the definition by requestId and adds the
     * search term as "key" and the paging offset as "start". video_type is added only when
     * non-null.
     */
    private RequestPrototype createSearchRequest(String searchTerm, String videoType, int start, String requestId) {
        final NetworkRequest request = requestProvider.provideRequest(requestId);
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("key", searchTerm)
                .putParameter("start", start);
        if (videoType != null) {
            prototype.putParameter("video_type", videoType);
        }
        return prototype;
    }

    /**
     * Builds a search prototype and sends it asynchronously under the same request id. The type
     * parameter T only fixes the element type the receiver gets through the
     * ContentCallbackAdapter.
     */
    private <T extends CODESObject> void createAndExecuteSearchRequest(final String searchTerm,
                                                                       final String videoType,
                                                                       final int start,
                                                                       final String requestId,
                                                                       final ContentReceiver<T> receiver
    ) {
        executeRequestAsync(requestId, createSearchRequest(searchTerm, videoType, start, requestId), new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Episode search is the only search wrapper that passes a video type; when type is null, no
     * video_type is sent.
     */
    @Override
    public void searchEpisode(String searchTerm, final String type, final int start, ContentReceiver<Video> receiver) {

        createAndExecuteSearchRequest(searchTerm, type, start, "search_episode", receiver);
    }

    @Override
    public void searchGame(String searchTerm, final int start, ContentReceiver<Game> receiver) {

        createAndExecuteSearchRequest(searchTerm, null, start, "search_game", receiver);
    }

    /**
     * Looks up one object by id through the general "search" request. The offset is always 0 and
     * no search key is sent.
     */
    @Override
    public void findObjectById(String id, ContentReceiver<CODESContentObject> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("search");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("start", 0);

        executeRequestAsync("search", prototype, new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void searchBook(String query, final int start, ContentReceiver<Book> receiver) {

        createAndExecuteSearchRequest(query, null, start, "search_book", receiver);
    }

    @Override
    public void searchStation(String query, final int start, ContentReceiver<RadioStation> receiver) {

        createAndExecuteSearchRequest(query, null, start, "search_station", receiver);
    }

    /**
     * Uses the "search" request with a key, the caller's offset and the given filter.
     */
    @Override
    public void searchAll(String query, final String filter, final int start, ContentReceiver<CODESObject> receiver) {

        final RequestPrototype request =
                createSearchRequest(query, null, start, "search")
                        .putParameter("filter", filter);
        executeRequestAsync("search", request, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Same parameters as searchAll, but the callback is switched with makeSynchronous and sent
     * through executeRequest rather than executeRequestAsync, so the reply comes back through the
     * executor's non-async path.
     */
    @Override
    public void globalTvSearch(String query, String filter, int start, ContentReceiver<CODESObject> receiver) {

        final RequestPrototype request = createSearchRequest(query, null, start, "search")
                .putParameter("filter", filter);
        final ContentCallbackAdapter<CODESObject> callback = new ContentCallbackAdapter<>(receiver);
        callback.makeSynchronous();
        executeRequest("search", request, callback);
    }

    /**
     * Pages through the available avatars; start is the offset of the first item wanted.
     */
    @Override
    public void getProfileAvatars(final int start, ContentReceiver<Avatar> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("profile_avatars");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("start", start);

        executeRequestAsync("profile_avatars", prototype, new ContentCallbackAdapter<>(receiver));

    }

    @Override
    public void getProfileNames(DataReceiver<UserNamesContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("profile_names");
        final RequestPrototype prototype = executor.createRequestPrototype(request);

        executeRequestAsync("profile_names", prototype, new DataCallbackAdapter<>(UserNamesContent.class, receiver));
    }


    /**
     * Records that a video started playing; a null video sends nothing. parent_meta is always
     * "search", and parent_type is left out when the video has none.
     */
    @Override
    public void incrementVideoStart(Video video) {

        if (video == null) {
            return;
        }

        final NetworkRequest request = requestProvider.provideRequest("video_start");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", video.getParentId())
                .putParameterIfNotNull("parent_type", video.getParentType())
                .putParameter("id", video.getId())
                .putParameter("parent_meta", "search")
                .putParameter("category", video.getCategory());

        executeRequestAsync("video_start", prototype, new VoidCallback());
    }


    /**
     * Reports watch progress for a video; a null video sends nothing. The prototype's existing
     * event_parameters, if any, are extended rather than replaced. The three bandwidth-related
     * fields are always the string "-1".
     */
    @Override
    public void incrementViews(Video video, int localSecondsPlayed, int totalElapsed, String deliveryFormat, String videoEncoding) {

        Timber.d("incrementViews watched: %s, elapsed: %s", localSecondsPlayed, totalElapsed);

        if (null == video) {
            return;
        }

        // Request id derived from the video by RequestIds. The same id is passed to
        // executeRequestAsync, so modifiers are matched against it.
        final String requestId = RequestIds.getIncrementViewsId(video);
        final NetworkRequest request = requestProvider.provideRequest(requestId);
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", video.getParentId())
                .putParameterIfNotNull("parent_type", video.getParentType())
                .putParameter("id", video.getId());

        JSONObject eventParameters = getEventParameters(prototype);

        eventParameters.put("seconds_watched", localSecondsPlayed);
        eventParameters.put("seconds_elapsed", totalElapsed);
        eventParameters.put("category", video.getCategory());
        eventParameters.put("type", "video");
        eventParameters.put("video_type", video.getVideoType());
        eventParameters.put("duration", String.valueOf(video.getDuration()));
        eventParameters.put("estimated_bandwidth", "-1");
        eventParameters.put("estimated_average_bitrate", "-1");
        eventParameters.put("estimated_downloaded_duration", "-1");
        eventParameters.put("delivery_format", deliveryFormat);
        eventParameters.put("video_encoding", videoEncoding);

        // For live videos, the seconds_watched set above is overwritten with 0: a live session
        // with localSecondsPlayed 120 still reports 0, with live "1". Other videos send live "0"
        // and keep the real count.
        if (video.isLive()) {
            eventParameters.put("live", "1");
            eventParameters.put("seconds_watched", 0);
        } else {
            eventParameters.put("live", "0");
        }

        // The JSONObject itself is stored as the parameter; getEventParameters reads it back the
        // same way if another step extends it.
        prototype.putParameter("event_parameters", eventParameters);

        executeRequestAsync(requestId, prototype, new VoidCallback());
    }

    /**
     * video must be non-null, because its id is read without a check. parent_id and
     * linear_channel_id are sent only when present.
     */
    @Override
    public void getVideoSegments(final Video video, ContentReceiver<CODESContentObject> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("get_video_segments");
        final RequestPrototype prototype = executor.createRequestPrototype(request);

        prototype.putParameter("id", video.getId());
        prototype.putParameterIfNotNull("parent_id", video.getParentId());
        prototype.putParameterIfNotNull("linear_channel_id", video.getLinearChannelId());

        executeRequestAsync("get_video_segments", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Reports the end of a view and asks for follow-up suggestions in one call; a null video
     * returns without calling the receiver. The payload mirrors incrementViews but uses
     * totalElapsed as seconds_watched, with no seconds_elapsed or live flag.
     */
    @Override
    public void getSuggestionsForVideo(final Video video, final String deliveryFormat, final String videoEncoding, final int totalElapsed, final DataReceiver<VideoSuggestionsContent> receiver) {

        if (video == null) {
            return;
        }

        final String requestId = RequestIds.getFinishViewId(video);
        final NetworkRequest request = requestProvider.provideRequest(requestId);
        // force_cat carries the video's category and max_res the device limit; the parent fields
        // are omitted when null.
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", video.getId())
                .putParameter("force_cat", video.getCategory())
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                .putParameterIfNotNull("parent_id", video.getParentId())
                .putParameterIfNotNull("parent_type", video.getParentType());

        JSONObject eventParameters = getEventParameters(prototype);
        eventParameters.put("seconds_watched", totalElapsed);
        eventParameters.put("category", video.getCategory());
        eventParameters.put("type", "video");
        eventParameters.put("video_type", video.getVideoType());
        eventParameters.put("duration", String.valueOf(video.getDuration()));
        eventParameters.put("estimated_bandwidth", "-1");
        eventParameters.put("estimated_average_bitrate", "-1");
        eventParameters.put("estimated_downloaded_duration", "-1");
        eventParameters.put("delivery_format", deliveryFormat);
        eventParameters.put("video_encoding", videoEncoding);

        prototype.putParameter("event_parameters", eventParameters);

        executeRequestAsync(requestId, prototype, new DataCallbackAdapter<>(VideoSuggestionsContent.class, receiver));
    }

    /**
     * Records play time for a game; a null game sends nothing. seconds_played is a top-level
     * parameter, while the event payload carries only the category and type "game".
     */
    @Override
    public void incrementGameViews(Game game, int secondsPlayed) {

        if (game == null) {
            return;
        }

        final NetworkRequest request = requestProvider.provideRequest("increment_game_views");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", game.getId())
                .putParameter("seconds_played", secondsPlayed);

        JSONObject eventParameters = getEventParameters(prototype);
        eventParameters.put("category", game.getCategory());
        eventParameters.put("type", "game");
        prototype.putParameter("event_parameters", eventParameters);

        executeRequestAsync("increment_game_views", prototype, new VoidCallback());
    }

    /**
     * Same pattern as incrementGameViews for books, with the time under "seconds" and type "book".
     */
    @Override
    public void incrementBookViews(final Book book, final int seconds) {

        if (book == null) {
            return;
        }

        final NetworkRequest request = requestProvider.provideRequest("increment_book_views");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", book.getId())
                .putParameter("seconds", seconds);

        JSONObject eventParameters = getEventParameters(prototype);
        eventParameters.put("category", book.getCategory());
        eventParameters.put("type", "book");
        prototype.putParameter("event_parameters", eventParameters);

        executeRequestAsync("increment_book_views", prototype, new VoidCallback());
    }

    /**
     * Requests the cue set for one item. The extra flags depend on global state read at call time:
     * the moderator check from UserInfoLiveData and the constants from ConfigurationManager.
     */
    @Override
    public void getCues(String id, DataReceiver<CueSetContent> receiver) {

        NetworkRequest request = requestProvider.provideRequest("get_cues");
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        // Content moderators get debug=1 added to the request.
        if (UserInfoLiveData.isContentModerator()) {
            prototype.putParameter("debug", "1");
        }
        // If no constants are loaded, the Optional is empty and both checks below fall back to
        // false. VAST support is then not announced, and the age gate counts as off.
        Optional<Constants> configuration = ConfigurationManager.getConstants();
        if (configuration.map(Constants::isVastEnabled).orElse(false)) {
            prototype.putParameter("supports_vast_url", "1");
        }

        // The advertising id is sent only when the age gate is off and the id is a non-empty
        // string.
        if (!configuration.map(Constants::isAgeGateEnabled).orElse(false)) {
            String deviceIdfa = App.getInstance().getDeviceIDFA();

            if (null != deviceIdfa && deviceIdfa.length() > 0) {
                prototype.putParameter("device_ifa", deviceIdfa);
            }
        }

        Common.DEBUG_VAST.intValue();

        executeRequestAsync("get_cues", prototype, new DataCallbackAdapter<>(CueSetContent.class, receiver));
    }

    /**
     * Adds the item to favorites; removeContentFromFavorites below is the same call against
     * favorites_delete.
     */
    @Override
    public void addContentToFavorites(final String id, ContentReceiver<CODESContentObject> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("favorites_add");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("favorites_add", prototype, new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void removeContentFromFavorites(String id, ContentReceiver<CODESContentObject> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("favorites_delete");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("favorites_delete", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * getContentForJump, getPreviousContent and getNextContent differ only in the request id that
     * RequestIds chooses. All three build their parameters with buildRequestForVideoNavigation.
     */
    @Override
    public void getContentForJump(CODESContentObject object, String totalElapsed, final String deliveryFormat, final String videoEncoding, ContentReceiver<CODESContentObject> receiver) {

        final String requestId = RequestIds.getJumpId(object);
        executeRequestAsync(requestId, buildRequestForVideoNavigation(object, totalElapsed, deliveryFormat, videoEncoding, requestId), new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void getPreviousContent(final CODESContentObject object, final String totalElapsed, final String deliveryFormat, final String videoEncoding, final ContentReceiver<CODESContentObject> receiver) {

        final String requestId = RequestIds.getPreviousContentId(object);
        executeRequestAsync(requestId, buildRequestForVideoNavigation(object, totalElapsed, deliveryFormat, videoEncoding, requestId), new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void getNextContent(final CODESContentObject object, final String totalElapsed, final String deliveryFormat, final String videoEncoding, final ContentReceiver<CODESContentObject> receiver) {

        final String requestId = RequestIds.getNextContentId(object);
        executeRequestAsync(requestId, buildRequestForVideoNavigation(object, totalElapsed, deliveryFormat, videoEncoding, requestId), new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Sends only the recipient email to the share request; no reply is used.
     */
    @Override
    public void shareApp(String email) {

        final NetworkRequest request = requestProvider.provideRequest("share_this_app");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("email", email);

        executeRequestAsync("share_this_app", prototype, new VoidCallback());
    }

    /**
     * Reports an ad event. placement becomes "type" and offset becomes the top-level
     * seconds_watched. With a null object, only those two parameters are sent and there is no
     * event_parameters.
     */
    @Override
    public void registerAdEvent(final CODESContentObject object, final String placement, final String event, final String guid, int offset) {

        final NetworkRequest request = requestProvider.provideRequest("register_ad_event");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("type", placement)
                .putParameter("seconds_watched", offset);

        if (null != object) {
            // The object's typename is lowercased for the payload. The parent and association
            // fields are added with putOpt, unlike the id, type, event and pingback_key, which
            // always use put.
            JSONObject eventParameters = new JSONObject()
                    .put("id", object.getId())
                    .put("type", object.getType().getTypename().toLowerCase())
                    .put("event", event)
                    .put("pingback_key", guid)
                    .putOpt("parent_id", object.getParentId())
                    .putOpt("parent_type", object.getParentType())
                    .putOpt("association_type", object.getAssociationType())
                    .putOpt("association_parent_id", object.getAssociationParentId())
                    .putOpt("association_parent_type", object.getAssociationParentType())
                    .putOpt("association_parent_name", object.getAssociationParentName());

            // ad_index comes from the ad currently parsed in ContentManager's VAST; with no
            // current VAST or no parsed ad it is 0.
            VAST vast = ContentManager.getInstance().getCurrentVAST();
            eventParameters.put("ad_index", vast != null && vast.mParsedAd != null
                    ? vast.mParsedAd.getAdIndex()
                    : 0
            );

            prototype.putParameter("event_parameters", eventParameters);
        }

        executeRequestAsync("register_ad_event", prototype, new VoidCallback());
    }

    /**
     * Reports whether a VAST ad request ended with a played ad. object must be non-null, since its
     * id and type are read without a check. success is "1" or "0" depending on adPlayed.
     */
    @Override
    public void registerVASTFill(final CODESContentObject object, final String eventPlacement, final String guid, final boolean adPlayed, List<HashMap<String, Object>> ads) {

        final String success = adPlayed ? "1" : "0";

        final NetworkRequest request = requestProvider.provideRequest("register_vast_fill");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("type", eventPlacement);
        JSONObject eventParameters = new JSONObject();
        eventParameters.put("id", object.getId());
        eventParameters.put("type", object.getType().getTypename().toLowerCase());
        eventParameters.put("pingback_key", guid);
        eventParameters.put("success", success);
        // ads and num_ads are added only for a non-empty list, and num_ads is the count as text:
        // three ads give "3".
        if (ads != null && ads.size() > 0) {
            eventParameters.put("ads", ads);
            eventParameters.put("num_ads", String.valueOf(ads.size()));
        }

        if (object.getParentId() != null) {
            eventParameters.put("parent_id", object.getParentId());
        }
        if (object.getParentType() != null) {
            eventParameters.put("parent_type", object.getParentType());
        }

        // Unlike the other event reporters here, the payload is stored as its string form instead
        // of as a JSONObject.
        prototype.putParameter("event_parameters", eventParameters.toString());

        executeRequestAsync("register_vast_fill", prototype, new VoidCallback());
    }


    /**
     * Sends the new avatar URL and screen name together; the updated user comes back as UserInfo.
     */
    @Override
    public void updateProfile(String profileName, final String avatarUrl, DataReceiver<UserInfo> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("profile_update");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("avatar", avatarUrl)
                .putParameter("screenname", profileName);

        executeRequestAsync("profile_update", prototype, new DataCallbackAdapter<>(UserInfo.class, receiver));

    }

    /**
     * Loads a page of a show's items. When relatedMax is above 0, it also asks for suggested
     * related objects, with r_max set to relatedMax. The related lookup uses the show as r_id and
     * relatedEntityId as the category parent, or "0" when relatedEntityId is null or empty.
     */
    @Override
    public void getEpisodesForShow(String parentId, String parentType,
                                   Map<String, String> seasonInfo, int start,
                                   String relatedEntityId, final int relatedMax, DataReceiver<ShowAssetsContent> receiver) {

        String rParentId = ("0");
        if (null != relatedEntityId && relatedEntityId.length() != 0) {
            rParentId = relatedEntityId;
        }

        NetworkRequest request = requestProvider.provideRequest("assets_show");
        // getrelatedobjects is derived from relatedMax > 0 through
        // RequestParameters.Values.booleanAsInt, so a relatedMax of 0 switches related objects
        // off.
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("start", start)
                .putParameter("parent_id", parentId)
                .putParameter("parent_type", parentType)
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                .putParameter("getrelatedobjects", RequestParameters.Values.booleanAsInt(relatedMax > 0))
                .putParameter("r_object_relation", "suggested")
                .putParameter("r_max", relatedMax)
                .putParameter("r_id", parentId)
                .putParameter("r_parent_id", rParentId)
                .putParameter("r_parent_type", "category");

        // Copies whatever image_width the prototype has at this point to r_image_width. Modifiers
        // run later, inside executeRequestAsync, so an image_width that a modifier adds is not
        // copied.
        prototype.putParameter("r_image_width", prototype.getParameter("image_width"));

        // Season grouping is optional. When a map is given, both group_filter and group_by are
        // read from it by key.
        if (seasonInfo != null) {
            prototype.putParameter("group_filter", seasonInfo.get("group_filter"));
            prototype.putParameter("group_by", seasonInfo.get("group_by"));
        }

        // Messages are requested only for the first page, start 0, and only when MessageManager
        // wants a message for this show's id.
        if (MessageManager.getInstance().shouldShowMessageForContext(parentId) && start == 0) {
            prototype.putParameter("add_messages", 1);
        }

        executeRequestAsync("assets_show", prototype, new DataCallbackAdapter<>(ShowAssetsContent.class, receiver));
    }

    /**
     * Same related-items setup as getEpisodesForShow, but relatedEntityId is sent as given with no
     * "0" default, and no messages are requested.
     */
    @Override
    public void getCollectionAssets(String id, String type, Map<String, String> seasonInfo, int start, String relatedEntityId, final int relatedMax, DataReceiver<ShowAssetsContent> receiver) {

        NetworkRequest request = requestProvider.provideRequest("assets_collection");
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", id)
                .putParameter("parent_type", type)
                .putParameter("start", start)
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                .putParameter("getrelatedobjects", RequestParameters.Values.booleanAsInt(relatedMax > 0))
                .putParameter("r_object_relation", "suggested")
                .putParameter("r_max", relatedMax)
                .putParameter("r_id", id)
                .putParameter("r_parent_id", relatedEntityId)
                .putParameter("r_parent_type", "category");
        prototype.putParameter("r_image_width", prototype.getParameter("image_width"));

        if (seasonInfo != null) {
            prototype.putParameter("group_filter", seasonInfo.get("group_filter"));
            prototype.putParameter("group_by", seasonInfo.get("group_by"));
        }

        executeRequestAsync("assets_collection", prototype, new DataCallbackAdapter<>(ShowAssetsContent.class, receiver));
    }

    /**
     * Pages through a playlist's items with optional season grouping. No related items and no
     * max_res are requested.
     */
    @Override
    public void getPlaylistItems(String id, String playlistType,
                                 Map<String, String> seasonInfo, int start,
                                 DataReceiver<ExtendedPlaylistContent> receiver) {

        NetworkRequest request = requestProvider.provideRequest("assets_playlist");
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", id)
                .putParameter("parent_type", playlistType)
                .putParameter("start", start);

        if (seasonInfo != null) {
            prototype.putParameter("group_filter", seasonInfo.get("group_filter"));
            prototype.putParameter("group_by", seasonInfo.get("group_by"));
        }

        executeRequestAsync("assets_playlist", prototype, new DataCallbackAdapter<>(ExtendedPlaylistContent.class, receiver));

    }

    /**
     * Registers a push token, with force sent as force_registration. email is sent only when
     * non-empty and not the placeholder "device_id" in any letter case. Like globalTvSearch, this
     * call uses the synchronous callback and executeRequest.
     */
    @Override
    public void registerPushDevice(String token, String email, boolean force, DataReceiver<BooleanContent> receiver) {

        NetworkRequest request = requestProvider.provideRequest("register_push_device");
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("force_registration", RequestParameters.Values.booleanAsInt(force))
                .putParameter("token", token);
        if (null != email && email.length() > 0 && !email.equalsIgnoreCase("device_id")) {
            prototype.putParameter("email", email);
        }

        OperationStatusCallbackAdapter callback = new OperationStatusCallbackAdapter(receiver);
        callback.makeSynchronous();
        executeRequest("register_push_device", prototype, callback);
    }

    /**
     * Pages through the user's playlists, starting at offset start.
     */
    @Override
    public void getPlaylists(final int start, ContentReceiver<CODESPlaylist> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("playlists");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("start", start);

        executeRequestAsync("playlists", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Adds one item to an existing playlist; the reply is reduced to an operation status.
     */
    @Override
    public void addContentToPlaylist(String playlistId, String playlistType, String contentId, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("playlists_add");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", playlistId)
                .putParameterIfNotNull("parent_type", playlistType)
                .putParameter("id", contentId);

        executeRequestAsync("playlists_add", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    /**
     * Removal parses the reply into a PlaylistOperationResponse rather than a BooleanContent
     * status.
     */
    @Override
    public void removeContentFromPlaylist(String playlistId, String playlistType, String contentId, DataReceiver<PlaylistOperationResponse> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("playlists_delete");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("parent_id", playlistId)
                .putParameterIfNotNull("parent_type", playlistType)
                .putParameter("id", contentId);

        executeRequestAsync("playlists_delete", prototype, new DataCallbackAdapter<>(PlaylistOperationResponse.class, receiver));
    }

    /**
     * Asks for upload permission; no parameters are added here.
     */
    @Override
    public void checkUploadPermissions(DataReceiver<PermissionCheckContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("permission_upload");
        final RequestPrototype prototype = executor.createRequestPrototype(request);

        executeRequestAsync("permission_upload", prototype, new DataCallbackAdapter<>(PermissionCheckContent.class, receiver));
    }

    /**
     * Uses the same form_post_handler request as sendForm and sendEditProfileForm, with the fields
     * fixed to email, token and form.
     */
    @Override
    public void sendParentEmail(String email, String formName, String token, DataReceiver<PermissionCheckContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("form_post_handler");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("email", email)
                .putParameter("token", token)
                .putParameter("form", formName);

        executeRequestAsync("form_post_handler", prototype, new DataCallbackAdapter<>(PermissionCheckContent.class, receiver));
    }

    /**
     * Generic form post: the token is added first, then every entry of params as its own
     * parameter.
     */
    @Override
    public void sendForm(Map<String, String> params, String token, DataReceiver<PermissionCheckContent> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("form_post_handler");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("token", token);

        for (Map.Entry<String, String> pair : params.entrySet()) {
            prototype.putParameter(pair.getKey(), pair.getValue());
        }

        executeRequestAsync("form_post_handler", prototype, new DataCallbackAdapter<>(PermissionCheckContent.class, receiver));
    }

    /**
     * Same request as sendForm, but the reply is parsed as the updated UserInfo instead of a
     * PermissionCheckContent.
     */
    @Override
    public void sendEditProfileForm(Map<String, String> params, final String token, final DataReceiver<UserInfo> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("form_post_handler");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("token", token);

        for (Map.Entry<String, String> pair : params.entrySet()) {
            prototype.putParameter(pair.getKey(), pair.getValue());
        }

        executeRequestAsync("form_post_handler", prototype, new DataCallbackAdapter<>(UserInfo.class, receiver));
    }

    /**
     * Fetches a token for formName through form_get_handler; the reply is parsed as a
     * PermissionCheckContent.
     */
    @Override
    public void getToken(String formName, DataReceiver<PermissionCheckContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("form_get_handler");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("form", formName);

        executeRequestAsync("form_get_handler", prototype, new DataCallbackAdapter<>(PermissionCheckContent.class, receiver));
    }

    @Override
    public void createPlaylist(final String playlistName, final String contentId, final DataReceiver<ExtendedPlaylistContent> receiver) {
        // Creating a playlist reuses the "playlists_add" endpoint. The content id goes in "id"
        // and the name in "parent_name", with no "parent_id".
        final NetworkRequest request = requestProvider.provideRequest("playlists_add");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", contentId)
                .putParameter("parent_name", playlistName);

        executeRequestAsync("playlists_add", prototype, new DataCallbackAdapter<>(ExtendedPlaylistContent.class, receiver));
    }

    /**
     * Uploads a recorded video as a multipart body. The part's MIME type, field name and file name
     * come from the request definition's extended parameters, not from the file itself.
     */
    @Override
    public void uploadVideo(File videoFile, String name, String description, FileUploadProgressListener progressListener, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("upload_user_video");
        final Map<String, String> extended = request.getExtendedParameters();
        final String mimeType = extended.get("mime_type");
        final String dataPartName = extended.get("name");
        final String fileName = extended.get("file_name");

        final RequestPrototype prototype = UploadVideoRequestPrototype
                .buildFrom(executor.createRequestPrototype(request))
                .setContentType(mimeType)
                .setProgressListener(progressListener)
                .setSourceFile(videoFile)
                .setDataPartName(dataPartName)
                .setFilename(fileName);

        // The title and description travel as ordinary parameters next to the file part.
        prototype.putParameter("name", name)
                .putParameter("description", description);

        executeRequestAsync("upload_user_video", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    /**
     * Likes a track for a given provider; only the operation status comes back.
     */
    @Override
    public void likeRadioTrack(final String trackId, final String provider, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("radio_like");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("track_id", trackId)
                .putParameter("provider", provider);

        executeRequestAsync("radio_like", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    /**
     * radioAdvance and radioPlay share radioPlayOrAdvance and differ only in the request id they
     * pass.
     */
    @Override
    public void radioAdvance(String stationId, String provider, boolean skip, boolean mp3, ContentReceiver<RadioTrack> receiver) {
        radioPlayOrAdvance("radio_advance", stationId, provider, skip, mp3, receiver);
    }

    @Override
    public void radioPlay(String stationId, String provider, boolean skip, boolean mp3, ContentReceiver<RadioTrack> receiver) {
        radioPlayOrAdvance("radio_play", stationId, provider, skip, mp3, receiver);
    }

    /**
     * Fetches the messages for one context string.
     */
    @Override
    public void getMessages(String context, ContentReceiver<Message> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("messages");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("context", context);

        executeRequestAsync("messages", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Every section getter below uses the single get_section request. They differ in section_id
     * and the extra keys they add.
     */
    @Override
    public void getSection(final String id, final String sectionId, DataReceiver<SectionContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("get_section");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("section_id", sectionId);

        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));
    }

    /**
     * Poll section: section_id is fixed to "poll", the mode is passed through, and the parent
     * fields are optional.
     */
    @Override
    public void getPollSection(final String id, final String pollMode, String parentId, String parentType, DataReceiver<SectionContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("get_section");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("section_id", "poll")
                .putParameter("poll_mode", pollMode)
                .putParameterIfNotNull("parent_id", parentId)
                .putParameterIfNotNull("parent_type", parentType);
        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));
    }

    /**
     * Casts a vote, with voteId sent as choice_id. Messages are requested when MessageManager
     * wants one for the fixed context "vote".
     */
    @Override
    public void vote(String id, String voteId, String parentId, String parentType, DataReceiver<VoteContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("vote");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("choice_id", voteId)
                .putParameterIfNotNull("parent_id", parentId)
                .putParameterIfNotNull("parent_type", parentType);

        if (MessageManager.getInstance().shouldShowMessageForContext("vote")) {
            prototype.putParameter("add_messages", 1);
        }

        executeRequestAsync("vote", prototype, new DataCallbackAdapter<>(VoteContent.class, receiver));
    }

    /**
     * The leaderboard needs no id, only section_id.
     */
    @Override
    public void getLeaderBoardSection(DataReceiver<SectionContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("get_section");
        final RequestPrototype prototype = executor.createRequestPrototype(request).putParameter("section_id", "leaderboard");

        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));
    }

    /**
     * User and user-stats sections send the user id together with their fixed section_id.
     */
    @Override
    public void getUserSection(String id, DataReceiver<SectionContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("get_section");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("section_id", "user");

        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));
    }

    @Override
    public void getUserStatsSection(String id, DataReceiver<SectionContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("get_section");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("section_id", "user_stats");

        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));

    }

    /**
     * Follow and unfollow use separate requests that carry only the user id; both report an
     * operation status.
     */
    @Override
    public void followUser(String id, DataReceiver<BooleanContent> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("follow_user");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("follow_user", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    @Override
    public void unFollowUser(String id, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("unfollow_user");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("unfollow_user", prototype, new OperationStatusCallbackAdapter(receiver));

    }

    /**
     * Deleting and reporting a post send only its id and report an operation status.
     */
    @Override
    public void deletePost(String id, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("delete_post");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("delete_post", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    @Override
    public void reportPost(String id, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("report_post");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id);

        executeRequestAsync("report_post", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    /**
     * Sends each reaction's enabled state as a JSON array string; reactions itself must be
     * non-null. Null entries and reactions without an id are skipped. For example, a reaction with
     * id "a" that is on, a null entry, and a reaction with a null id give one array entry, with id
     * "a" and enabled "1".
     */
    @Override
    public void updateReactions(String id, List<Reaction> reactions, ContentReceiver<CODESObject> receiver) {
        final JSONArray reactionsJson = new JSONArray();
        for (final Reaction reaction : reactions) {
            if (null != reaction && null != reaction.getId()) {
                final JSONObject json = new JSONObject();
                json.put("id", reaction.getId());
                json.put("enabled", reaction.isReactionEnabled() ? "1" : "0");
                reactionsJson.put(json);
            }
        }

        final NetworkRequest request = requestProvider.provideRequest("update_reactions");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", id)
                .putParameter("reactions", reactionsJson.toString());

        executeRequestAsync("update_reactions", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Uploads a profile picture as a multipart file, also sending the file name as the "name"
     * parameter. The updated user comes back through the content adapter.
     */
    @Override
    public void uploadAvatar(File source, String filename, ContentReceiver<UserInfo> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("upload_profile_avatar");

        RequestPrototype prototype = UploadProfileImagePrototype
                .buildFrom(executor.createRequestPrototype(request))
                .setSourceFile(source)
                .setFilename(filename);

        prototype.putParameter("name", filename);

        executeRequestAsync("upload_profile_avatar", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Same as uploadAvatar, but against the upload_profile_background request.
     */
    @Override
    public void uploadProfileBackground(File source, String filename, ContentReceiver<UserInfo> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("upload_profile_background");

        RequestPrototype prototype = UploadProfileImagePrototype
                .buildFrom(executor.createRequestPrototype(request))
                .setSourceFile(source)
                .setFilename(filename);

        prototype.putParameter("name", filename);

        executeRequestAsync("upload_profile_background", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Requests the startup configuration. It uses a GetConfigurationRequest built in code instead
     * of a definition from the provider, and an empty request id. Only modifiers whose
     * shouldBeApplied accepts "" change it.
     */
    @Override
    public void loadInitialConfiguration(DataReceiver<InitialConfigurationContent> receiver) {

        RequestPrototype prototype = executor.createRequestPrototype(new GetConfigurationRequest());
        final Optional<Theme> theme = ConfigurationManager.getTheme();

        // When a theme is loaded, its content thumbnail width becomes image_width if non-null.
        theme.map(Theme::getContentThumbWidth)
                .ifPresent(width -> prototype.putParameterIfNotNull("image_width", width));
        // Banners are requested only when the theme enables them. The theme's banner height is a
        // percentage of the screen, which getBannerHeight converts to pixels and which is sent as
        // b_image_height.
        theme.filter(Theme::isBannerEnabled)
                .map(Theme::getBannerHeight)
                .map(this::getBannerHeight)
                .ifPresent(width -> {
                    prototype.putParameter("banners", "1");
                    prototype.putParameter("b_image_height", Integer.toString(width));
                });

        executeRequestAsync("", prototype, new DataCallbackAdapter<>(InitialConfigurationContent.class, receiver));
    }

    /**
     * Converts a percentage of screen height into pixels, with the height capped at
     * FULL_HD_HEIGHT. A 2400-pixel screen at 10 percent gives min(2400, 1080) = 1080, then 108. A
     * 720-pixel screen at 12.5 percent gives 90. The cast truncates, so 1080 at 33.3 percent gives
     * 359.
     */
    private int getBannerHeight(float heightPercent) {
        int currentCapableResolution = Math.min(App.getInstance().getDeviceSize().y, FULL_HD_HEIGHT);

        return (int) (currentCapableResolution * (heightPercent / 100.0));
    }

    /**
     * Deleting and reporting a comment send the comment id as "id" and its post as post_id.
     */
    @Override
    public void deleteComment(String postId, String commentId, DataReceiver<BooleanContent> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("delete_comment");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", commentId)
                .putParameter("post_id", postId);

        executeRequestAsync("delete_comment", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    @Override
    public void reportComment(String postId, String commentId, DataReceiver<BooleanContent> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("report_comment");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("post_id", postId)
                .putParameter("id", commentId);

        executeRequestAsync("report_comment", prototype, new OperationStatusCallbackAdapter(receiver));
    }

    /**
     * Adds a comment to the post with this primary id, copying the post's category.
     */
    @Override
    public void addComment(String commentText, Post post, ContentReceiver<Comment> receiver) {

        final NetworkRequest request = requestProvider.provideRequest("add_comment");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("id", post.getPrimaryId())
                .putParameter("category", post.getCategory())
                .putParameter("body", commentText);

        executeRequestAsync("add_comment", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * A query made only of digits is sent as an id, anything else as a search key: "12345" becomes
     * id and "cats" becomes key. section_filter is added only for a non-empty filter.
     */
    @Override
    public void getSearchSection(String query, String filter, final String sectionId, final DataReceiver<SectionContent> receiver) {

        NetworkRequest request = requestProvider.provideRequest("get_section");
        RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("section_id", sectionId);

        if (TextUtils.isDigitsOnly(query)) {
            prototype.putParameter("id", query);
        } else {
            prototype.putParameter("key", query);
        }

        if (!TextUtils.isEmpty(filter)) {
            prototype.putParameter("section_filter", filter);
        }

        executeRequestAsync("get_section", prototype, new DataCallbackAdapter<>(SectionContent.class, receiver));
    }

    /**
     * Asks the server to build a preview for url; the result arrives as Link content.
     */
    @Override
    public void generateLinkPreview(final String url, final ContentReceiver<Link> receiver) {
        final NetworkRequest request = requestProvider.provideRequest("generate_link_preview");
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("link_url", url);

        executeRequestAsync("generate_link_preview", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Builds a multipart post: text fields first, then an optional link, then one file part per
     * attachment. The repost and category are sent by their primary ids and left out when absent.
     */
    @Override
    public void createPost(UploadPost post, ContentReceiver<Post> receiver) {

        NetworkRequest request = requestProvider.provideRequest("create_post");

        // UploadAttachmentsPrototype wraps the created prototype so file parts can be added with
        // addPart alongside normal parameters.
        UploadAttachmentsPrototype prototype = UploadAttachmentsPrototype
                .buildFrom(executor.createRequestPrototype(request));

        prototype.putParameter("body", post.getBody());
        prototype.putParameter("post_type", post.getPostType());
        prototype.putParameterIfNotNull("repost_id",
                post.getRepostItem() != null ? post.getRepostItem().getPrimaryId() : null);
        prototype.putParameterIfNotNull("category",
                post.getCategory() != null ? post.getCategory().getPrimaryId() : null);

        final Link link = post.getLink();
        // link.getLinkUrl() must be non-null whenever a link is set. link_url is form-encoded as
        // UTF-8, so "a b&c" is sent as "a+b%26c". The link is also serialized with GsonFactory's
        // Gson and wrapped in square brackets as a one-element JSON array in payload.
        if (link != null && !link.getLinkUrl().isEmpty()) {
            try {
                prototype.putParameterIfNotNull("link_url", URLEncoder.encode(link.getLinkUrl(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, link_url is not set, but payload is still added.
                e.printStackTrace();
            }
            prototype.putParameterIfNotNull("payload", String.format("[%1$s]",
                    GsonFactory.createGson().toJson(link)));
        }
        // File names start with the current user's primary id. With no user loaded, the prefix is
        // empty and the part builders replace it with "0".
        final UserInfo userInfo = UserInfoLiveData.instance().getValue();
        final String imageNamePrefix = userInfo != null ? userInfo.getPrimaryId() : "";

        final List<MediaItem> attachments = post.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {

            // The index i goes into each file name, so attachments named in the same millisecond
            // still get different names.
            for (int i = 0; i < attachments.size(); i++) {
                final MediaItem attachment = attachments.get(i);

                if (attachment.isVideo()) {
                    addVideoAttachmentPart(imageNamePrefix, prototype, attachment, i);
                } else {
                    addImageAttachmentPart(imageNamePrefix, prototype, attachment, i);
                }

            }
        }

        executeRequestAsync("create_post", prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Adds a video file part. The MIME type comes from the extension through MimeTypeMap,
     * defaulting to video/mp4 when unknown. The name has the form
     * video_<user>_<millis>_<index>.<ext>: user 42, index 1 and extension mov give
     * video_42_<millis>_1.mov, and an empty extension becomes mp4. The file is sent from its URI
     * path as stored.
     */
    private void addVideoAttachmentPart(String userInfo, UploadAttachmentsPrototype prototype, MediaItem attachment, int indexOfAttachment) {

        final String extension = Utils.getFileExtension(attachment.getFileUri());
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String videoType = mime.getMimeTypeFromExtension(extension);
        if (videoType == null) {
            videoType = "video/mp4";
        }

        final String fileName = String.format(Locale.getDefault(), "video_%1$s_%2$d_%3$d.%4$s",
                userInfo.isEmpty() ? "0" : userInfo,
                System.currentTimeMillis(),
                indexOfAttachment,
                TextUtils.isEmpty(extension) ? "mp4" : extension);

        final File file = new File(attachment.getFileUri());
        final MediaType mediaType = MediaType.parse(videoType);

        prototype.addPart(fileName, mediaType, file);
        // Video attachments also set thumbnail_format, taken from the square record format, and
        // duration.
        prototype.putParameter("thumbnail_format", RecordFormat.SQUARE.getThumbnailFormat());
        prototype.putParameter("duration", getVideoDuration(attachment));
    }

    /**
     * Returns the duration in whole seconds as text, truncated, so 45900 ms gives "45". When
     * getDurationMillis yields null, the Optional is empty and "30" is returned.
     */
    private String getVideoDuration(MediaItem attachment) {
        return Optional.of(attachment)
                .map(MediaItem::getDurationMillis)
                .map(TimeUnit.MILLISECONDS::toSeconds)
                .map(Object::toString)
                .orElse("30");
    }

    /**
     * Image counterpart of addVideoAttachmentPart. Its fallbacks are image/jpeg and jpg, and its
     * name starts with image_. The file is first passed through BitmapUtils.prepareImageFile under
     * that name rather than sent from the original path.
     */
    private void addImageAttachmentPart(String userInfo, UploadAttachmentsPrototype prototype, MediaItem attachment, int indexOfAttachment) {
        final String extension = Utils.getFileExtension(attachment.getFileUri());

        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String imageType = mime.getMimeTypeFromExtension(extension);
        if (imageType == null) {
            imageType = "image/jpeg";
        }

        final String fileName = String.format(Locale.getDefault(), "image_%1$s_%2$d_%3$d.%4$s",
                userInfo.isEmpty() ? "0" : userInfo,
                System.currentTimeMillis(),
                indexOfAttachment,
                TextUtils.isEmpty(extension) ? "jpg" : extension);
        final File file = BitmapUtils.prepareImageFile(App.getInstance(), attachment, fileName);
        final MediaType mediaType = MediaType.parse(imageType);

        prototype.addPart(fileName, mediaType, file);
    }

    /**
     * requestModifier holds the request id here; it is used both to look up the definition and to
     * match modifiers. skip and mp3 are sent through booleanAsInt.
     */
    private void radioPlayOrAdvance(final String requestModifier,
                                    final String stationId,
                                    final String provider,
                                    boolean skip,
                                    boolean mp3,
                                    ContentReceiver<RadioTrack> receiver) {

        final NetworkRequest request = requestProvider.provideRequest(requestModifier);
        final RequestPrototype prototype = executor.createRequestPrototype(request)
                .putParameter("station_id", stationId)
                .putParameter("provider", provider)
                .putParameter("skip", RequestParameters.Values.booleanAsInt(skip))
                .putParameter("mp3", RequestParameters.Values.booleanAsInt(mp3));

        executeRequestAsync(requestModifier, prototype, new ContentCallbackAdapter<>(receiver));
    }

    /**
     * Shared parameter builder for jump, previous and next. With a null object, the prototype is
     * returned with no parameters added. Otherwise the ids are added when present, and the event
     * payload always has type "video". The video-specific fields are added only when
     * ObjectType.VIDEO matches the object, and the cast to Video relies on that check.
     */
    private RequestPrototype buildRequestForVideoNavigation(CODESContentObject object, String totalElapsed, String deliveryFormat, String videoEncoding, String requestId) {
        final NetworkRequest request = requestProvider.provideRequest(requestId);
        final RequestPrototype prototype = executor.createRequestPrototype(request);

        if (null != object) {
            prototype.putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                    .putParameterIfNotNull("parent_id", object.getParentId())
                    .putParameterIfNotNull("parent_type", object.getParentType())
                    .putParameterIfNotNull("id", object.getId());

            JSONObject eventParameters = getEventParameters(prototype);

            // seconds_watched is the caller's string as given, left out when null.
            if (totalElapsed != null) {
                eventParameters.put("seconds_watched", totalElapsed);
            }

            eventParameters.put("category", object.getCategory());
            eventParameters.put("type", "video");
            if (ObjectType.VIDEO.isTypeFor(object)) {
                Video video = (Video) object;
                eventParameters.put("video_type", video.getVideoType());
                eventParameters.put("duration", String.valueOf(video.getDuration()));
                eventParameters.put("estimated_bandwidth", "-1");
                eventParameters.put("estimated_average_bitrate", "-1");
                eventParameters.put("estimated_downloaded_duration", "-1");
                // Delivery format and encoding are optional here, while incrementViews and
                // getSuggestionsForVideo always put them.
                if (null != deliveryFormat) {
                    eventParameters.put("delivery_format", deliveryFormat);
                }
                if (null != videoEncoding) {
                    eventParameters.put("video_encoding", videoEncoding);
                }
            }

            prototype.putParameter("event_parameters", eventParameters);
        }
        return prototype;
    }

    /**
     * Starts the event payload from the prototype's existing event_parameters value, parsed as
     * JSON, so earlier keys are kept unless the caller puts the same key again. Without an
     * existing value, an empty object is used. An existing value must be valid JSON text.
     */
    private JSONObject getEventParameters(RequestPrototype prototype) {
        if (prototype.getParameter("event_parameters") != null)
            return new JSONObject(prototype.getParameter("event_parameters"));
        else return new JSONObject();
    }


    /**
     * Runs each registered modifier whose shouldBeApplied accepts requestID, in registration
     * order. Each one changes the same prototype in place before it is sent.
     */
    private void applyRequestModifiers(String requestID, RequestPrototype requestPrototype) {
        StreamSupport.stream(requestModifiers)
                .filter(modifier -> modifier.shouldBeApplied(requestID))
                .forEachOrdered(modifier -> modifier.modifyRequest(requestPrototype));
    }

    /**
     * Async API calls go through here, so modifiers run just before the executor sends the
     * prototype. Calling executor.executeRequestAsync directly skips them.
     */
    private void executeRequestAsync(String requestID, RequestPrototype requestPrototype, Callback callback) {
        applyRequestModifiers(requestID, requestPrototype);
        executor.executeRequestAsync(requestPrototype, callback);
    }

    /**
     * Non-async counterpart, used by globalTvSearch and registerPushDevice, with the same modifier
     * step.
     */
    private void executeRequest(String requestID, RequestPrototype requestPrototype, Callback callback) {
        applyRequestModifiers(requestID, requestPrototype);
        executor.executeRequest(requestPrototype, callback);
    }

    /**
     * Sends a cue log built from a request definition supplied by the caller. Its parameters are
     * run through RequestModifyHelper.prepareLogParameters with the playback position and elapsed
     * time. If the definition has no parameters, the method returns without sending and without
     * calling the receiver.
     */
    @Override
    public void sendCueLogAsync(final NetworkRequest serverRequest, final String playbackPosition,
                                final String elapsedTime, DataReceiver<BooleanContent> receiver) {
        RequestPrototype prototype = executor.createRequestPrototype(serverRequest);
        Map<String, String> innerParameters = serverRequest.getParameters();

        if (innerParameters.isEmpty()) return;

        Map<String, String> parameterMap =
                RequestModifyHelper.prepareLogParameters(innerParameters, playbackPosition, elapsedTime);

        // restore all parameters, "event_parameters" - should be serialized into string
        for (Map.Entry<String, String> param : parameterMap.entrySet()) {
            if (!param.getKey().equals("event_parameters")) {
                prototype.putParameter(param.getKey(), param.getValue());
            } else {
                String eventParamStr = parameterMap.get("event_parameters");
                // The event_parameters value is a JSON string, so it is decoded into a map, run
                // through prepareLogParameters in the same way, and encoded back to a string. This
                // applies the log values inside the nested payload too.
                Map<String, String> parameterMapFromString = GSON.fromJson(eventParamStr,
                        new HashMap<String, String>().getClass());
                prototype.putParameter("event_parameters",
                        GSON.toJson(
                                RequestModifyHelper.prepareLogParameters(parameterMapFromString, playbackPosition, elapsedTime)
                        ));
            }
        }

        // Sent directly through the executor, so registered request modifiers are not applied to
        // cue logs.
        executor.executeRequestAsync(prototype, new OperationStatusCallbackAdapter(receiver));
    }
}
