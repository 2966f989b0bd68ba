package com.prinorix.network;

import com.prinorix.entity.Avatar;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Game;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.social.Reaction;
import com.prinorix.entity.upload.UploadPost;
import com.prinorix.manager.configuration.NetworkRequest;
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
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.RequestModifier;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous client for the backend; results are delivered through DataReceiver or
 * ContentReceiver callbacks rather than return values.
 */
public interface ApiClient {

    void getCues(String cuePointID, DataReceiver<CueSetContent> receiver);

    /**
     * The JSON payload is sent using the given request definition and success is reported through
     * a BooleanContent.
     */
    void sendCueLogAsync(NetworkRequest logCuePointAction, String cuePointID, String jsonData, DataReceiver<BooleanContent> localReceiver);

    void loadInitialConfiguration(DataReceiver<InitialConfigurationContent> receiver);

    /**
     * The parameter map is passed through as the credentials for the call, and the signed-in user
     * arrives in the receiver.
     */
    void authenticate(Map<String, String> parameters, DataReceiver<UserInfo> receiver);

    void sendParentEmail(String parentData, String userId, String nextScreen, DataReceiver<PermissionCheckContent> localReceiver);

    void checkUploadPermissions(DataReceiver<PermissionCheckContent> receiver);

    /**
     * The listener reports upload progress as a whole percentage while the file body is written.
     */
    void uploadVideo(File patientFile, String title, String description, FileUploadProgressListener uploadProgressListener, DataReceiver<BooleanContent> localReceiver);

    /**
     * searches all content types
     * @param query string
     * @param filter string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchAll(String query, String filter, int limit, ContentReceiver<CODESObject> receiver);

    /**
     * global tv search
     * @param query string
     * @param filter string
     * @param limit int
     * @param receiver receiver callback
     */
    void globalTvSearch(String query, String filter, int limit, ContentReceiver<CODESObject> receiver);

    /**
     * searches for videos
     * @param query string
     * @param filter string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchEpisode(String query, String filter, int limit, ContentReceiver<Video> receiver);

    /**
     * searches for shows
     * @param query string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchShow(String query, int limit, ContentReceiver<Show> receiver);

    /**
     * searches for games
     * @param query string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchGame(String query, int limit, ContentReceiver<Game> receiver);

    /**
     * searches for books
     * @param query string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchBook(String query, int limit, ContentReceiver<Book> receiver);

    /**
     * searches for radio stations
     * @param query string
     * @param limit int
     * @param receiver receiver callback
     */
    void searchStation(String query, int limit, ContentReceiver<RadioStation> receiver);

    void sendEditProfileForm(Map<String, String> postData, String extraText, DataReceiver<UserInfo> localReceiver);

    void sendForm(Map<String, String> formData, String localNextScreen, DataReceiver<PermissionCheckContent> localReceiver);

    /**
     * Any content type may come back, so callers must check the concrete type of each object
     * received.
     */
    void findObjectById(String idParam, ContentReceiver<CODESContentObject> receiver);

    void getUserSection(String userId, DataReceiver<SectionContent> receiver);

    /**
     * The XHR argument is the query string that goes along with the rel url.
     */
    void getSection(String rel, String XHR, DataReceiver<SectionContent> receiver);

    void getLeaderBoardSection(DataReceiver<SectionContent> receiver);

    void addContentToFavorites(String relUrl, ContentReceiver<CODESContentObject> receiver);

    void removeContentFromFavorites(String relUrl, ContentReceiver<CODESContentObject> receiver);

    void getUserStatsSection(String userId, DataReceiver<SectionContent> receiver);

    /**
     * The start value is the paging offset into the playlist list.
     */
    void getPlaylists(int start, ContentReceiver<CODESPlaylist> receiver);

    void createPlaylist(String title, String description, DataReceiver<ExtendedPlaylistContent> receiver);


    /**
     * Position selects where in the playlist loading begins; extraParams are added to the query.
     */
    void getPlaylistItems(String url, String query, Map<String, String> extraParams,
                          int position, DataReceiver<ExtendedPlaylistContent> receiver);

    void addContentToPlaylist(final String playlistId, final String relUrl,
                                  final String description, DataReceiver<BooleanContent> receiver);

    /**
     * The response can say that the removed item was the last one, in which case the playlist
     * itself should be removed.
     */
    void removeContentFromPlaylist(final String playlistId, final String relUrl,
                                   final String description, DataReceiver<PlaylistOperationResponse> receiver);


    /**
     * The cursor and page values carry paging state; vote carries the choice being submitted, if
     * any.
     */
    void getPollSection(String id, String cursor, String page, String vote, DataReceiver<SectionContent> receiver);

    /**
     * The rel_next and next_poll values tell the server which poll to return after the vote.
     */
    void vote(String rel, String rel_next, String next_poll, String section_id, DataReceiver<VoteContent> receiver);

    /**
     * This call has no callback, so its outcome is never reported.
     */
    void shareApp(String email);

    void updateProfile(String displayName, String email, DataReceiver<UserInfo> receiver);

    void followUser(String userId, DataReceiver<BooleanContent> receiver);

    void unFollowUser(String userId, DataReceiver<BooleanContent> receiver);

    /**
     * loads next content
     *
     * @param playableObject   mediaId
     * @param contentObjectUrl rel url
     * @param queryString      xhr
     * @param title            title
     * @param localCallback    callback
     */
    void getNextContent(CODESContentObject playableObject, String contentObjectUrl, String queryString,
                        String title, ContentReceiver<CODESContentObject> localCallback);

    /**
     * loads previous content
     *
     * @param playableObject   mediaId
     * @param contentObjectUrl rel url
     * @param queryString      xhr
     * @param title            title
     * @param localCallback    callback
     */
    void getPreviousContent(CODESContentObject playableObject, String contentObjectUrl, String queryString,
                            String title, ContentReceiver<CODESContentObject> localCallback);

    /**
     * loads the episodes of a show
     *
     * @param seriesId         mediaId
     * @param playerRelatedUrl query string
     * @param localCallback    callback
     */
    void getEpisodesForShow(String seriesId, String playerRelatedUrl, Map<String, String> postData,
                            int seasonToLoad, String seasonQueryString, int section,
                            DataReceiver<ShowAssetsContent> localCallback);

    void getSuggestionsForVideo(Video mediaId, String query, String title, int index,
                                DataReceiver<VideoSuggestionsContent> localCallback);

    void getSearchSection(String query, String title, String related, DataReceiver<SectionContent> localCallback);

    /**
     * video interface
     *
     * @param playableObject mediaId
     */
    void getVideoSegments(Video playableObject, ContentReceiver<CODESContentObject> localCallback);

    /**
     * Reports an ad event for the given item; the index is the position of that ad.
     */
    void registerAdEvent(CODESContentObject playableItem, String type, String id, String impressionId, int index);

    /**
     * video interface
     * @param playableItem media id
     */
    void registerVASTFill(CODESContentObject playableItem, String country, String context, boolean bAllowSkip, List<HashMap<String, Object>> position);

    /**
     * @param playableObject media id
     */
    void incrementVideoStart(Video playableObject);

    /**
     * incremental update of view position
     *
     * @param playableObject media id
     * @param timeNowSecs    timeNowSecs in seconds
     * @param playCount      play count for video object
     */
    void incrementViews(Video playableObject, int timeNowSecs, int playCount, String queueType, String startedFromSource);

    /**
     * The askStreamPosition value selects the point at which asset loading starts.
     */
    void getCollectionAssets(String showId, String url, Map<String, String> postData,
                             int askStreamPosition, String title, int section,
                             DataReceiver<ShowAssetsContent> dataRequestCallback);

    void getProfileAvatars(int start, ContentReceiver<Avatar> localCallback);

    void deletePost(String rel_delete, final DataReceiver<BooleanContent> receiver);

    void createPost(UploadPost uploadPost, final ContentReceiver<Post> receiver);

    /**
     * The reaction list is sent to the rel_next url and the updated object arrives in the
     * callback.
     */
    void updateReactions(String rel_next, final List<Reaction> reactionList, ContentReceiver<CODESObject> callback);

    void addComment(String message, final Post post, ContentReceiver<Comment> receiver);

    void generateLinkPreview(String dataRequestUrl, final ContentReceiver<Link> dataRequestCallback);

    //delete comment
    void deleteComment(String rel, String message, DataReceiver<BooleanContent> receiver);

    //report comment
    void reportComment(String rel, String message, DataReceiver<BooleanContent> receiver);

    //report post
    void reportPost(String rel, DataReceiver<BooleanContent> receiver);

    /**
     * The int argument is the amount of progress to report for the game.
     */
    void incrementGameViews(Game queryType, int data);

    void incrementBookViews(Book queryType, int data);


    /**
     *
     * @param rel_messages next
     * @param callback message callback
     */
    void getMessages(String rel_messages, ContentReceiver<Message> callback);

    /**
     * @param sender  Request identifier
     * @param rel_next Url
     * @param receiver Receiver
     */
    void sendGeneralAsyncRequest(int sender, String rel_next, GeneralAsyncRequestReceiver receiver);

    /**
     * Receives the raw response body of a general request, or its failure, tagged with the
     * original sender id.
     */
    interface GeneralAsyncRequestReceiver {

        void generalRequestSuccess(int sender, String responseBodyString);

        /**
         * The two message strings are reported separately on failure.
         */
        void generalRequestFailure(int sender, String message, String message1);
    }

    /**
     * The boolean is passed to the server along with the registration id.
     */
    void registerPushDevice(String rel_playlist, String regId, boolean b, DataReceiver<BooleanContent> localCallback);

    void getProfileNames(DataReceiver<UserNamesContent> receiver);


    void getToken(String scope, DataReceiver<PermissionCheckContent> callback);


    void likeRadioTrack(String radioStationUrl, String trackId, DataReceiver<BooleanContent> receiver);


    /**
     * radio interface
     *
     * @param url            Radio playback url
     * @param localCallback  callback to receive response
     */
    void radioPlay(String url, String lastTrackId, boolean manualSkip,
                   boolean shuffleEnabled, ContentReceiver<RadioTrack> localCallback);


    /**
     * radio interface
     *
     * @param url            Radio playback url
     * @param localCallback  callback to receive response
     */
    void radioAdvance(String url, String lastTrackId, boolean manualSkip,
                   boolean shuffleEnabled, ContentReceiver<RadioTrack> localCallback);

    /**
     * Same arguments as getNextContent, but it loads the target of a jump.
     */
    void getContentForJump(CODESContentObject playableObject, String contentObjectUrl, String queryString,
                           String title,
                           ContentReceiver<CODESContentObject> localCallback);

    /**
     * The file is sent as the new avatar, and the updated user info arrives in the callback.
     */
    void uploadAvatar(File videoFile, String title, ContentReceiver<UserInfo> localCallback);

    void uploadProfileBackground(File videoFile, String title, ContentReceiver<UserInfo> localCallback);

    void register(Map<String, String> pEmailOrUsername, final DataReceiver<UserInfo> callback);

    /**
     * Gives access to the named request definitions used to build calls.
     */
    NetworkRequestProvider getNetworkRequestProvider();

    /**
     * The modifier is registered to adjust outgoing requests.
     */
    void registerRequestModifier(RequestModifier requestModifier);
}
