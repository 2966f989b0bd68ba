/*
 * Turns routing callbacks into pending routes handed to RoutingManager, then finishes the attached
 * activity if one is present. attach stores the activity and registers this instance as
 * RoutingManager's listener; detach clears both. After detach, handlers still record routes but
 * have no activity to finish. Routes take three forms: a NavAuthority name passed to addNavRoute,
 * a Uri whose scheme names the target type and whose authority carries the id, or an object such
 * as a content entity or a wrapper built from the arguments. Some handlers record nothing and only
 * finish the activity, and onRouteToDownloads does nothing at all on TV.
 */
package com.prinorix.manager.routing;

import android.app.Activity;
import android.net.Uri;

import com.prinorix.app.Common;
import com.prinorix.entity.Audio;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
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
import com.prinorix.manager.routing.custom.CommentsObject;
import com.prinorix.manager.routing.custom.RePostObject;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.manager.routing.custom.SpannableObject;

import java8.util.Optional;

/**
 * The class is public and non-final and its handlers are public, so a subclass can override any
 * handler, for example to act on arguments that the handlers here do not route.
 */
public class BaseRoutingListener implements OnRoutingListener {

    /**
     * Null before attach and after detach. Handlers never read it directly; they go through
     * getActivity.
     */
    protected Activity activity;


    /**
     * Stores the activity, then registers this instance through RoutingManager's static setter so
     * routing callbacks reach it.
     */
    public void attach(final Activity activity) {
        this.activity = activity;

        RoutingManager.setRoutingListener(this);
    }


    /**
     * Passes null to RoutingManager.setRoutingListener without checking whether this instance is
     * the one registered, then drops the activity reference.
     */
    public void detach() {
        RoutingManager.setRoutingListener(null);

        this.activity = null;
    }


    /**
     * Empty when no activity is attached, which turns each handler's finish call into a no-op.
     */
    protected Optional<? extends Activity> getActivity() {
        return Optional.ofNullable(activity);
    }


    @Override
    public void onRouteToRadio() {
        // Recorded under NavAuthority.RADIO, whose value is "tgradio". The route is queued before
        // finish is requested.
        RoutingManager.addNavRoute(NavAuthority.RADIO);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToNowPlaying() {
        RoutingManager.addNavRoute(NavAuthority.NOW_PLAYING);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToLogin() {
        RoutingManager.addNavRoute(NavAuthority.LOGIN);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToLogout() {
        RoutingManager.addNavRoute(NavAuthority.LOGOUT);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToRegister() {
        RoutingManager.addNavRoute(NavAuthority.REGISTER);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToForgotPassword() {
        RoutingManager.addNavRoute(NavAuthority.FORGOT_PASSWORD);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToParentalControls() {
        RoutingManager.addNavRoute(NavAuthority.PARENTAL_CONTROLS);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToUpgradeToPremium() {
        // The upgrade flow uses UPGRADE, which is separate from the PREMIUM value used by
        // onRouteToPremium.
        RoutingManager.addNavRoute(NavAuthority.UPGRADE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToOfflineMode() {
        RoutingManager.addNavRoute(NavAuthority.OFFLINE_MODE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToCloseApp() {
        RoutingManager.addNavRoute(NavAuthority.CLOSE_APP);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToDownloads() {
        // On TV, no route is added and the activity stays open. On other devices it behaves like
        // the other navigation handlers.
        if (!Common.isTV()) {
            RoutingManager.addNavRoute(NavAuthority.DOWNLOADS);

            getActivity().ifPresent(Activity::finish);
        }
    }


    @Override
    public void onRouteToContactUs() {
        RoutingManager.addNavRoute(NavAuthority.CONTACT);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToPremium() {
        RoutingManager.addNavRoute(NavAuthority.PREMIUM);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToRate() {
        RoutingManager.addNavRoute(NavAuthority.RATE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToWebSite() {
        RoutingManager.addNavRoute(NavAuthority.WEB_SITE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToShareWithFriendDialog() {
        // Uses SHARE_WITH_A_FRIEND ("sharewithafriend"), not SHARE.
        RoutingManager.addNavRoute(NavAuthority.SHARE_WITH_A_FRIEND);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToRecording() {
        // Uses NavAuthority.RECORD. onRouteToRecord instead queues a caller-built RecordObject.
        RoutingManager.addNavRoute(NavAuthority.RECORD);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToUserSection() {
        RoutingManager.addNavRoute(NavAuthority.USER);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToMenu() {
        // The menu maps to NavAuthority.TOOLS, whose value is "tools".
        RoutingManager.addNavRoute(NavAuthority.TOOLS);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToJump() {
        RoutingManager.addNavRoute(NavAuthority.JUMP);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToStats() {
        RoutingManager.addNavRoute(NavAuthority.STATS);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToNotification() {
        RoutingManager.addNavRoute(NavAuthority.NOTIFICATIONS);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToLeaderBoard() {
        RoutingManager.addNavRoute(NavAuthority.LEADERBOARD);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToSubscriptions() {
        RoutingManager.addNavRoute(NavAuthority.SUBSCRIPTIONS);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToAccount() {
        RoutingManager.addNavRoute(NavAuthority.ACCOUNT);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToProfile() {
        RoutingManager.addNavRoute(NavAuthority.PROFILE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToCreate() {
        RoutingManager.addNavRoute(NavAuthority.CREATE);

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToWebViewByRoute(String routeUrl) {
        // Records no route: the URL is not passed on, and only the activity is finished.
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToUserList(String itemId) {
        getActivity().ifPresent(Activity::finish);
    }


    /**
     * Neither section overload records a route; both only finish the activity.
     */
    @Override
    public void onRouteToSection(int sectionId) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToSection(String title) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToSearchSocialSection() {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToSharing(String entityId) {
        getActivity().ifPresent(Activity::finish);
    }


    /**
     * The search text and tab are not recorded; only the activity is finished.
     */
    @Override
    public void onRouteToSearch(String text, String tab) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToPost(String postId) {
        RoutingManager.addRoute(new Uri.Builder().scheme("post").authority(postId).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToHashTag(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("hashtag").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToCategory(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("category").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToForm(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("form").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToUser(String userId) {
        RoutingManager.addRoute(new Uri.Builder().scheme("user").authority(userId).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToWebLink(String url) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToUrl(String url) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToAlert(int alertCode, String alertTitle) {
        // Neither the alert code nor the title is recorded; only the activity is finished.
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToApp(String appPackage) {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToEasterEgg() {
        // No authority is set, so the scheme alone identifies this route.
        RoutingManager.addRoute(new Uri.Builder().scheme("easteregg").build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToBook(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("book").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToShow(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("show").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToGame(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("game").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToCollection(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("collection").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToVideo(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("video").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteFromGlobalSearch(String id) {
        // Uses the same scheme-plus-id Uri form, with "tv_global_search" as the scheme and the
        // given id as the authority.
        RoutingManager.addRoute(new Uri.Builder().scheme("tv_global_search").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToStation(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("station").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToPlaylist(String id) {
        RoutingManager.addRoute(new Uri.Builder().scheme("playlist").authority(id).build());

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToFindObject(String path) {
        getActivity().ifPresent(Activity::finish);
    }



    /*
        Route To Object Implementations
     */
    @Override
    public void onRouteToObject(Show show) {
        // Each onRouteToObject overload delegates to saveObjectAndFinish, so every entity type
        // passed here must be a CODESContentObject for the call to compile.
        saveObjectAndFinish(show);
    }


    @Override
    public void onRouteToObject(Collection collection) {
        saveObjectAndFinish(collection);
    }


    @Override
    public void onRouteToObject(CODESPlaylist playlist) {
        saveObjectAndFinish(playlist);
    }


    @Override
    public void onRouteToObject(Comment comment) {
        saveObjectAndFinish(comment);
    }


    @Override
    public void onRouteToObject(Link link) {
        saveObjectAndFinish(link);
    }


    @Override
    public void onRouteToObject(Image image) {
        saveObjectAndFinish(image);
    }


    @Override
    public void onRouteToObject(Post post) {
        saveObjectAndFinish(post);
    }


    @Override
    public void onRouteToObject(CODESCategory category) {
        saveObjectAndFinish(category);
    }


    @Override
    public void onRouteToObject(HashTag hashTag) {
        saveObjectAndFinish(hashTag);
    }


    @Override
    public void onRouteToObject(RadioStation radioStation) {
        saveObjectAndFinish(radioStation);
    }


    @Override
    public void onRouteToObject(Book book) {
        saveObjectAndFinish(book);
    }


    @Override
    public void onRouteToObject(Game game) {
        saveObjectAndFinish(game);
    }


    @Override
    public void onRouteToObject(Video video) {
        saveObjectAndFinish(video);
    }


    @Override
    public void onRouteToObject(Audio audio) {
        saveObjectAndFinish(audio);
    }


    @Override
    public void onRouteToObject(final UserInfo userInfo) {
        // UserInfo is routed the same way as the content entities and is therefore also a
        // CODESContentObject.
        saveObjectAndFinish(userInfo);
    }


    @Override
    public void onRouteToSpannable(final String label, final String beId) {
        // The label and id are wrapped in a SpannableObject and queued as an object route rather
        // than as a Uri.
        RoutingManager.addRoute(new SpannableObject(label, beId));

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToComments(final Post post) {
        // The route carries the whole Post inside a CommentsObject, not just its id;
        // onRouteToRePost does the same with a RePostObject.
        RoutingManager.addRoute(new CommentsObject(post));

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToRePost(final Post post) {
        RoutingManager.addRoute(new RePostObject(post));

        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToRecord(final RecordObject recordObject) {

        // The caller-built RecordObject is queued as given, without wrapping.
        RoutingManager.addRoute(recordObject);

        getActivity().ifPresent(Activity::finish);
    }


    /**
     * Shared tail for the entity routes: queue the object, then finish the attached activity if
     * one is present.
     */
    private void saveObjectAndFinish(final CODESContentObject object) {
        RoutingManager.addRoute(object);

        getActivity().ifPresent(Activity::finish);
    }
}
