/*
 * Runs the app's main screen. It builds the navigation UI and keeps one fragment per top-level
 * section in the content layout, tagged with the section title. It also drives a video header
 * whose linear player follows section changes, back presses, the drawer and connectivity. When a
 * section is selected, the matching fragment is shown or created and the header is resized; the
 * resize then pauses, resumes or reroutes the linear video. Lifecycle methods start and stop the
 * analytics and tracking SDKs and keep EventBus subscribers registered only between onResume and
 * onPause. A nested counter of activity starts and stops lets onResume decide whether to restart
 * through the splash screen.
 */
package com.prinorix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.app.SimpleActivityLifeCycleCallback;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.ClearNotificationsEvent;
import com.prinorix.event.ConnectivityTypeChangedEvent;
import com.prinorix.event.ErrorNotificationEvent;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.event.MessageEvent;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateToolBarEvent;
import com.prinorix.livedata.LinearVideoLiveData;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.LinearPlayer;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.playback.PlaybackActivity;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.playback.header.VideoHeaderFragment;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioManager;
import com.prinorix.storage.DownloadCompletedEvent;
import com.prinorix.tv.TVManager;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;
import com.prinorix.ui.assets.episode.EpisodeAssetsFragment;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.episode.EpisodeAssetsWithDetailsFragment;
import com.prinorix.ui.assets.show.BaseShowAssetsFragment;
import com.prinorix.ui.assets.show.ShowAssetsFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.assets.show.ShowAssetsWithDetailsFragment;
import com.prinorix.ui.base.CODESBaseRootActivity;
import com.prinorix.ui.base.CODESBaseSectionFragment;
import com.prinorix.ui.base.CODESSectionFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.base.ToolBarListener;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.ui.base.pager.CODESPagerFragment;
import com.prinorix.ui.base.pager.CODESPagerSectionFragment;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.base.single.SectionPagerFragment;
import com.prinorix.ui.dialog.MessageFragment;
import com.prinorix.ui.navigation.CODESAppNavigation;
import com.prinorix.ui.navigation.INavigationStrategy;
import com.prinorix.ui.navigation.TvNavStrategy;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;
import com.prinorix.ui.playlist.AddToPlaylistFragment;
import com.prinorix.ui.social.SearchSectionPageFragment;
import com.prinorix.ui.social.UserProfileFragment;
import com.prinorix.ui.tools.WebViewFragment;
import com.prinorix.ui.tools.account.ProfileFragment;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.utils.animate.AnimateBgHelper;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Size;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.SmartWatchReceiver;
import com.prinorix.videorecording.ui.RecordingActivity;
import com.prinorix.videorecording.ui.RecordingPrepareHelper;
import com.prinorix.videorecording.ui.RenditionActivity;
import com.prinorix.web.RequestHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.iab.omid.library.otteratv.Omid;
import com.kochava.base.Tracker;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as the navigation's section-change listener, the smart-watch action listener and the
 * recording helper's host. The watch callbacks and the record and rendition methods further down
 * serve the last two roles.
 */
public class CODESMainActivity extends CODESBaseRootActivity implements INavigationStrategy.OnSectionChangeListener,
    SmartWatchReceiver.ActionListener, RecordingPrepareHelper.RecordingPrepareActivity {

  /**
   * This is the section whose fragment is currently shown. Its title is the fragment tag used by
   * every lookup below, so two sections with the same title would share one fragment. It stays
   * null until onSectionSelected handles a section without a link.
   */
  private Section currentRootSection;
  private AnimateBgHelper animBgHelper;
  private CODESAppNavigation appNavigation;
  private MainRoutingListener mainRoutingListener;
  private MobileAppTracker mobileAppTracker = null;
  private ConnectionType connType;
  /**
   * This works together with connType being UNDEFINED after onCreate. The first connectivity check
   * therefore always runs goToOnline's full switch, or shows the offline state, whatever the
   * previous flag value.
   */
  private boolean offlineMode = true;
  /**
   * When set, the next onSectionReSelected runs a full onSectionSelected instead of the reselect
   * behaviour. onResetAllSections sets it after removing every section fragment.
   */
  private boolean forceSelection = false;
  private SmartWatchReceiver smartWatchReceiver;
  /**
   * Captured once in onCreate. It is true only when the routing stack was empty then, and onResume
   * clears it after the first message check.
   */
  private boolean checkMessagesAtLaunch;

  private View videoHeaderContainerView;
  private View videoHeaderShadow;

  protected String kochavaId;
  protected String hasOffersId;
  protected String hasOffersKey;
  /**
   * Set by onResetAllSections and consumed by resetTabsIfNeed on the next onResume. That call
   * rebuilds the navigation UI and routes to section 0.
   */
  private boolean needResetTabs = false;
  /**
   * Guard flags so that Tracker.configure and Omid.activate run at most once per activity
   * instance.
   */
  protected boolean kochavaConfigured = false;
  protected boolean omsdkEnabled = false;
  protected boolean omsdkConfigured = false;
  protected boolean assetsShowDetails;
  /**
   * Non-null only while the TV offline dialog is showing. goToOnline cancels it and clears the
   * field.
   */
  private AlertDialog offlineAlertDialog;
  private VideoHeaderFragment videoHeaderFragment;
  private RecordingPrepareHelper recordingPrepareHelper;
  private final LifeCycleCallback lifeCycleCallback = new LifeCycleCallback();
  /**
   * This is the last linear video sent to the header. stopLinearPlayer, pauseLinearPlayer and
   * resumeLinearPlayer do nothing while it is null, and a repeated request for the same video from
   * search returns early.
   */
  private Video currentLinearVideo = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Timber.d("onCreate");
    // Registered before the initialization check so the background counter also sees this
    // activity's own start and stop. onDestroy unregisters it.
    getApplication().registerActivityLifecycleCallbacks(lifeCycleCallback);
    mainRoutingListener = new MainRoutingListener();
    // Created before the early return below, because onDestroy still runs after finish() and calls
    // recordingPrepareHelper.onDestroy() unconditionally.
    recordingPrepareHelper = new RecordingPrepareHelper(this);

    // constants and theme are Optionals, so a missing configuration gives null ids and false flags
    // rather than failing. Each SDK init below then skips itself on an empty id or a false flag.
    String facebookAppId = constants.map(Constants::getFacebookAppId).orElse(null);
    hasOffersId = constants.map(Constants::getHasOffersId).orElse(null);
    hasOffersKey = constants.map(Constants::getHasOffersKey).orElse(null);
    assetsShowDetails = theme.map(Theme::isAssetsShowDetails).orElse(false);
    kochavaId = constants.map(Constants::getKochavaId).orElse(null);
    omsdkEnabled = constants.map(Constants::isOMSDKEnabled).orElse(false);
    SharedPreffUtils.resetLastRefreshTime();

    // If the app is not initialized, the activity restarts through the splash screen and stops
    // here. appNavigation and the header views then stay null, which is why later methods check
    // appNavigation before using it.
    if (!App.getInstance().isInitialized()) {
      Timber.w("preventing start of un-initialized app");
      SplashActivity.startSplashActivity(this);
      finish();
      return;
    }

    // The layout resource depends on the navigation strategy, so the strategy must exist before
    // setContentView. The views looked up afterwards exist only after this call.
    appNavigation = new CODESAppNavigation(getNavStrategy());
    setUpOrientation();
    setContentView(appNavigation.getMainLayoutResId());
    appNavigation.setUpUI(this, this);
    initAnimHelper();
    initMobileAppTracker();
    initKochava();
    initOMSDK();
    // Resetting these two values forces the first checkConnectivity in onResume to treat any
    // connection as a change.
    connType = ConnectionType.UNDEFINED;
    offlineMode = true;

    checkUpdate();

    //noinspection ConstantConditions
    findViewById(R.id.global_radio_icon).setOnClickListener(view -> {
      if (mainRoutingListener != null) {
        mainRoutingListener.onRouteToNowPlaying();
      }
    });

    smartWatchReceiver = new SmartWatchReceiver();

    if (!TextUtils.isEmpty(facebookAppId)) {
      FacebookSdk.setApplicationId(facebookAppId);
    }
    // An empty routing stack means the activity was not opened by a pending route. Only in that
    // case are messages checked on the first resume.
    checkMessagesAtLaunch = RoutingManager.isEmptyStack();

    videoHeaderContainerView = findViewById(R.id.layout_video_header);
    // The header fragment must be set up before initHeaderShadow, which positions the shadow from
    // the header container's Y and height.
    initVideoHeader();
    videoHeaderShadow = findViewById(R.id.view_header_shadow);
    initHeaderShadow();
  }

  /**
   * On TV the orientation is left to the system. Elsewhere it is locked to sensor landscape or
   * sensor portrait according to Common.isLandscapeOrientation().
   */
  private void setUpOrientation() {
    if (!Common.isTV()) {
      setRequestedOrientation(Common.isLandscapeOrientation() ?
              ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
              ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  private void initVideoHeader() {
    Timber.d("initVideoHeader");
    // Outside TV the header is moved down by the theme's nav background height, for example 120
    // px, so it sits below the navigation bar. Without a theme the offset is 0.
    if (!Common.isTV()) {
      videoHeaderContainerView.setY(theme.map(Theme::getNavBackgroundHeightPx).orElse(0));
    }
    // The header fragment is created only if the manager does not already hold it. When one
    // already exists, the videoHeaderFragment field refers to it.
    final Fragment existingHeader = getSupportFragmentManager().findFragmentByTag("VideoHeaderFragment");
    if (existingHeader == null) {
      videoHeaderFragment = VideoHeaderFragment.newInstance();
      getSupportFragmentManager().beginTransaction()
                                 .replace(videoHeaderContainerView.getId(), videoHeaderFragment, "VideoHeaderFragment")
                                 .commit();
    }
    else {
      videoHeaderFragment = (VideoHeaderFragment)existingHeader;
    }
  }

  private void initHeaderShadow() {
    // If the theme disables the shadow, the view is hidden. Otherwise it is placed at the header's
    // bottom edge (Y plus height), given the gradient background and sized from the theme's shadow
    // radius.
    final boolean disabled = theme.map(Theme::isSectionHeaderShadowDisabled).orElse(false);
    if (!disabled) {
      CODESViewUtils.setVisibility(videoHeaderShadow, View.VISIBLE);
      videoHeaderShadow.setY(videoHeaderContainerView.getY() + videoHeaderContainerView.getHeight());
      videoHeaderShadow.setBackground(getHeaderBackground());
      videoHeaderShadow.getLayoutParams().height = getShadowHeight();
    }
    else {
      CODESViewUtils.setVisibility(videoHeaderShadow, View.GONE);
    }
  }

  /**
   * Builds a gradient from the theme's shadow colour at half alpha down to fully transparent. It
   * returns null when the theme has no shadow colour, which leaves the view without a background.
   */
  private Drawable getHeaderBackground() {
    return theme.map(Theme::getSectionHeaderShadowColor)
                .map(integer -> DrawableUtils.getGradientDrawable(Utils.adjustAlpha(integer, 0.5f), Utils.adjustAlpha(integer, 0f), false))
                .orElse(null);
  }

  /**
   * The height is twice the rounded shadow radius plus the offset, truncated to int. For example,
   * radius 4.6 and offset 1.5 give round(4.6)=5, then 5*2+1.5=11.5, then 11. A missing radius
   * yields 0 whatever the offset.
   */
  private int getShadowHeight() {
    final float offset = theme.map(Theme::getShadowOffsetPx).orElse(0f);
    return theme.map(Theme::getShadowRadius)
                .map(Math::round)
                .map(radius -> (int)(radius * 2 + offset))
                .orElse(0);
  }

  /**
   * This tracker is only set up when a HasOffers id is configured. Any launch other than the first
   * marks the user as existing. resumeMobileAppTrackerSession later measures a session on each
   * resume.
   */
  private void initMobileAppTracker() {
    if (!TextUtils.isEmpty(hasOffersId)) {
      Timber.tag("MAT").d("ENABLE MAT FOR BUNDLE ID: %s", getPackageName());
      mobileAppTracker = MobileAppTracker.init(getApplicationContext(), hasOffersId, hasOffersKey);
      if (!SharedPreffUtils.isFirstLaunch()) {
        mobileAppTracker.setExistingUser(true);
      }
    }
  }

  private void initKochava() {
    if (!TextUtils.isEmpty(kochavaId) && !kochavaConfigured) {
      kochavaConfigured = true;
      Tracker.configure(new Tracker.Configuration(getApplicationContext()).setAppGuid(kochavaId));
    }
  }

  private void initOMSDK() {
    if (omsdkEnabled && !omsdkConfigured) {
      omsdkConfigured = true;
      Omid.activate(getApplicationContext());
      Timber.d("OMSDK Started: %s", Omid.isActive());
    }
  }

  /**
   * The icon image is updated only when showing and a stream manager exists. On TV the icon is
   * always hidden. When the manager is a RadioManager, its service receiver is registered on show
   * and unregistered on hide, so calls should come in show/hide pairs.
   */
  void showGlobalRadioButton(boolean isShow) {
    Timber.d("showGlobalRadioButton: %s", isShow);
    if (isShow && RadioHolder.getStreamManager() != null) {
      CODESViewUtils.setImage((ImageView)findViewById(R.id.global_radio_icon), RadioHolder.getStreamManager().getGlobalRadioIconImage());
    }

    // The visibility change goes through runOnUiThread, which runs it at once when already on the
    // UI thread. A NullPointerException from the view lookup is caught and ignored.
    runOnUiThread(() -> {
      try {
        //noinspection ConstantConditions
        CODESViewUtils.setVisibility(findViewById(R.id.global_radio_icon), isShow && !Common.isTV() ? View.VISIBLE : View.GONE);
      }
      catch (NullPointerException ignore) {
      }
    });

    if (RadioHolder.getStreamManager() != null && (RadioHolder.getStreamManager() instanceof RadioManager)) {
      if (isShow) {
        ((RadioManager)RadioHolder.getStreamManager()).registerServiceReceiver(this);
      }
      else {
        ((RadioManager)RadioHolder.getStreamManager()).unregisterServiceReceiver(this);
      }
    }
  }

  /**
   * All MAIN-mode subscribers in this class are delivered on the UI thread. They only receive
   * events between onResume and onPause, while the activity is registered with EventBus.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGlobalRadioButtonRefresh(GlobalRadioButtonEvent event) {
    showGlobalRadioButton(event.isShow());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onShowErrorDialog(ErrorNotificationEvent event) {
    DialogUtils.showAlert(this, event.getTitle(), event.getMessage());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUpdateToolBar(UpdateToolBarEvent event) {
    updateSectionToolbar();
  }

  /**
   * Always returns a new TvNavStrategy, so CODESAppNavigation gets the same strategy on every
   * device type.
   */
  private static INavigationStrategy getNavStrategy() {
    return new TvNavStrategy();
  }

  /**
   * Collects the TransitionDrawable backgrounds of the app background layer, the toolbar and the
   * tab bar, for whichever of these exist. AnimateBgHelper can then animate them together. Each
   * background is cast, so these views must carry TransitionDrawable backgrounds.
   */
  private void initAnimHelper() {
    View layer = findViewById(R.id.background_first_layer);
    animBgHelper = new AnimateBgHelper();
    List<TransitionDrawable> drawables = new LinkedList<>();

    String bgUrl = theme.map(theme -> theme.getAppBackground(getApplicationContext())).orElse(null);
    // The background layer joins the list only when the theme gives a background URL, after
    // Utils.setBackground has installed it.
    if (!TextUtils.isEmpty(bgUrl)) {
      Utils.setBackground(this, layer, bgUrl);
      drawables.add((TransitionDrawable)layer.getBackground());
    }

    if (findViewById(R.id.codes_tool_bar) != null) {
      drawables.add((TransitionDrawable)findViewById(R.id.codes_tool_bar).getBackground());
    }
    if (findViewById(R.id.tabBarBg) != null) {
      drawables.add((TransitionDrawable)findViewById(R.id.tabBarBg).getBackground());
    }
    animBgHelper.setDrawables(drawables);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Timber.d("onDestroy");
    // The stream manager is disposed with false. When it is a TVManager, the connect SDK session
    // is also disconnected.
    if (RadioHolder.getStreamManager() != null) {
      RadioHolder.getStreamManager().dispose(false);
      if (RadioHolder.getStreamManager() instanceof TVManager) {
        App.graph().connectSDKManager().disconnect();
      }
    }
    RequestHelper.stop();
    App.graph().imageManager().stop();
    // Clearing the routing stack and nulling the listener prevent routes or click callbacks from
    // reaching a destroyed activity. Every caller checks mainRoutingListener for null.
    RoutingManager.clearStack();
    mainRoutingListener = null;
    getApplication().unregisterActivityLifecycleCallbacks(lifeCycleCallback);
    recordingPrepareHelper.onDestroy();
    recordingPrepareHelper = null;
    // Drops the video service reference held by the shared live data so it does not outlive this
    // activity.
    VideoServiceLiveData.instance().setService(null);
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    AnalyticsManager.onPageView();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Timber.d("onStart");
    AnalyticsManager.onStartSession(this);

    // Each start logs a session-start event with the user state and a fixed partner value.
    HashMap<String, String> params = new HashMap<>();
    params.put("User State", UserInfoLiveData.getUserState());
    params.put("Partner", "Android");
    AnalyticsManager.logEvent(R.string.event_session_start, params);
    // Notifications are set up only on the first start after the app was opened and only when
    // online. The flag is cleared on every start, so later starts skip this even if the first one
    // was offline.
    if (App.getInstance().appWasOpened && RequestHelper.isOnline()) {
      setupNotifications();
    }
    App.getInstance().appWasOpened = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    Timber.d("onStop");
    AnalyticsManager.onEndSession(this);
  }

  /**
   * Logs a fixed, hard-coded build summary on every resume. None of the values are read from the
   * running package.
   */
  private void printInfo() {
    final StringBuilder message = new StringBuilder();
    message.append("INFO");
    message.append("\nApplicationId: ").append("com.example.streaming.tv");
    message.append("\nVersionCode: ").append(13518);
    message.append("\nVersionName: ").append("13.500");
    message.append("\nAppStructure: ").append("APP_STRUCTURE_TV");
    message.append("\nisDebug: ").append(false);
    Timber.i(message.toString());
  }

  @Override
  protected void onResume() {
    super.onResume();
    Timber.d("onResume");
    printInfo();

    // Order matters here. The routing listener is attached first so that the section-0 route in
    // resetTabsIfNeed can reach it.
    if (mainRoutingListener != null) mainRoutingListener.attach(this);
    resetTabsIfNeed();
    refreshMenu();
    updateSectionToolbar();
    resumeMobileAppTrackerSession();
    if (constants != null) {
      final String facebookAppId = constants.map(Constants::getFacebookAppId).orElse(null);
      if (facebookAppId != null) {
        AppEventsLogger.activateApp(getApplication(), facebookAppId);
      }
    }
    // The watch receiver and the jump-all flag are switched on here and back off in onPause, so
    // they are active only while the activity is in the foreground.
    smartWatchReceiver.register(this, this);
    App.getInstance().setShouldJumpAll(true);

    if (RequestHelper.isOnline() && videoHeaderContainerView != null) {
      // The pending route is posted to the header view, so it runs after the current message and
      // layout work rather than inside onResume. It is skipped when offline.
      videoHeaderContainerView.post(RoutingManager::performRoute);
    }
    // EventBus rejects a second registration of the same subscriber, hence the check. onPause
    // unregisters unconditionally.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // Connectivity is checked after EventBus registration, so offline or online handling sees the
    // same state that subscribers will get.
    checkConnectivity();
    final boolean wasInBackground = lifeCycleCallback.wasInBackground();
    if (wasInBackground) {
      lifeCycleCallback.reset();
    }

    // This is true when nothing is playing, when the playing item is not a video, or when the
    // video is linear. It is false only for a non-linear video.
    final boolean isLinearVideo = PlayingContentLiveData.instance().getItem()
                                                        .filter(ObjectType.VIDEO::isTypeFor)
                                                        .map(object -> (Video)object)
                                                        .map(video -> video.checkVideoType("linear"))
                                                        .orElse(true);

    // The restart through the splash screen happens only after a background period, with no
    // non-linear video playing and when the refresh interval says data is stale. Returning here
    // skips the message check and the linear player resume.
    if (wasInBackground && isLinearVideo && SharedPreffUtils.checkIsNeedRefreshData()) {
      SharedPreffUtils.resetLastRefreshTime();
      SplashActivity.startSplashActivity(this);
      return;
    }

    if (checkMessagesAtLaunch) {
      checkMessagesAtLaunch = false;
      MessageManager.getInstance().checkMessages();
    }

    if (Common.isTV()) {
      resumeLinearPlayer();
    }
  }

  /**
   * Rebuilds the navigation UI after onResetAllSections removed the section fragments, then routes
   * to section 0 so a fresh fragment is created.
   */
  private void resetTabsIfNeed() {
    if (needResetTabs) {
      needResetTabs = false;
      appNavigation.setUpUI(this, this);

      if (mainRoutingListener != null) {
        mainRoutingListener.onRouteToSection(0);
      }
    }
  }

  /**
   * A session is measured only when a HasOffers id was configured and the tracker was created in
   * onCreate.
   */
  private void resumeMobileAppTrackerSession() {
    if (!TextUtils.isEmpty(hasOffersId) && mobileAppTracker != null) {
      mobileAppTracker.setReferralSources(this);
      mobileAppTracker.measureSession();
    }
  }

  /**
   * onConnectivityChanged runs before connType is updated, so goToOnline and goToOffline compare
   * against the value stored at the last check or in onPause. For example, WIFI stored at pause
   * and OFFLINE now leads to goToOffline, and connType becomes OFFLINE afterwards.
   */
  private void checkConnectivity() {
    Timber.i("checking connectivity...");
    ConnectionType currentConnection = App.graph().connectivityMonitor().getCurrentConnection();
    if (currentConnection != connType) {
      onConnectivityChanged(currentConnection);
      connType = currentConnection;
    }
  }

  /**
   * The first item of the jump response is cast to Video and opened. A DataRequestException from
   * reading the response is logged and nothing opens.
   */
  private void onJumpContentLoaded(ContentResponseContainer<CODESContentObject> response) {
    try {
      response.getData().getFirstItem().ifPresent((object) -> openVideo((Video)object));
    }
    catch (DataRequestException e) {
      Timber.e(e);
    }
  }

  /**
   * Logs the jump selection and asks the API client for jump content with all filters null. The
   * reply is handled by onJumpContentLoaded.
   */
  void jumpVideo(boolean isRandom) {
    AnalyticsManager.logEvent(R.string.event_selected_jump);
    App.graph().apiClient().getContentForJump(null, null, null, null, this::onJumpContentLoaded);
  }

  /**
   * The assets screen is popped first, but only when it is the top back stack entry.
   */
  public void goToSection(Section section) {
    popBackStackIfExist("BaseAssetsFragment");
    appNavigation.goToSection(section);
  }

  /**
   * The section's child back stack is emptied and the assets screen popped before navigating. A
   * layout-only section opens the user profile in the content layout instead of a group.
   */
  public void goToUserGroup(Section section, int groupNo) {
    clearChildrenInSection(section);
    popBackStackIfExist("BaseAssetsFragment");

    if (section.isLayoutOnly()) openUserSectionAsLayout();
    else appNavigation.goToGroup(section, groupNo);
  }

  /**
   * Pops every child entry of the section's fragment synchronously. A null title or a missing
   * fragment does nothing.
   */
  public void clearChildrenInSection(Section section) {
    if (section.getTitle() != null) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(section.getTitle());
      if (fragment != null) {
        fragment.getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  /**
   * Opens the profile only when user info is present. Otherwise nothing happens.
   */
  private void openUserSectionAsLayout() {
    Timber.d("openUserSectionAsLayout");
    UserInfoLiveData.instance().getUserInfo()
                    .ifPresent(userInfo -> addToContentLayout(UserProfileFragment.newInstance(userInfo), "UserProfileFragment"));
  }

  @Override
  protected void onPause() {
    super.onPause();
    Timber.d("onPause");

    // Mirrors onResume. It stores the current connection so that the next checkConnectivity only
    // reacts to changes made while paused.
    if (mainRoutingListener != null) mainRoutingListener.detach();
    smartWatchReceiver.unregister(this);
    App.getInstance().setShouldJumpAll(false);
    EventBus.getDefault().unregister(this);
    connType = App.graph().connectivityMonitor().getCurrentConnection();
  }

  @Override
  public void refreshMenu() {
    if (appNavigation != null) appNavigation.refreshMenu();
  }

  @Override
  public void lockDrawer() {
    if (appNavigation != null) appNavigation.lockDrawer();
  }

  @Override
  public void unlockDrawer() {
    if (appNavigation != null) appNavigation.unLockDrawer();
  }

  /**
   * Shows the parental controls alert instead of playing when parental control disallows the
   * video. Before playing, it hides the global radio button and disposes a RadioManager stream.
   */
  void openEpisode(Video video) {
    Timber.d("openEpisode");
    AnalyticsManager.logSelectContentEvent(R.string.event_play_video, video);
    if (!Common.isAllowedByParentControl(video)) {
      DialogUtils.showParentalControlsAlert(this, 0);
      return;
    }

    showGlobalRadioButton(false);
    if (RadioHolder.getStreamManager() instanceof RadioManager) {
      RadioHolder.getStreamManager().dispose(true);
    }
    if (video.isLive()) {
      // Live windows are compared in whole seconds, and -1 marks an unset bound. The video is
      // blocked before its start, or after its end when an end is set. For example, start 1000,
      // end 2000, now 2500 shows the "between" message; start -1, end 500, now 600 shows "ended".
      final int currentTime = (int)(System.currentTimeMillis() / 1000);
      if (currentTime < video.getLiveStartTime() || currentTime > video.getLiveEndTime() && video.getLiveEndTime() >= 0) {
        DialogUtils.showAlert(this, R.string.hey,
            video.getLiveStartTime() > -1 && video.getLiveEndTime() > -1 ?
            getString(R.string.live_stream_available_between, TimeUtils.getLongDateString(video.getLiveStartTime()), TimeUtils.getLongDateString(video.getLiveEndTime())) :
            video.getLiveStartTime() > -1 ?
            getString(R.string.live_stream_available_after, TimeUtils.getLongDateString(video.getLiveStartTime())) :
            video.getLiveEndTime() > -1 ?
            getString(R.string.live_stream_ended) : "");
        return;
      }
    }
    // When a connect SDK device is attached, the episode goes to the now-playing screen on the
    // root layout instead of local playback.
    if (App.graph().connectSDKManager().isConnected()) {
      Timber.d("connect sdk connected");
      replaceFragment(NowPlayingEpisodeFragment.newInstance(video), true, null);
    }
    else {
      openVideo(video);
    }
  }

  private boolean supportSimCard() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  /**
   * Linear videos play in the header. Other videos either get a PlaybackFragment over the root
   * layout, when rotation is enabled for that video, or start PlaybackActivity. In both non-linear
   * cases the header's linear video is stopped first.
   */
  private void openVideo(Video video) {
    Timber.d("openVideo %s", video);
    if (video.checkVideoType("linear")) {
      // Coming from search, the search and assets entries are popped and home is restored. If the
      // same linear video is already current, nothing more is done.
      if (popBackStackIfExist("SearchFragment")) {
        popBackStackIfExist("BaseAssetsFragment");
        openOrRestoreSection("home");
        if (currentLinearVideo != null && currentLinearVideo.equals(video)) return;
      }

      // If the current root section does not host the linear player, the activity routes to the
      // section that does before handing the video to the header.
      if (currentRootSection != null) {
        final String linearPlayerSection = VideoServiceLiveData.instance().getSectionWithLinearPlayer(currentRootSection.getSection());
        if (!currentRootSection.getSection().equals(linearPlayerSection)) {
          RoutingManager.route("section", linearPlayerSection);
        }
      }
      currentLinearVideo = video;

      if (videoHeaderFragment != null) {
        videoHeaderFragment.updateVideo(video);
        videoHeaderFragment.onClickHeaderButton();
      }
    }
    else {
      if (Common.isEnabledVideoRotation(video)) {
        stopLinearPlayer();
        popBackStackIfExist("BaseAssetsFragment");
        // Any earlier PlaybackFragment is removed, so only one can sit on the root layout. The
        // state-loss commit lets this run after state has been saved.
        removeFragmentIsExist("PlaybackFragment");
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.rootLayout, PlaybackFragment.newInstance(video, 0), "PlaybackFragment")
            .commitAllowingStateLoss();
      }
      else {
        stopLinearPlayer();
        PlaybackActivity.startWith(this, video);
      }
    }
  }

  /**
   * If the target name matches the current root section's name, ignoring case, only the header is
   * refreshed. Otherwise the configured section is navigated to, and an unknown name does nothing.
   * currentRootSection must be non-null here.
   */
  private void openOrRestoreSection(@NonNull String section) {
    Timber.d("openOrRestoreSection");
    if (section.equalsIgnoreCase(currentRootSection.getSection())) {
      updateVideoHeader(currentRootSection);
    }
    else {
      ConfigurationManager.findSection(section)
                          .ifPresent(sect -> appNavigation.goToSection(sect));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void showMessageDialog(MessageEvent event) {
    MessageFragment.newInstance(event.getMessage()).show(getSupportFragmentManager(), "MessageFragment");
  }

  /**
   * Notifies every top-level fragment that implements ToolBarListener. Child fragments inside
   * sections are not visited.
   */
  @Override
  public void updateSectionToolbar() {
    if (getSupportFragmentManager().getFragments() != null) {
      for (Fragment fr : getSupportFragmentManager().getFragments()) {
        if (fr instanceof ToolBarListener) {
          ((ToolBarListener)fr).onUpdateToolBar();
        }
      }
    }
  }

  void openEpisodeAssetFragment(final Video video) {
    if (video == null) return;
    Timber.d("openEpisodeAssetFragment");
    if (!Common.isAllowedByParentControl(video)) {
      DialogUtils.showParentalControlsAlert(this, 0);
      return;
    }

    // The variant is chosen in this order: landscape gives the tablet layout, otherwise the
    // theme's details flag, otherwise the plain fragment.
    BaseEpisodeAssetsFragment fragment;
    if (Common.isLandscapeOrientation()) {
      fragment = EpisodeAssetsTabletFragment.newInstance(video);
    }
    else if (assetsShowDetails) {
      fragment = EpisodeAssetsWithDetailsFragment.newInstance(video);
    }
    else {
      fragment = EpisodeAssetsFragment.newInstance(video);
    }

    // An already shown episode assets screen is popped so that assets screens do not pile up on
    // the back stack.
    if (isOpenedEpisodeAssets()) {
      popBackStackIfExist("BaseAssetsFragment");
    }
    show(fragment, true, "BaseAssetsFragment");
    // The post-video redirect flag is cleared before openEpisode, so the redirect happens only
    // once for this video object.
    if (video.getIsPostVideoRedirect() != null && video.getIsPostVideoRedirect()) {
      video.setIsPostVideoRedirect(false);
      openEpisode(video);
    }
  }

  /**
   * Replaces whatever is on the root layout and records a back stack entry named "addToPlayList",
   * so back returns to the previous screen.
   */
  public void openAddToPlayListScreen(CODESObject obj) {
    final AddToPlaylistFragment fragment = AddToPlaylistFragment.newInstance(obj);
    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
    transaction.replace(R.id.rootLayout, fragment, "addToPlayList");
    transaction.addToBackStack("addToPlayList");
    transaction.commit();
  }

  /**
   * The fragment is added on top of section_content. addToBackStack only selects the fade
   * animations; the transaction goes on the back stack under tag either way. Nothing happens when
   * section_content is missing, and an IllegalStateException from the commit is logged.
   */
  public void show(Fragment fragment, boolean addToBackStack, String tag) {
    Timber.d("show %s", fragment);
    if (findViewById(R.id.section_content) == null) {
      Timber.w("R.id.section_content is null");
      return;
    }
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      if (addToBackStack) transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
      transaction.add(R.id.section_content, fragment, tag);
      transaction.addToBackStack(tag);
      transaction.commit();
    }
    catch (IllegalStateException e) {
      Timber.e("Unable to show CODESMainActivity");
    }
  }

  /**
   * The child fragment is added into the current section fragment's own view, on its child back
   * stack. The call is dropped when there is no current section or its fragment has no view.
   */
  public void openAsChildFragment(Fragment fragment, String tag) {
    Timber.d("openAsChildFragment %s", fragment);
    if (currentRootSection != null && currentRootSection.getTitle() != null) {
      final Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      if (rootFragment != null && rootFragment.getView() != null) {
        // The container must have an id for the child transaction, so a root view without one gets
        // a generated id.
        if (rootFragment.getView().getId() == View.NO_ID) {
          rootFragment.getView().setId(View.generateViewId());
        }
        rootFragment.getChildFragmentManager()
                    .beginTransaction()
                    .add(rootFragment.getView().getId(), fragment, tag)
                    .addToBackStack(tag)
                    .commit();
      }
    }
  }

  boolean isOpenedEpisodeAssets() {
    return getSupportFragmentManager().findFragmentById(R.id.section_content) instanceof BaseEpisodeAssetsFragment;
  }

  /**
   * Only the top entry's name is compared. A matching entry deeper in the stack returns false, and
   * an entry with a null name never matches.
   */
  boolean isOnTopBackStack(@NonNull String backStackName) {
    return Optional.ofNullable(getSupportFragmentManager())
                   .filter(fm -> fm.getBackStackEntryCount() > 0)
                   .map(fm -> fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1))
                   .map(FragmentManager.BackStackEntry::getName)
                   .filter(name -> name.equals(backStackName))
                   .isPresent();
  }

  /**
   * Pops synchronously and only when backStackName is the top entry. The returned flag lets
   * callers act only when something was actually closed.
   */
  boolean popBackStackIfExist(@NonNull String backStackName) {
    if (isOnTopBackStack(backStackName)) {
      getSupportFragmentManager().popBackStackImmediate();
      return true;
    }

    return false;
  }

  /**
   * Removal is committed with state loss allowed and is not added to the back stack. The result
   * reports whether a fragment with that tag existed.
   */
  public boolean removeFragmentIsExist(String fragmentTag) {
    final Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      return true;
    }
    return false;
  }

  /**
   * This subscriber has no thread mode, so EventBus delivers it on the thread that posted the
   * event.
   */
  @Subscribe
  public void onConnectivityChanged(ConnectivityTypeChangedEvent event) {
    onConnectivityChanged(event.getCurrentConnection());
  }

  /**
   * Every connection type other than OFFLINE counts as online, UNDEFINED included.
   */
  private void onConnectivityChanged(ConnectionType connectionType) {
    if (connectionType != ConnectionType.OFFLINE) {
      goToOnline();
    }
    else {
      goToOffline();
    }
  }

  private void goToOnline() {
    Timber.d("goToOnline");
    // The full switch runs only when coming from offline or on the first check. It closes the
    // offline screen and routes to section 0. A TV offline dialog is always closed.
    if (offlineMode || connType == ConnectionType.UNDEFINED) {
      Timber.d("Online");
      offlineMode = false;
      removeFragmentIsExist("offline");
      if (mainRoutingListener != null) {
        mainRoutingListener.onRouteToSection(0);
      }
    }
    if (offlineAlertDialog != null) {
      offlineAlertDialog.cancel();
      offlineAlertDialog = null;
    }
  }

  private void goToOffline() {
    Timber.d("goToOffline");
    // Repeated offline events are ignored once offline, except on the first check while connType
    // is still UNDEFINED.
    if (offlineMode && connType != ConnectionType.UNDEFINED) return;
    Timber.d("Offline");
    offlineMode = true;
    // On TV a dialog that cannot be cancelled is shown, and its only button ends the process.
    // Elsewhere the offline navigation route is used only when shouldGoOffline allows it.
    if (Common.isTV()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.offline);
      builder.setMessage(R.string.offline_tv);
      builder.setPositiveButton(R.string.exit, (dialog, which) -> System.exit(0));
      builder.setCancelable(false);
      offlineAlertDialog = builder.create();
      offlineAlertDialog.show();
    }
    else if (shouldGoOffline()) {
      RoutingManager.routeToNav("offline");
      DialogUtils.showLongToast(this, getString(R.string.whoops_offline) + getString(R.string.check_connection));
    }
  }

  /**
   * Returns false while a video or audio item is playing, so playback of downloaded media is not
   * interrupted. It returns true when nothing is playing.
   */
  private boolean shouldGoOffline() {
    return PlayingContentLiveData.instance().getItem()
                                 .map(object -> !ObjectType.VIDEO.isTypeFor(object) && !ObjectType.AUDIO.isTypeFor(object))
                                 .orElse(true);
  }

  /**
   * A null fragment is ignored. Back stack entries get a null name, so isOnTopBackStack and
   * popBackStackIfExist never match them.
   */
  @Override
  public void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
    if (fragment != null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.rootLayout, fragment, tag);
      if (addToBackStack) {
        transaction.addToBackStack(null);
      }
      transaction.commitAllowingStateLoss();
    }
  }

  @Override
  public void addFragment(Fragment fragment, boolean addToBackStack, String tag) {
    if (fragment != null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.rootLayout, fragment, tag);
      if (addToBackStack) {
        transaction.addToBackStack(null);
      }
      transaction.commitAllowingStateLoss();
    }
  }

  /**
   * Of the watch actions, only jump does anything; the others are left empty.
   */
  @Override
  public void onWatchActionPlay() {
  }

  @Override
  public void onWatchActionPause() {
  }

  @Override
  public void onWatchActionExit() {
  }

  @Override
  public void onWatchActionRewind() {
  }

  @Override
  public void onWatchActionForward() {
  }

  @Override
  public void onWatchActionJump() {
    jumpVideo(false);
  }

  @Override
  public void onUpdateWatchVideoState() {
  }

  @Override
  public void onSectionUnSelected(Section section, int groupNo) {
  }

  /**
   * Logged-in users get the profile fragment created with false, everyone else with true. Both
   * replace the root layout with a back stack entry.
   */
  public void openProfile() {
    AnalyticsManager.logEvent(R.string.event_selected_profile);
    if (UserInfoLiveData.isLoggedIn()) {
      replaceFragment(ProfileFragment.newInstance(false), true, null);
    }
    else {
      replaceFragment(ProfileFragment.newInstance(true), true, null);
    }
  }

  @Override
  public void openRecordScreen() {
    AnalyticsManager.logEvent(R.string.event_launch_record);
    RecordingActivity.startActivity(this);
  }

  @Override
  public void openRenditionScreen(RecordObject record) {
    AnalyticsManager.logEvent(R.string.event_launch_rendition);
    RenditionActivity.startActivity(this, record);
  }

  /**
   * Forwards download completions and permission results to the recording helper.
   * recordingPrepareHelper is non-null from onCreate until onDestroy.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDownloadComplete(DownloadCompletedEvent event) {
    recordingPrepareHelper.onDownloadComplete(event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    recordingPrepareHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Puts one pager over all configured sections into the content layout. The cast requires
   * ConfigurationManager.getSections() to return an ArrayList.
   */
  private void setUpSingleContainer() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_layout, SectionPagerFragment.newInstance((ArrayList<Section>)ConfigurationManager.getSections()))
        .commit();
  }

  /**
   * Removes every section fragment found by title. It then arms needResetTabs and forceSelection,
   * so the next resume rebuilds the navigation and the next reselect recreates the section, and it
   * stops the header video.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onResetAllSections(ResetRowsEvent event) {
    for (Section section : ConfigurationManager.getSections()) {
      Fragment sectionFragment = getSupportFragmentManager().findFragmentByTag(section.getTitle());
      if (sectionFragment != null) {
        Timber.d("RemoveFragment: %s", sectionFragment);
        getSupportFragmentManager().beginTransaction().remove(sectionFragment).commit();
      }
    }

    needResetTabs = true;
    forceSelection = true;

    if (videoHeaderFragment != null) {
      videoHeaderFragment.stopVideo();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void clearNotificationBadge(ClearNotificationsEvent event) {
    if (appNavigation != null) appNavigation.clearNotificationBadge();
  }

  /**
   * Runs only when the section allows the linear player and has a header video. The stored
   * LinearPlayer object is preferred; otherwise a stored all-digit id is routed as "video". If
   * neither exists it returns without clearing.
   */
  private void launchHeaderVideo(Section section) {
    Timber.d("launchHeaderVideo");
    final Optional<Video> videoHeader = ConfigurationManager.getSectionVideoHeader(section);
    if (!VideoServiceLiveData.instance().isLinearPlayerEnabled(section.getSection()) || !videoHeader.isPresent()) return;

    final Optional<LinearPlayer> linearData = Optional.ofNullable(LinearVideoLiveData.instance().getValue());
    final Video currentVideo = linearData.map(LinearPlayer::getCurrentObject).map(object -> (Video)object).orElse(null);
    final String currentVideoId = linearData.map(LinearPlayer::getCurrentId).orElse(null);
    if (currentVideo != null) {
      RoutingManager.route(currentVideo);
    }
    else if (!TextUtils.isEmpty(currentVideoId) && TextUtils.isDigitsOnly(currentVideoId)) {
      RoutingManager.route("video", currentVideoId);
    }
    else return;

    // Both stored values are cleared after routing, so the next header update does not route the
    // same linear video again.
    LinearVideoLiveData.instance().updateObject(null);
    LinearVideoLiveData.instance().updateCurrentId(null);
  }

  /**
   * Picks which section drives the header. If the section's fragment is added and its child back
   * stack has entries, the top child fragment's own section is used when that fragment is a
   * CODESBaseSectionFragment. Otherwise the given section is used.
   */
  public void updateVideoHeader(Section section) {
    Timber.d("updateVideoHeader");
    final FragmentManager childFm = Optional.ofNullable(section)
                                            .map(Section::getTitle)
                                            .map(title -> getSupportFragmentManager().findFragmentByTag(title))
                                            .filter(Fragment::isAdded)
                                            .map(Fragment::getChildFragmentManager)
                                            .orElse(null);

    if (childFm == null) {
      updateSectionVideoHeader(section);
      return;
    }
    final String lastFragmentTag = Optional.ofNullable(childFm)
                                           .filter(fm -> fm.getBackStackEntryCount() > 0)
                                           .map(fm -> fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1))
                                           .map(FragmentManager.BackStackEntry::getName)
                                           .orElse(null);

    if (TextUtils.isEmpty(lastFragmentTag)) {
      updateSectionVideoHeader(section);
    }
    else {
      Optional.ofNullable(lastFragmentTag)
              .map(childFm::findFragmentByTag)
              .filter(fragment -> fragment instanceof CODESBaseSectionFragment)
              .map(fragment -> (CODESBaseSectionFragment)fragment)
              .map(CODESBaseSectionFragment::getSection)
              .ifPresentOrElse(childSection -> updateSectionVideoHeader(childSection), () -> updateSectionVideoHeader(section));
    }
  }

  /**
   * Header height changes drive the linear player. A taller header, for example 0 px to 600 px,
   * resumes it when needRestoreLinearVideo holds; a shorter one pauses it; equal heights leave it
   * alone. The size passed on uses the full screen width.
   */
  private void updateSectionVideoHeader(Section section) {
    Timber.d("updateSectionVideoHeader");
    if (videoHeaderContainerView != null && videoHeaderFragment != null) {
      final int oldHeight = videoHeaderContainerView.getLayoutParams().height;
      CODESViewUtils.updateVideoHeader(section, videoHeaderContainerView, theme);
      final int newHeight = videoHeaderContainerView.getLayoutParams().height;
      final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
      videoHeaderFragment.updateSection(section, new Size(screenWidth, newHeight));
      CODESViewUtils.setVisibility(videoHeaderShadow, newHeight <= 0 ? View.GONE : View.VISIBLE);
      launchHeaderVideo(section);

      if (oldHeight < newHeight && needRestoreLinearVideo()) {
        resumeLinearPlayer();
      }
      else if (oldHeight > newHeight) {
        pauseLinearPlayer();
      }
    }
  }

  /**
   * Computed from the current root section and the theme, so the result can differ after each
   * section change.
   */
  public Size getHeaderVideoSize() {
    return CODESViewUtils.headerVideoSize(currentRootSection, theme);
  }

  @Override
  public void onSectionSelected(Section section, int groupNo) {
    Timber.d("onSectionSelected %s", section);
    // Messages scoped to the section are loaded before the switch when MessageManager asks for
    // them.
    if (MessageManager.getInstance().shouldShowMessageForContext(section.getSection())) {
      MessageManager.getInstance().loadMessages(section.getSection());
    }

    // With no current section, the placeholder title "-" is looked up, which normally finds no
    // fragment to hide.
    String lastTitle = currentRootSection != null ? currentRootSection.getTitle() : "-";
    Fragment lastFragment = getSupportFragmentManager().findFragmentByTag(lastTitle);
    // A section with a link is not shown as a fragment. It is routed, and currentRootSection stays
    // unchanged.
    if (TextUtils.isEmpty(section.getLink())) {
      currentRootSection = section;
      // currentRootSection is updated before the header, because updateVideoHeader and later
      // lookups read it.
      updateVideoHeader(currentRootSection);
      if (Common.isTV()) {
        // On TV, the whole activity back stack is cleared when switching sections, and the offline
        // screen, which has no entry, is closed. Elsewhere, only the assets and search entries are
        // popped.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        removeFragmentIsExist("offline");
      }
      else {
        popBackStackIfExist("BaseAssetsFragment");
        popBackStackIfExist("SearchFragment");
      }
      Fragment newFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      Timber.i("new section fragment loading: %s", currentRootSection.getTitle());
      // The previous section fragment is hidden rather than removed, so its state and child back
      // stack survive until it is shown again.
      if (lastFragment != null) {
        Timber.i("hiding %s", lastFragment);
        transaction.hide(lastFragment);
      }
      if (newFragment != null) {
        Timber.i("showing %s", newFragment);
        // A reused pager fragment is moved to the requested group before being shown. A new
        // fragment receives groupNo through initFragmentForSection instead.
        if (newFragment instanceof BasePagerSectionFragment) {
          ((BasePagerSectionFragment)newFragment).setUpPage(groupNo);
        }
        transaction.show(newFragment);
      }
      else {
        newFragment = initFragmentForSection(currentRootSection, groupNo);
        Timber.i("creating and adding new fragment for section %1$s: %2$s", currentRootSection.getTitle(), newFragment);
        transaction.add(R.id.content_layout, newFragment, currentRootSection.getTitle());
      }
      transaction.commit();
    }
    else {
      RoutingManager.route(section.getLink());
    }
  }

  /**
   * On TV every section gets a CODESTvSectionFragment. Elsewhere, column style (or a positive
   * DEBUG_COLUMN) with landscape gives CODESSectionFragment. Column style otherwise picks a
   * fragment by section name, falling back to a pager. Any other style gives CODESSectionFragment.
   */
  private Fragment initFragmentForSection(Section section, int groupNo) {
    if (Common.isTV()) {
      return CODESTvSectionFragment.newInstance(section);
    }
    if (Common.DEBUG_COLUMN > 0 || "columns".equalsIgnoreCase(section.getItemsStyle())) {
      if (Common.isTV() || Common.isLandscapeOrientation()) {
        return CODESSectionFragment.newInstance(section);
      }

      switch (section.getSection()) {
        case "user":
          return UserProfileFragment.newInstance(section, groupNo);
        case "post":
          return CreateContentFragment.newInstance(section);
        case "search":
        case "search_social":
          return SearchSectionPageFragment.newInstance(section, groupNo);
        default:
          return CODESPagerSectionFragment.newInstance(section, groupNo);
      }
    }
    else {
      return CODESSectionFragment.newInstance(section);
    }
  }

  /**
   * Uses the asynchronous popBackStack, so the child entries are gone only after the fragment
   * manager runs its pending operations.
   */
  public void clearBackStackInCurrentSection() {
    if (currentRootSection != null && currentRootSection.getTitle() != null) {
      Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      if (rootFragment != null && rootFragment.isAdded()) {
        rootFragment.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  public void popBackStackInCurrentSection() {
    if (currentRootSection != null && currentRootSection.getTitle() != null) {
      Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      if (rootFragment != null) {
        rootFragment.getChildFragmentManager().popBackStack();
      }
    }
  }

  /**
   * Returns the section's child back stack size when it is non-zero, otherwise the activity's back
   * stack size. For example, 0 children and 2 activity entries give 2.
   */
  public int countChildInCurrentSection() {
    int count = 0;
    if (currentRootSection != null && currentRootSection.getTitle() != null) {
      Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      if (rootFragment != null) {
        count = rootFragment.getChildFragmentManager().getBackStackEntryCount();
      }
    }
    return count == 0 ? getSupportFragmentManager().getBackStackEntryCount() : count;
  }

  @Override
  public void onBackPressed() {
    Timber.d("onBackPressed");
    // On TV with nothing to go back to, back opens the menu route instead of leaving the activity.
    if (Common.isTV() && countChildInCurrentSection() == 0 && mainRoutingListener != null) {
      mainRoutingListener.onRouteToMenu();
    }
    else {
      // The checks run in order: drawer, in-activity playback, visible web view, search, section
      // children, and finally the default back handling. Each handled step returns early.
      if (appNavigation.tryCloseDrawer()) {
        return;
      }

      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rootLayout);
      if (fragment instanceof PlaybackFragment) {
        ((PlaybackFragment)fragment).cancel();
        return;
      }

      final Fragment webFragment = getSupportFragmentManager().findFragmentByTag("WebViewFragment");
      if (webFragment != null && webFragment.isVisible()) {
        ((WebViewFragment)webFragment).onBackPressed();
        return;
      }

      if (popBackStackIfExist("SearchFragment")) {
        updateVideoHeader(currentRootSection);
        return;
      }

      if (currentRootSection != null && currentRootSection.getTitle() != null) {
        Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
        // Child fragments inside the section are popped before activity entries, and the header is
        // recalculated for the fragment that is revealed. A section replaced by a screen on the
        // activity's back stack keeps its children until that screen is popped.
        if (rootFragment != null && rootFragment.isAdded() && rootFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
          rootFragment.getChildFragmentManager().popBackStackImmediate();
          updateVideoHeader(currentRootSection);
          return;
        }
      }
      super.onBackPressed();
      // After the default pop on TV, focus goes back to the group list of the fragment in
      // section_content, and rows are told to refresh.
      if (Common.isTV()) {
        Optional.of(getSupportFragmentManager())
                .map(fragmentManager -> fragmentManager.findFragmentById(R.id.section_content))
                .map(Fragment::getView)
                .map(view -> view.<View>findViewById(R.id.listGroups))
                .ifPresent(View::requestFocus);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
      }

      // Once the activity back stack is empty, the header is recalculated so a linear video can
      // come back.
      if (getSupportFragmentManager().getBackStackEntryCount() == 0 && currentLinearVideo != null) {
        updateVideoHeader(currentRootSection);
      }
    }
  }

  @Override
  public void onSectionReSelected(Section section, int groupNo) {
    Timber.d("onSectionReSelected %s", section);
    // A reselect is treated as a fresh selection when no section is current or its fragment was
    // removed. An IllegalStateException thrown during that selection is caught and ignored.
    if (currentRootSection == null || getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle()) == null) {
      forceSelection = true;
    }
    if (forceSelection) {
      forceSelection = false;
      try {
        onSectionSelected(section, groupNo);
      }
      catch (java.lang.IllegalStateException e) {
      }
    }
    else {
      // A plain reselect clears section children or scrolls the pager, then pops one activity
      // entry asynchronously if there is one.
      onReSelectedSection();
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        getSupportFragmentManager().popBackStack();
      }
    }
  }

  @Override
  public void onDrawerOpened() {
    pauseLinearPlayer();
  }

  /**
   * The linear player resumes only when no screen is stacked over the sections.
   */
  @Override
  public void onDrawerClosed() {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      resumeLinearPlayer();
    }
  }

  /**
   * Section children take priority and are cleared. With none, the first child fragment scrolls to
   * the top or refreshes, but only if it is a CODESPagerFragment.
   */
  public void onReSelectedSection() {
    if (countChildInCurrentSection() > 0) {
      clearBackStackInCurrentSection();
    }
    else if (currentRootSection != null && currentRootSection.getTitle() != null) {
      final Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(currentRootSection.getTitle());
      if (rootFragment != null && !rootFragment.getChildFragmentManager().getFragments().isEmpty()) {
        final Fragment fragment = rootFragment.getChildFragmentManager().getFragments().get(0);

        if (fragment instanceof CODESPagerFragment) {
          ((CODESPagerFragment)fragment).scrollCurrentPageToTopOrRefresh();
        }
      }
    }
  }

  /**
   * On TV the menu is shown in section_content, and any menu entry already on top is popped first
   * so menus do not stack. Elsewhere the navigation drawer opens.
   */
  void openMenu() {
    if (Common.isTV()) {
      popBackStackIfExist("TVMenuFragment");
      show(new TVMenuFragment(), true, "TVMenuFragment");
    }
    else if (appNavigation != null) {
      appNavigation.openDrawer();
    }
  }

  private void stopLinearPlayer() {
    if (currentLinearVideo != null && videoHeaderFragment != null) videoHeaderFragment.stopVideo();
  }

  private void pauseLinearPlayer() {
    if (currentLinearVideo != null && videoHeaderFragment != null) videoHeaderFragment.pauseVideo();
  }

  /**
   * Requires the header, a current linear video and the linear player enabled for the current
   * section. A paused video resumes, a stopped one is reopened through openVideo, and any other
   * state is reset.
   */
  public void resumeLinearPlayer() {
    Timber.d("resumeLinearPlayer");
    if (videoHeaderFragment != null
        && currentLinearVideo != null
        && VideoServiceLiveData.instance().isLinearPlayerEnabled(currentRootSection != null ? currentRootSection.getSection() : null)) {
      if (videoHeaderFragment.checkState(VideoHeaderFragment.State.PAUSED)) {
        videoHeaderFragment.resumeVideo();
      }
      else if (videoHeaderFragment.checkState(VideoHeaderFragment.State.STOPPED)) {
        openVideo(currentLinearVideo);
      }
      else {
        videoHeaderFragment.resetState();
      }
    }
  }

  /**
   * Same rule as in onResume: false only when a non-linear video is playing.
   */
  private boolean needRestoreLinearVideo() {
    return PlayingContentLiveData.instance().getItem()
                                 .filter(ObjectType.VIDEO::isTypeFor)
                                 .map(object -> (Video)object)
                                 .map(video -> video.checkVideoType("linear"))
                                 .orElse(true);
  }

  void addToContentLayout(Fragment fragment, String tag) {
    // On TV the fragment replaces the content layout; elsewhere it is added over it. Both forms
    // are put on the back stack.
    addToContentLayout(fragment, tag, Common.isTV(), true);
  }

  void addToContentLayout(Fragment fragment, String tag, boolean isReplace, boolean isAddToBackStack) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Only the replace branch tags the fragment. When added, tag is used only as the back stack
    // name, so findFragmentByTag will not find it.
    if (isReplace)
      transaction.replace(R.id.content_layout, fragment, tag);
    else
      transaction.add(R.id.content_layout, fragment);
    if (isAddToBackStack) {
      transaction.addToBackStack(tag);
    }
    transaction.commit();
    // Screens in the content layout hide the header by zeroing its height and hiding its shadow.
    // updateSectionVideoHeader restores the height later.
    videoHeaderContainerView.getLayoutParams().height = 0;
    CODESViewUtils.setVisibility(videoHeaderShadow, View.GONE);
  }

  void easterEgg() {
    if (animBgHelper != null) animBgHelper.easterEgg();
  }

  /**
   * For a Show, the current show is stored and, if a connect SDK device is attached, sent to it
   * before the parental check. A blocked object still updates the current show.
   */
  public void openAssetFragment(CODESContentObject object) {
    Timber.d("openAssetFragment %s", object);
    if (object instanceof Show) {
      App.getInstance().setCurrentShow((Show)object);
      if (App.graph().connectSDKManager().isConnected()) {
        App.graph().connectSDKManager().sendTVCommand("show://" + App.getInstance().getCurrentShow().getId());
      }
    }
    if (!Common.isAllowedByParentControl(object)) {
      DialogUtils.showParentalControlsAlert(this, 0);
      return;
    }
    BaseShowAssetsFragment fragment;
    if (Common.isLandscapeOrientation()) {
      fragment = ShowAssetsTabletFragment.newInstance(object, true, false);
    }
    else if (assetsShowDetails) {
      fragment = ShowAssetsWithDetailsFragment.newInstance(object, true, false);
    }
    else {
      fragment = ShowAssetsFragment.newInstance(object, true, false);
    }
    // Pops an assets screen only if it is the top entry, then shows the new one under the same
    // back stack name.
    popBackStackIfExist("BaseAssetsFragment");
    show(fragment, true, "BaseAssetsFragment");
  }

  @Override
  public void onWatchActionBackward() {
  }

  public RecordingPrepareHelper getRecordingPrepareHelper() {
    return recordingPrepareHelper;
  }

  // Counts started activities to notice when the main screen was stopped while the app went to background
  private static class LifeCycleCallback extends SimpleActivityLifeCycleCallback {
    private int counter = 0;
    private boolean wasInBackground = false;

    @Override
    public void onActivityStarted(Activity activity) {
      super.onActivityStarted(activity);
      counter++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
      super.onActivityStopped(activity);
      // wasInBackground is set only when the main activity stops while the counter reads zero
      // before this stop is subtracted. onResume reads the flag and clears it through reset.
      if (activity instanceof CODESMainActivity && counter == 0) {
        wasInBackground = true;
      }
      counter--;
    }

    /**
     * Clears only the flag. The counter keeps running across resets.
     */
    void reset() {
      wasInBackground = false;
    }

    boolean wasInBackground() {
      return wasInBackground;
    }
  }
}
