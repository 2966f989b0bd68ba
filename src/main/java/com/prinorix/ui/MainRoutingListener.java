/*
 * Turns routing requests into screen changes in the main activity: it opens fragments, starts
 * other activities, shows dialogs, or hands the request on to another route. Most routes go
 * through getActivity(). It yields the inherited activity only when that activity is a
 * CODESMainActivity, so those routes do nothing otherwise. A few routes use the raw activity field
 * directly. Routes that take only an id fetch the object with the API client and pass the first
 * result to RoutingManager.route. Configuration values are read once from ConfigurationManager
 * constants. Login state, radio playback state and service subscriptions are read from shared
 * singletons on each call.
 */
package com.prinorix.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Audio;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Product;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.routing.BaseRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.network.UriBuilder;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.ui.base.CODESSectionFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.books.BookActivity;
import com.prinorix.ui.game.GameActivity;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;
import com.prinorix.ui.nowplaying.NowPlayingTrackFragment;
import com.prinorix.ui.search.SearchFragment;
import com.prinorix.ui.search.SearchSectionRowsFragment;
import com.prinorix.ui.social.CategoryFragment;
import com.prinorix.ui.social.CommentsFragment;
import com.prinorix.ui.social.HashTagFragment;
import com.prinorix.ui.social.LeaderBoardFragment;
import com.prinorix.ui.social.NotificationsFragment;
import com.prinorix.ui.social.PostItemFragment;
import com.prinorix.ui.social.SearchSectionPageFragment;
import com.prinorix.ui.social.ShareFragment;
import com.prinorix.ui.social.SpannableTextFragment;
import com.prinorix.ui.social.StatsFragment;
import com.prinorix.ui.social.UserProfileFragment;
import com.prinorix.ui.tools.AbstractParentControlsFragment;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.ui.tools.UpgradeToPremiumWebView;
import com.prinorix.ui.tools.WebViewFragment;
import com.prinorix.ui.tools.account.AbstractFormFragment;
import com.prinorix.ui.utils.GalleryActivity;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

class MainRoutingListener extends BaseRoutingListener {

    /**
     * These four fields are assigned only in the constructor, so an instance keeps the values read
     * when it was created. Each is null, or false for premiumEnabled, when the constants Optional
     * is empty.
     */
    private String forgotPasswordPath;
    private String webSiteLink;
    private String staticRootPath;
    private boolean premiumEnabled;
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor maps over it. An empty Optional makes every lookup in this class fall back to
     * its default.
     */
    protected Optional<Constants> constants = ConfigurationManager.getConstants();

    MainRoutingListener() {
        forgotPasswordPath = constants.map(Constants::getForgotPasswordPath).orElse(null);
        webSiteLink = constants.map(Constants::getWebsiteLink).orElse(null);
        staticRootPath = constants.map(Constants::getStaticRootPath).orElse(null);
        premiumEnabled = constants.map(Constants::isPremiumEnabled).orElse(false);
    }

    @Override
    public void onRouteToRadio() {
        Timber.d("onRouteToRadio");

        // Picks the first non-null section whose name equals "radio", ignoring case. If no such
        // section exists, or there is no main activity, nothing happens.
        StreamSupport.stream(ConfigurationManager.getSections())
                .filter(item -> item != null && ("radio".equalsIgnoreCase(item.getSection())))
                .findFirst()
                .ifPresent(section -> getActivity().ifPresent(mainActivity -> mainActivity.goToSection(section)));
    }

    @Override
    public void onRouteToLogin() {
        // Users who are already logged in get no navigation at all. The form is added to the back
        // stack without a tag.
        if (!UserInfoLiveData.isLoggedIn()) {
            AnalyticsManager.logEvent(R.string.event_selected_login_register);
            replaceFragment(AbstractFormFragment.newInstance("login", null, false), true, null);
        }
    }

    @Override
    public void onRouteToRegister() {
        if (!UserInfoLiveData.isLoggedIn()) {
            AnalyticsManager.logEvent(R.string.event_selected_register);
            replaceFragment(AbstractFormFragment.newInstance("register", null, false), true, null);
        }
    }

    @Override
    public void onRouteToLogout() {
        // The analytics event is logged before logout. The splash activity starts after the app
        // state is cleared, and then a ResetRowsEvent is posted on the default EventBus so its
        // subscribers can reset their rows.
        AnalyticsManager.logEvent(R.string.event_selected_logout);
        App.getInstance()
                .logout();
        getActivity().ifPresent(SplashActivity::startSplashActivity);

        EventBus.getDefault().post(new ResetRowsEvent());
    }

    @Override
    public void onRouteToParentalControls() {
        AnalyticsManager.logEvent(R.string.event_selected_parental_controls);
        replaceFragment(AbstractParentControlsFragment.newInstance(), true, null);
    }

    @Override
    public void onRouteToForgotPassword() {
        // A null or empty path skips the route. Otherwise the URL goes to an external ACTION_VIEW
        // chooser rather than the in-app web view.
        if (!TextUtils.isEmpty(forgotPasswordPath)) {
            getActivity().ifPresent(mainActivity -> mainActivity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordPath)), "")));
        }
    }

    @Override
    public void onRouteToContactUs() {
        replaceFragment(AbstractFormFragment.newInstance("feedback", null, true), true, null);
    }

    @Override
    public void onRouteToWebSite() {
        AnalyticsManager.logEvent(R.string.event_selected_web_site_link);
        // isEnableLink rejects empty links and also blocks every link when external links are
        // disabled. The title falls back to "" without a main activity, but in that case
        // replaceFragment does nothing anyway.
        if (isEnableLink(webSiteLink)) {
            String title = getActivity().map(mainActivity -> mainActivity.getString(R.string.app_name)).orElse("");
            replaceFragment(WebViewFragment.newInstance(webSiteLink, title, false, true, false), true, null);
        }
    }

    @Override
    public void onRouteToStats() {
        openAsChildFragment(StatsFragment.newInstance(), null);
    }

    @Override
    public void onRouteToNotification() {
        openAsChildFragment(NotificationsFragment.newInstance(), null);
    }

    @Override
    public void onRouteToLeaderBoard() {
        openAsChildFragment(LeaderBoardFragment.newInstance(), null);
    }

    @Override
    public void onRouteToCreate() {
        // The (Post) null cast picks the Post overload of newInstance. A null post starts new
        // content, while onRouteToRePost passes an existing post under the same tag.
        openAsChildFragment(CreateContentFragment.newInstance((Post) null), "CreateContentFragment");
    }

    @Override
    public void onRouteToSharing(final String linkId) {
        openAsChildFragment(ShareFragment.newInstance(linkId), "ShareFragment");
    }

    @Override
    public void onRouteToPost(final String postLinkId) {
        openAsChildFragment(PostItemFragment.newInstance(postLinkId), null);
    }

    @Override
    public void onRouteToHashTag(String hashTag) {
        openAsChildFragment(HashTagFragment.newInstance(hashTag), null);
    }

    @Override
    public void onRouteToCategory(String categoryId) {
        openAsChildFragment(CategoryFragment.newInstance(categoryId), null);
    }

    @Override
    public void onRouteToSpannable(String url, String title) {
        // Unlike the social routes around it, this one adds the fragment to the content layout
        // instead of opening it as a child fragment.
        getActivity().ifPresent(mainActivity -> mainActivity.addToContentLayout(SpannableTextFragment.newInstance(url, title), null));
    }

    @Override
    public void onRouteToComments(Post post) {
        openAsChildFragment(CommentsFragment.newInstance(post), null);
    }

    @Override
    public void onRouteToRePost(Post post) {
        openAsChildFragment(CreateContentFragment.newInstance(post), "CreateContentFragment");
    }

    @Override
    public void onRouteToForm(String formName) {
        replaceFragment(AbstractFormFragment.newInstance(formName, null, true), true, null);
    }

    @Override
    public void onRouteToWebLink(String url) {
        AnalyticsManager.logEvent(R.string.event_selected_web_link);
        // Callers such as onRouteToSubscriptions may pass null. isEnableLink then returns false
        // and no web view opens.
        if (isEnableLink(url)) {
            replaceFragment(WebViewFragment.newInstance(url, false, true, false), true, "WebViewFragment");
        }
    }

    @Override
    public void onRouteToObject(Game game) {
        getActivity().ifPresent(mainActivity -> {
            // A game blocked by parental controls shows the alert instead of starting, and no play
            // event is logged for it.
            if (!Common.isAllowedByParentControl(game)) {
                DialogUtils.showParentalControlsAlert(mainActivity, 0);
            } else {
                AnalyticsManager.logSelectContentEvent(R.string.event_play_game, game);
                GameActivity.startActivity(mainActivity, game);
            }
        });
    }

    @Override
    public void onRouteToObject(Book book) {
        // Uses the raw activity field, so any Activity works here, not only CODESMainActivity as
        // in the game route.
        if (activity == null) {
            return;
        }

        if (!Common.isAllowedByParentControl(book)) {
            DialogUtils.showParentalControlsAlert(activity, 0);
        } else {
            AnalyticsManager.logSelectContentEvent(R.string.event_play_book, book);

            // A book whose primary id equals this one fixed value gets a short toast instead of
            // BookActivity.
            if ("225818".equals(book.getPrimaryId())) {
                Toast.makeText(activity, "Sorry, but this book is not available on your device.  Sorry for the inconvenience.", Toast.LENGTH_SHORT)
                        .show();
            } else {
                BookActivity.startActivity(activity, book, null);
            }
        }
    }

    @Override
    public void onRouteToObject(Post post) {
        getActivity().ifPresent(mainActivity -> mainActivity.addToContentLayout(PostItemFragment.newInstance(post), null));
    }

    @Override
    public void onRouteToObject(CODESCategory category) {
        openAsChildFragment(CategoryFragment.newInstance(category), null);
    }

    @Override
    public void onRouteToObject(HashTag hashTag) {
        openAsChildFragment(HashTagFragment.newInstance(hashTag), null);
    }

    @Override
    public void onRouteToObject(Image image) {
        // Only the image's thumbnail URL is passed, so the gallery always opens with a single
        // entry.
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(image.getThumbnailUrl());
        GalleryActivity.startWithContext(activity, imageUrls);
    }

    @Override
    public void onRouteToObject(Link link) {
        AnalyticsManager.logEvent(R.string.event_selected_link);
        if (isEnableLink(link.getLinkUrl())) {
            final String linkName = link.getName();
            // A null link name becomes an empty title. The screen-loaded event is logged only when
            // the link passed isEnableLink.
            replaceFragment(WebViewFragment.newInstance(link.getLinkUrl(), linkName == null ? "" : linkName, false, true, false), true, "WebViewFragment");
            AnalyticsManager.logEvent(R.string.event_link_screen_loaded);
        }
    }

    @Override
    public void onRouteToObject(Show show) {
        // Shows, collections and playlists all open through the same asset fragment path.
        openAssetsFragment(show);
    }

    @Override
    public void onRouteToObject(Collection collection) {
        openAssetsFragment(collection);
    }

    @Override
    public void onRouteToObject(CODESPlaylist playlist) {
        openAssetsFragment(playlist);
    }

    @Override
    public void onRouteToObject(Comment comment) {
        Timber.d("open Comment");
    }

    @Override
    public void onRouteToBook(String bookId) {
        // Each id-based route delegates to onRouteToFindObject. The route taken is decided by the
        // type of the fetched object, not by which of these methods was called.
        onRouteToFindObject(bookId);
    }

    @Override
    public void onRouteToShow(String showId) {
        onRouteToFindObject(showId);
    }

    @Override
    public void onRouteToGame(String gameId) {
        onRouteToFindObject(gameId);
    }

    @Override
    public void onRouteToCollection(String collectionId) {
        onRouteToFindObject(collectionId);
    }

    @Override
    public void onRouteToVideo(String videoId) {
        onRouteToFindObject(videoId);
    }

    @Override
    public void onRouteFromGlobalSearch(String videoId) {
        // The fetched object is flagged as coming from global TV search. The app then switches to
        // nav section 0 before routing the object. routeToObject reads that flag to prefer the
        // episode asset screen.
        App.graph()
                .apiClient()
                .findObjectById(videoId, response -> {
                    // A DataRequestException while reading the response, or a ClassCastException,
                    // is logged and the route is dropped. An empty result routes nothing.
                    try {
                        response.getData().getFirstItem().ifPresent(object -> {
                            object.setFromGlobalTVSearch(true);
                            RoutingManager.routeToNavSection(0);
                            RoutingManager.route(object);
                        });
                    } catch (DataRequestException | ClassCastException ex) {
                        Timber.e(ex);
                    }
                });
    }

    @Override
    public void onRouteToStation(String stationId) {
        onRouteToFindObject(stationId);
    }

    @Override
    public void onRouteToPlaylist(String playListId) {
        onRouteToFindObject(playListId);
    }

    @Override
    public void onRouteToFindObject(String linkId) {
        App.graph()
                .apiClient()
                .findObjectById(linkId, response -> {
                    try {
                        // Only the first item of the response is routed. When there is none, the
                        // Optional is empty and nothing happens.
                        response.getData().getFirstItem().ifPresent(RoutingManager::route);
                    } catch (DataRequestException | ClassCastException ex) {
                        Timber.e(ex);
                    }
                });
    }

    @Override
    public void onRouteToNowPlaying() {
        Timber.d("onRouteToNowPlaying");
        // A current track wins over a current episode. When neither is set, the route falls back
        // to the radio section.
        RadioTrack track = RadioHolder.getCurrentTrack();
        Video video = RadioHolder.getCurrentEpisode();
        if (track != null) {
            Timber.d("open track");
            replaceFragment(NowPlayingTrackFragment.newInstance(), true, null);
        } else if (video != null) {
            Timber.d("open episode");
            replaceFragment(NowPlayingEpisodeFragment.newInstance(), true, null);
        } else {
            onRouteToRadio();
        }
    }

    @Override
    public void onRouteToRate() {
        if (activity != null) {
            // Tries the store app's market scheme first. If no activity handles it, the same
            // package id is opened as a web store page, without the extra flags.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // NO_HISTORY keeps the store out of this task's history. NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it as a separate task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }
    }

    @Override
    public void onRouteToShareWithFriendDialog() {
        AnalyticsManager.logEvent(R.string.event_selected_share_with_a_friend);
        // Cancelling does nothing. Empty input is ignored silently. Input that fails the platform
        // email pattern shows a toast, and only a match is sent to shareApp.
        DialogUtils.showShareAppDialog(activity, R.string.share_with_a_friend, R.string.friends_email_address, new DialogUtils.OnETDialogClickListener() {

            @Override
            public void onClickOk(String editText) {
                if (!TextUtils.isEmpty(editText)) {
                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(editText)
                            .matches()) {
                        App.graph()
                                .apiClient()
                                .shareApp(editText);
                    } else {
                        DialogUtils.showShortToast(activity, R.string.register_valid_email);
                    }
                }
            }

            @Override
            public void onClickCancel() {

            }
        });
    }

    @Override
    public void onRouteToUrl(final String url) {
        // Null or empty URLs are ignored. Otherwise opening is left to IntentUtils.
        if (!TextUtils.isEmpty(url)) {
            IntentUtils.openUrl(activity, url);
        }
    }

    @Override
    public void onRouteToAlert(int title, String message) {
        DialogUtils.showAlert(activity, title, message);
    }

    @Override
    public void onRouteToApp(final String appName) {
        IntentUtils.openApp(activity, appName);
    }

    @Override
    public void onRouteToObject(RadioStation station) {
        getActivity().ifPresent(mainActivity -> {
            AnalyticsManager.logSelectContentEvent(R.string.event_play_station, station);

            // Radio requires a non-empty session token. Without one, a login alert appears whose
            // positive button routes to the "loginregister" nav entry and whose negative button
            // just cancels.
            if (!TextUtils.isEmpty(App.getInstance()
                    .getToken())) {
                // An age-restricted station is blocked only while radio is disabled in shared
                // preferences.
                if (station.getAgeRestricted() && SharedPreffUtils.isRadioDisabled()) {
                    DialogUtils.showParentalControlsAlert(mainActivity, R.string.radio_locked);
                } else {
                    // If the current track already belongs to this station, the existing
                    // now-playing screen opens rather than a new player for the station.
                    if (RadioHolder.getCurrentTrack() != null && RadioHolder.getCurrentTrack().stationId.equals(station.getId())) {
                        onRouteToNowPlaying();
                    } else {
                        replaceFragment(NowPlayingTrackFragment.newInstance(station), true, null);
                    }
                }
            } else {
                DialogUtils.showLoginAlert(mainActivity, R.string.hey, R.string.radio_anonymous, (dialog, which) -> RoutingManager.routeToNav("loginregister"), (dialog, which) -> dialog.cancel());
            }
        });
    }

    @Override
    public void onRouteToWebViewByRoute(String path) {
        // Needs a live activity for the analytics string, the title lookup and the alert.
        if (activity == null) {
            return; // Cannot proceed without activity
        }

        // The event name is formatted from a resource with the path inserted.
        AnalyticsManager.logEvent(activity.getString(R.string.event_selected_by_key, path));
        // On TV the web view is not used. An alert shows the website link text instead, and
        // staticRootPath is not needed.
        if (Common.isTV()) {
            DialogUtils.showAlert(activity, null, webSiteLink);
        } else if (!TextUtils.isEmpty(staticRootPath)) {
            // The title resource is looked up by the path wrapped in double colons. For path
            // "terms" the name is "::terms::" and the page is staticRootPath followed by
            // "terms.html".
            String title = Utils.getStringByName(activity, "::" + path + "::");
            if ("faq".equals(path)) {
                replaceFragment(WebViewFragment.newInstance(String.format("%s%s.html", staticRootPath, path), title, true, false, true), true, null);
            } else {
                replaceFragment(WebViewFragment.newInstance(String.format("%s%s.html", staticRootPath, path), title, true, false, true), true, null);
            }
        }
    }

    @Override
    public void onRouteToRecording() {
        // The global radio button is hidden and any active stream manager is disposed before the
        // recording helper starts its permission flow.
        getActivity().ifPresent(mainActivity -> {
            mainActivity.showGlobalRadioButton(false);
            if (RadioHolder.getStreamManager() != null) {
                RadioHolder.getStreamManager().dispose(true);
            }

            mainActivity.getRecordingPrepareHelper().routeToRecordPermission();
        });
    }

    @Override
    public void onRouteToRecord(RecordObject recordObject) {
        getActivity().ifPresent(mainActivity -> {
            mainActivity.showGlobalRadioButton(false);
            if (RadioHolder.getStreamManager() != null) {
                RadioHolder.getStreamManager().dispose(true);
            }

            // The record object must be set on the helper before the rendition permission step
            // runs, because both calls use the same helper instance.
            mainActivity.getRecordingPrepareHelper().setRecordObject(recordObject);
            mainActivity.getRecordingPrepareHelper().routeToRenditionPermission();
        });
    }

    @Override
    public void onRouteToUpgradeToPremium() {
        // Premium routes act only when premium is enabled in the constants and at least one of the
        // video or radio services has subscriptions enabled.
        if (premiumEnabled && (VideoServiceLiveData.instance().subscriptionEnabled() || RadioServiceLiveData.instance().subscriptionEnabled())) {
            if (!UserInfoLiveData.isLoggedIn()) {
                // Logged-out users first get an "upgrade" nav route queued with RoutingManager,
                // then go to login.
                RoutingManager.addNavRoute("upgrade");
                RoutingManager.routeToNav("loginregister");
            } else if (UserInfoLiveData.isPremiumUser()) {
                // Premium users only get the section toolbar refreshed.
                getActivity().ifPresent(CODESMainActivity::updateSectionToolbar);
            } else {
                // With no selected product, generateUpgradeUrl returns null and nothing opens.
                // After the web view is requested, the product selection is cleared.
                String url = generateUpgradeUrl(VideoServiceLiveData.instance().getSelectedProduct());
                if (url != null) {
                    replaceFragment(UpgradeToPremiumWebView.newInstance(url, getActivity().map(mainActivity -> mainActivity.getString(R.string.upgrade_to_premium)).orElse("")), true, null);
                    VideoServiceLiveData.instance().selectProduct(null);
                }
            }
        }
    }

    @Override
    public void onRouteToPremium() {
        if (premiumEnabled && (VideoServiceLiveData.instance().subscriptionEnabled() || RadioServiceLiveData.instance().subscriptionEnabled())) {
            AnalyticsManager.logEvent(R.string.event_selected_premium);

            if (!TextUtils.isEmpty(staticRootPath)) {
                // For example, the title comes from the "::premium::" resource and the page is
                // staticRootPath followed by "premium.html". An empty staticRootPath skips the
                // route but still logs the event.
                String title = Utils.getStringByName(activity, "::premium::");

                replaceFragment(PremiumWebViewFragment.newInstance(String.format("%s%s.html", staticRootPath, "premium"), title), true, null);
            }
        }
    }

    @Override
    public void onRouteToJump() {
        getActivity().ifPresent(mainActivity -> mainActivity.jumpVideo(false));
    }

    @Override
    public void onRouteToSubscriptions() {
        if (!UserInfoLiveData.isLoggedIn()) {
            onRouteToLogin();
        } else {
            onRouteToWebLink(constants.map(Constants::getCheckoutDomain).map(c -> "https://account." + c).orElse(null));
        }
    }

    @Override
    public void onRouteToAccount() {
        if (!UserInfoLiveData.isLoggedIn()) {
            onRouteToLogin();
        } else {
            // TV builds the account URL from the account domain constant. Other devices use the
            // configured network host, a redirect to the account location, and the current user's
            // auth token as a query parameter.
            if (Common.isTV()) {
                onRouteToWebLink(constants.map(Constants::getAccountDomain).map(c -> "https://account." + c).orElse(null));
            } else {
                onRouteToWebLink("https://" + App.graph().configurationManager().getConfig().getNetwork().getHost() + "/redirect?location=account&auth_token=" + UserInfoLiveData.instance().getValue().getAuthToken());
            }
        }
    }

    @Override
    public void onRouteToProfile() {
        // When profiles are disabled the route falls back to register, which itself does nothing
        // for a logged-in user.
        boolean enabled = constants.map(Constants::isProfileEnabled).orElse(false);
        if (enabled) {
            getActivity().ifPresent(CODESMainActivity::openProfile);
        } else {
            onRouteToRegister();
        }
    }

    @Override
    public void onRouteToUserList(String name) {
        // Logged-out users get the list name queued as a nav route before login. Logged-in users
        // go to the section and index returned by findGroup, and nothing happens if no group
        // matches.
        if (!UserInfoLiveData.isLoggedIn()) {
            RoutingManager.addNavRoute(name);
            onRouteToLogin();
        } else {
            Pair<Section, Integer> pair = ConfigurationManager.findGroup(name);
            if (pair != null) {
                getActivity().ifPresent(mainActivity -> mainActivity.goToUserGroup(pair.first, pair.second));
            }
        }
    }

    @Override
    public void onRouteToUser(String userId) {
        // The current user goes to their own user group in the sections. Any other id opens a
        // profile fragment.
        if (UserInfoLiveData.isCurrentUser(userId)) {
            Pair<Section, Integer> pair = ConfigurationManager.findUserGroup();
            if (pair != null) {
                getActivity().ifPresent(mainActivity -> mainActivity.goToUserGroup(pair.first, pair.second));
            }
        } else {
            openAsChildFragment(UserProfileFragment.newInstance(userId), null);
        }
    }

    @Override
    public void onRouteToObject(UserInfo userInfo) {
        onRouteToUser(userInfo.getPrimaryId());
    }

    @Override
    public void onRouteToUserSection() {
        // Does nothing when no user info is present.
        UserInfoLiveData.instance().getUserInfo().ifPresent(info -> onRouteToUser(info.getPrimaryId()));
    }

    @Override
    public void onRouteToSearchSocialSection() {
        getActivity().ifPresent(mainActivity -> ConfigurationManager.getSection("search_social").ifPresent(section -> mainActivity.openAsChildFragment(SearchSectionPageFragment.newInstance(section, 0), "SearchFragment")));
    }

    @Override
    public void onRouteToSection(String section) {
        getActivity().ifPresent(mainActivity -> ConfigurationManager.getSection(section).ifPresent(item -> {
            // Layout-only sections are opened as fragments tagged with the section title: a TV
            // section fragment on TV, a child section fragment elsewhere. The video header is
            // updated afterwards. Other sections are switched to directly.
            if (item.isLayoutOnly()) {
                if (Common.isTV()) {
                    String title = item.getTitle();
                    mainActivity.addToContentLayout(CODESTvSectionFragment.newInstance(item), title);
                } else {
                    mainActivity.openAsChildFragment(CODESSectionFragment.newInstance(item), item.getTitle());
                }
                mainActivity.updateVideoHeader(item);
            } else {
                mainActivity.goToSection(item);
            }
        }));
    }

    @Override
    public void onRouteToSection(int number) {
        getActivity().ifPresent(mainActivity -> {
            List<Section> sections = ConfigurationManager.getSections();
            // An empty section list sends the app back to the splash screen and resets rows. An
            // index at or beyond the list size is ignored, so with 3 sections, number 3 does
            // nothing.
            if (sections.isEmpty()) {
                SplashActivity.startSplashActivity(mainActivity);
                EventBus.getDefault().post(new ResetRowsEvent());
                return;
            }
            if (sections.size() > number) {
                mainActivity.goToSection(sections.get(number));
            }
        });
    }

    @Override
    public void onRouteToEasterEgg() {
        getActivity().ifPresent(CODESMainActivity::easterEgg);
    }

    @Override
    public void onRouteToObject(Video item) {
        routeToObject(item);
    }

    @Override
    public void onRouteToObject(Audio item) {
        // Audio items take the same path as videos through routeToObject.
        routeToObject(item);
    }

    /**
     * Chooses between the episode asset screen and direct playback. A null item leaves every flag
     * false and goes to openEpisode.
     */
    private void routeToObject(Video item) {
        getActivity().ifPresent(mainActivity -> {
            final boolean isOnTopFragment = mainActivity.isOnTopBackStack("BaseAssetsFragment");
            final boolean isVideoDetailEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);
            final boolean isEpisodeDetailEnabled = constants.map(Constants::isEpisodeDetailViewEnabled).orElse(false);
            final boolean isOpenedAssets = mainActivity.isOpenedEpisodeAssets();
            boolean isFromGlobalSearch = false;
            boolean isDetailDisabled = false;
            boolean isValidVideoUrl = false;
            if (item != null) {
                isFromGlobalSearch = item.isFromGlobalTVSearch();
                isDetailDisabled = item.isDetailDisabled();
                // A linear video forces detail off when the linear player is enabled, so it plays
                // directly.
                if (item.checkVideoType("linear") && VideoServiceLiveData.instance().isLinearPlayerEnabled()) {
                    isDetailDisabled = true;
                }
                isValidVideoUrl = URLUtil.isNetworkUrl(item.getPlaybackUrl());
            }
            // Global-search items open the asset screen unless episode assets are already open.
            // For other items, the asset screen needs a network playback URL, detail not disabled,
            // and either video detail enabled with BaseAssetsFragment not on top, or episode
            // detail enabled with episode assets not open. For example, a valid URL with video
            // detail enabled while BaseAssetsFragment is on top, and episode detail disabled,
            // falls through to openEpisode.
            if (isFromGlobalSearch && !isOpenedAssets) {
                mainActivity.openEpisodeAssetFragment(item);
            } else if (isValidVideoUrl && ((isVideoDetailEnabled && !isOnTopFragment) || (isEpisodeDetailEnabled && !isOpenedAssets)) && !isDetailDisabled) {
                mainActivity.openEpisodeAssetFragment(item);
            } else {
                mainActivity.openEpisode(item);
            }
        });
    }

    @Override
    public void onRouteToCloseApp() {
        getActivity().ifPresent(Activity::finish);
    }


    @Override
    public void onRouteToDownloads() {
        // The playback fragment and BaseAssetsFragment back stack entries are removed before the
        // downloads fragment is added under the "DownloadsFragment" tag.
        getActivity().ifPresent(mainActivity -> mainActivity.removeFragmentIsExist("PlaybackFragment"));
        getActivity().ifPresent(mainActivity -> mainActivity.popBackStackIfExist("BaseAssetsFragment"));
        getActivity().ifPresent(mainActivity -> mainActivity.popBackStackIfExist("BaseAssetsFragment"));
        getActivity().ifPresent(mainActivity -> mainActivity.addToContentLayout(new DownloadsFragment(), "DownloadsFragment"));
    }
    private static void showDownloadsFragment(@NonNull CODESMainActivity mainActivity) {

        mainActivity.show(new DownloadsFragment(), false, "DownloadsFragment");
    }

    @Override
    public void onRouteToSearch(String searchType, String information) {
        getActivity().ifPresent(mainActivity -> {
            // Column mode opens a search page as a child fragment. Otherwise a rows search is used
            // on non-TV devices and a TV search fragment on TV, both tagged "SearchFragment".
            if (ConfigurationManager.isColumnMode()) {
                openAsChildFragment(SearchSectionPageFragment.newInstance(searchType, information), null);
            } else {
                if (!Common.isTV()) {
                    mainActivity.addToContentLayout(SearchSectionRowsFragment.newInstance(searchType, information), "SearchFragment");
                } else {
                    mainActivity.addToContentLayout(SearchFragment.newInstance(searchType, information), "SearchFragment");
                }
            }
        });
    }

    @Override
    public void onRouteToOfflineMode() {
        // Offline mode replaces the content without adding it to the back stack, under the
        // "offline" tag.
        replaceFragment(new DownloadsFragment(), false, "offline");
    }

    @Override
    public void onRouteToMenu() {
        getActivity().ifPresent(CODESMainActivity::openMenu);
    }

    private boolean isEnableLink(String linkUrl) {
        // While external links are disabled, every URL is rejected with an alert. Otherwise only
        // null or empty URLs are rejected.
        if (SharedPreffUtils.isDisabledExternalLink()) {
            DialogUtils.showParentalControlsAlert(activity, R.string.external_disabled_alert);
            return false;
        } else {
            return !TextUtils.isEmpty(linkUrl);
        }
    }

    private String generateUpgradeUrl(Product product) {
        // A null product yields null, which the caller takes as a reason not to open the upgrade
        // page.
        if (product == null) {
            return null;
        }
        // The URL is built by a UriBuilder from the API client's network request provider and the
        // shared request executor.
        return new UriBuilder(App.graph()
                .apiClient()
                .getNetworkRequestProvider(), App.graph()
                .requestExecutor()).buildUpgradeToPremiumUrl(product);
    }

    private void openAssetsFragment(CODESContentObject object) {
        getActivity().ifPresent(mainActivity -> mainActivity.openAssetFragment(object));
    }

    /**
     * This helper and the two around it do nothing when there is no main activity.
     */
    private void openAsChildFragment(final Fragment fragment, final String tag) {
        getActivity().ifPresent(mainActivity -> mainActivity.openAsChildFragment(fragment, tag));
    }

    private void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        getActivity().ifPresent(mainActivity -> mainActivity.replaceFragment(fragment, addToBackStack, tag));
    }

    @Override
    protected Optional<CODESMainActivity> getActivity() {
        // instanceof is false for null, so the result is empty both when there is no activity and
        // when the activity is not a CODESMainActivity.
        if (activity instanceof CODESMainActivity) {
            return Optional.ofNullable((CODESMainActivity) activity);
        } else {
            return Optional.empty();
        }
    }
}
