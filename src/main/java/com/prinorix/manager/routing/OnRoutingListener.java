package com.prinorix.manager.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.Audio;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.manager.routing.custom.RecordObject;

/**
 * Callback surface for every navigation target the routing layer can resolve. Implementations
 * decide how each route is shown, and the many overloads of onRouteToObject are chosen by the
 * static type of the entity passed.
 */
public interface OnRoutingListener {

    /**
     * Method to route to the easter egg section
     */
    void onRouteToEasterEgg();

    /**
     * Routes by a section key string. The overload taking an int routes by position instead, so
     * keep the two distinct when calling with a literal.
     */
    void onRouteToSection(String key);

    void onRouteToObject(@NonNull CODESCategory category);

    void onRouteToDownloads();

    /**
     * Routes by section position, as opposed to the String key overload.
     */
    void onRouteToSection(int index);

    /**
     * Both arguments may be null, so implementations must handle a missing payload or missing
     * type.
     */
    void onRouteToSpannable(@Nullable String data, @Nullable String enumType);

    /**
     * Either the term or the data type filter may be null, and implementations must accept both
     * being absent.
     */
    void onRouteToSearch(@Nullable String searchTerm, @Nullable String dataTypeSearch);

    /**
     * Method to route to the recording activity
     */
    void onRouteToRecording();

    /**
     * Method to route from the global search
     */
    void onRouteFromGlobalSearch(@Nullable String searchType);

    /**
     * Opens search limited to the social section, with no term given.
     */
    void onRouteToSearchSocialSection();

    /**
     * Method to route to the recording activity
     */
    void onRouteToRecord(@NonNull RecordObject recordObject);

    /**
     * Method to route to the form
     */
    void onRouteToForm(@NonNull String section);

    /**
     * Takes a category id string, whereas onRouteToObject(CODESCategory) takes a loaded category.
     */
    void onRouteToCategory(@NonNull String id);

    void onRouteToLeaderBoard();

    void onRouteToStats();

    void onRouteToParentalControls();

    /**
     * Method to route to the Shareable activity. Share a given url with your friends!
     */
    void onRouteToSharing(@Nullable String url);

    /**
     * Method to route to the home activity fragment for shareable
     */
    void onRouteToShareWithFriendDialog();

    /**
     * Method to route to the rate this app activity
     */
    void onRouteToRate();

    /**
     * Method to route to the contact us activity
     */
    void onRouteToContactUs();

    void onRouteToMenu();

    /**
     * Method to route to the web site
     */
    void onRouteToWebSite();

    void onRouteToRegister();

    /**
     * Method to route to Subscriptions / Upgrade to Premium page
     */
    void onRouteToSubscriptions();

    void onRouteToJump();

    void onRouteToUpgradeToPremium();

    void onRouteToCreate();

    void onRouteToAccount();

    void onRouteToProfile();

    /**
     * Null is allowed, so implementations need a fallback when no route is given.
     */
    void onRouteToWebViewByRoute(@Nullable String webViewByRoute);

    /**
     * The link may be null and must be checked before it is opened.
     */
    void onRouteToWebLink(@Nullable String webBrowserLink);

    /**
     * Method to route to the forgot password page
     */
    void onRouteToForgotPassword();

    /**
     * Resolves an object from a route string rather than from a typed id.
     */
    void onRouteToFindObject(@NonNull String route);

    /**
     * Logout the current user.
     */
    void onRouteToLogout();

    void onRouteToLogin();

    void onRouteToUserSection();

    /**
     * Route to a collection.
     */
    void onRouteToCollection(@NonNull String id);

    /**
     * Route to playlist
     *
     * @param id Playlist id
     */
    void onRouteToPlaylist(@NonNull String id);

    /**
     * Expects a user id, not a user entity; use onRouteToObject(UserInfo) when the entity is at
     * hand.
     */
    void onRouteToUser(@NonNull String userId);

    void onRouteToUserList(@NonNull String type);

    void onRouteToShow(@NonNull String id);

    void onRouteToStation(@NonNull String id);

    void onRouteToPremium();

    void onRouteToRadio();

    void onRouteToVideo(@NonNull String videoId);

    void onRouteToPost(@NonNull String postId);

    void onRouteToHashTag(@NonNull String hashTag);

    void onRouteToApp(@NonNull String packageName);

    void onRouteToGame(@NonNull String id);

    void onRouteToBook(@NonNull String id);

    /**
     * Overloads for already loaded entities. The id based methods above are for cases where only
     * an id is known.
     */
    void onRouteToObject(@NonNull Audio audio);

    void onRouteToObject(@NonNull Show show);

    void onRouteToObject(@NonNull Video video);

    void onRouteToObject(@NonNull RadioStation station);

    void onRouteToObject(@NonNull Game game);

    void onRouteToObject(@NonNull Book book);

    void onRouteToObject(@NonNull CODESPlaylist playlist);

    void onRouteToObject(@NonNull Collection collection);

    void onRouteToObject(@NonNull Post post);

    void onRouteToObject(@NonNull Comment comment);

    void onRouteToObject(@NonNull UserInfo user);

    void onRouteToObject(@NonNull Link link);

    void onRouteToObject(@NonNull Image image);

    void onRouteToObject(@NonNull HashTag tag);

    /**
     * Method to route to the notification activity
     */
    void onRouteToNotification();


    /**
     * Method to route to the offline mode
     */
    void onRouteToOfflineMode();

    /**
     * Engagement is an int passed alongside a required type string.
     */
    void onRouteToAlert(int engagement, @NonNull String type);

    void onRouteToNowPlaying();

    /**
     * Detail object for commenting.
     *
     * @param post Post object
     */
    void onRouteToComments(@NonNull Post post);

    void onRouteToCloseApp();

    void onRouteToRePost(@NonNull Post post);

    /**
     * Unlike onRouteToWebLink, the url here must be non-null.
     */
    void onRouteToUrl(@NonNull String url);
}
