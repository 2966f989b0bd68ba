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

    void getCues(String id, DataReceiver<CueSetContent> receiver);

    /**
     * The request definition's parameters are sent with their time tokens replaced by
     * playbackPosition and elapsedTime, and success is reported through a BooleanContent.
     */
    void sendCueLogAsync(NetworkRequest serverRequest, String playbackPosition, String elapsedTime, DataReceiver<BooleanContent> receiver);

    void loadInitialConfiguration(DataReceiver<InitialConfigurationContent> receiver);

    /**
     * The parameter map is passed through as the credentials for the call, and the signed-in user
     * arrives in the receiver.
     */
    void authenticate(Map<String, String> userIdentifiers, DataReceiver<UserInfo> receiver);

    void sendParentEmail(String email, String formName, String token, DataReceiver<PermissionCheckContent> receiver);

    void checkUploadPermissions(DataReceiver<PermissionCheckContent> receiver);

    /**
     * The listener reports upload progress as a whole percentage while the file body is written.
     */
    void uploadVideo(File videoFile, String name, String description, FileUploadProgressListener progressListener, DataReceiver<BooleanContent> receiver);

    /**
     * searches all content types
     * @param query string
     * @param filter string
     * @param start int
     * @param receiver receiver callback
     */
    void searchAll(String query, String filter, int start, ContentReceiver<CODESObject> receiver);

    /**
     * global tv search
     * @param query string
     * @param filter string
     * @param start int
     * @param receiver receiver callback
     */
    void globalTvSearch(String query, String filter, int start, ContentReceiver<CODESObject> receiver);

    /**
     * searches for videos
     * @param searchTerm string
     * @param type string
     * @param start int
     * @param receiver receiver callback
     */
    void searchEpisode(String searchTerm, String type, int start, ContentReceiver<Video> receiver);

    /**
     * searches for shows
     * @param searchTerm string
     * @param start int
     * @param receiver receiver callback
     */
    void searchShow(String searchTerm, int start, ContentReceiver<Show> receiver);

    /**
     * searches for games
     * @param searchTerm string
     * @param start int
     * @param receiver receiver callback
     */
    void searchGame(String searchTerm, int start, ContentReceiver<Game> receiver);

    /**
     * searches for books
     * @param query string
     * @param start int
     * @param receiver receiver callback
     */
    void searchBook(String query, int start, ContentReceiver<Book> receiver);

    /**
     * searches for radio stations
     * @param query string
     * @param start int
     * @param receiver receiver callback
     */
    void searchStation(String query, int start, ContentReceiver<RadioStation> receiver);

    void sendEditProfileForm(Map<String, String> params, String token, DataReceiver<UserInfo> receiver);

    void sendForm(Map<String, String> params, String token, DataReceiver<PermissionCheckContent> receiver);

    /**
     * Any content type may come back, so callers must check the concrete type of each object
     * received.
     */
    void findObjectById(String id, ContentReceiver<CODESContentObject> receiver);

    void getUserSection(String id, DataReceiver<SectionContent> receiver);

    /**
     * The sectionId argument names the kind of section asked for the given id.
     */
    void getSection(String id, String sectionId, DataReceiver<SectionContent> receiver);

    void getLeaderBoardSection(DataReceiver<SectionContent> receiver);

    void addContentToFavorites(String id, ContentReceiver<CODESContentObject> receiver);

    void removeContentFromFavorites(String id, ContentReceiver<CODESContentObject> receiver);

    void getUserStatsSection(String id, DataReceiver<SectionContent> receiver);

    /**
     * The start value is the paging offset into the playlist list.
     */
    void getPlaylists(int start, ContentReceiver<CODESPlaylist> receiver);

    void createPlaylist(String playlistName, String contentId, DataReceiver<ExtendedPlaylistContent> receiver);


    /**
     * Start selects where in the playlist loading begins; seasonInfo's group_filter and group_by
     * are added to the query.
     */
    void getPlaylistItems(String id, String playlistType, Map<String, String> seasonInfo,
                          int start, DataReceiver<ExtendedPlaylistContent> receiver);

    void addContentToPlaylist(final String playlistId, final String playlistType,
                                  final String contentId, DataReceiver<BooleanContent> receiver);

    /**
     * The response can say that the removed item was the last one, in which case the playlist
     * itself should be removed.
     */
    void removeContentFromPlaylist(final String playlistId, final String playlistType,
                                   final String contentId, DataReceiver<PlaylistOperationResponse> receiver);


    /**
     * The pollMode value is passed on as the poll mode; parentId and parentType name the content
     * the poll belongs to, if any.
     */
    void getPollSection(String id, String pollMode, String parentId, String parentType, DataReceiver<SectionContent> receiver);

    /**
     * The voteId value is the chosen answer; parentId and parentType name the related content.
     */
    void vote(String id, String voteId, String parentId, String parentType, DataReceiver<VoteContent> receiver);

    /**
     * This call has no callback, so its outcome is never reported.
     */
    void shareApp(String email);

    void updateProfile(String profileName, String avatarUrl, DataReceiver<UserInfo> receiver);

    void followUser(String id, DataReceiver<BooleanContent> receiver);

    void unFollowUser(String id, DataReceiver<BooleanContent> receiver);

    /**
     * loads next content
     *
     * @param object           current content object
     * @param totalElapsed     seconds watched
     * @param deliveryFormat   delivery format
     * @param videoEncoding    video encoding
     * @param receiver         callback
     */
    void getNextContent(CODESContentObject object, String totalElapsed, String deliveryFormat,
                        String videoEncoding, ContentReceiver<CODESContentObject> receiver);

    /**
     * loads previous content
     *
     * @param object           current content object
     * @param totalElapsed     seconds watched
     * @param deliveryFormat   delivery format
     * @param videoEncoding    video encoding
     * @param receiver         callback
     */
    void getPreviousContent(CODESContentObject object, String totalElapsed, String deliveryFormat,
                            String videoEncoding, ContentReceiver<CODESContentObject> receiver);

    /**
     * loads the episodes of a show
     *
     * @param parentId         show id
     * @param parentType       show type
     * @param receiver         callback
     */
    void getEpisodesForShow(String parentId, String parentType, Map<String, String> seasonInfo,
                            int start, String relatedEntityId, int relatedMax,
                            DataReceiver<ShowAssetsContent> receiver);

    void getSuggestionsForVideo(Video video, String deliveryFormat, String videoEncoding, int totalElapsed,
                                DataReceiver<VideoSuggestionsContent> receiver);

    void getSearchSection(String query, String filter, String sectionId, DataReceiver<SectionContent> receiver);

    /**
     * video interface
     *
     * @param video video
     */
    void getVideoSegments(Video video, ContentReceiver<CODESContentObject> receiver);

    /**
     * Reports an ad event for the given item; the offset is the seconds watched.
     */
    void registerAdEvent(CODESContentObject object, String placement, String event, String guid, int offset);

    /**
     * video interface
     * @param object content object
     */
    void registerVASTFill(CODESContentObject object, String eventPlacement, String guid, boolean adPlayed, List<HashMap<String, Object>> ads);

    /**
     * @param video video
     */
    void incrementVideoStart(Video video);

    /**
     * incremental update of view position
     *
     * @param video              video
     * @param localSecondsPlayed seconds watched
     * @param totalElapsed       seconds elapsed
     */
    void incrementViews(Video video, int localSecondsPlayed, int totalElapsed, String deliveryFormat, String videoEncoding);

    /**
     * The start value selects the point at which asset loading starts.
     */
    void getCollectionAssets(String id, String type, Map<String, String> seasonInfo,
                             int start, String relatedEntityId, int relatedMax,
                             DataReceiver<ShowAssetsContent> receiver);

    void getProfileAvatars(int start, ContentReceiver<Avatar> receiver);

    void deletePost(String id, final DataReceiver<BooleanContent> receiver);

    void createPost(UploadPost post, final ContentReceiver<Post> receiver);

    /**
     * The reaction list is sent for the given id and the updated object arrives in the
     * receiver.
     */
    void updateReactions(String id, final List<Reaction> reactions, ContentReceiver<CODESObject> receiver);

    void addComment(String commentText, final Post post, ContentReceiver<Comment> receiver);

    void generateLinkPreview(String url, final ContentReceiver<Link> receiver);

    //delete comment
    void deleteComment(String postId, String commentId, DataReceiver<BooleanContent> receiver);

    //report comment
    void reportComment(String postId, String commentId, DataReceiver<BooleanContent> receiver);

    //report post
    void reportPost(String id, DataReceiver<BooleanContent> receiver);

    /**
     * The int argument is the amount of progress to report for the game.
     */
    void incrementGameViews(Game game, int secondsPlayed);

    void incrementBookViews(Book book, int seconds);


    /**
     *
     * @param context message context
     * @param receiver message callback
     */
    void getMessages(String context, ContentReceiver<Message> receiver);

    /**
     * @param requestCode Request identifier
     * @param urlString Url
     * @param responseReceiver Receiver
     */
    void sendGeneralAsyncRequest(int requestCode, String urlString, GeneralAsyncRequestReceiver responseReceiver);

    /**
     * Receives the raw response body of a general request, or its failure, tagged with the
     * original sender id.
     */
    interface GeneralAsyncRequestReceiver {

        void generalRequestSuccess(int sender, String responseBodyString);

        /**
         * On failure the message and the URL that was requested are reported separately.
         */
        void generalRequestFailure(int sender, String message, String url);
    }

    /**
     * The boolean is passed to the server along with the registration id.
     */
    void registerPushDevice(String token, String email, boolean force, DataReceiver<BooleanContent> receiver);

    void getProfileNames(DataReceiver<UserNamesContent> receiver);


    void getToken(String formName, DataReceiver<PermissionCheckContent> receiver);


    void likeRadioTrack(String trackId, String provider, DataReceiver<BooleanContent> receiver);


    /**
     * radio interface
     *
     * @param stationId      Radio station id
     * @param receiver       callback to receive response
     */
    void radioPlay(String stationId, String provider, boolean skip,
                   boolean mp3, ContentReceiver<RadioTrack> receiver);


    /**
     * radio interface
     *
     * @param stationId      Radio station id
     * @param receiver       callback to receive response
     */
    void radioAdvance(String stationId, String provider, boolean skip,
                   boolean mp3, ContentReceiver<RadioTrack> receiver);

    /**
     * Same arguments as getNextContent, but it loads the target of a jump.
     */
    void getContentForJump(CODESContentObject object, String totalElapsed, String deliveryFormat,
                           String videoEncoding,
                           ContentReceiver<CODESContentObject> receiver);

    /**
     * The file is sent as the new avatar, and the updated user info arrives in the callback.
     */
    void uploadAvatar(File source, String filename, ContentReceiver<UserInfo> receiver);

    void uploadProfileBackground(File source, String filename, ContentReceiver<UserInfo> receiver);

    void register(Map<String, String> params, final DataReceiver<UserInfo> receiver);

    /**
     * Gives access to the named request definitions used to build calls.
     */
    NetworkRequestProvider getNetworkRequestProvider();

    /**
     * The modifier is registered to adjust outgoing requests.
     */
    void registerRequestModifier(RequestModifier requestModifier);
}
