/*
 * Hosts one video player session inside a fragment and switches it between compact, floating,
 * full-screen, portrait and landscape layouts. A static factory packs the video, the DRM settings
 * and the size format into arguments, and onCreate asks PlaybackServiceImpl to start playing.
 * onResume binds to the service, which then reports the current item (ads, cue, video or
 * suggestions) through the PlaybackListener callbacks; each report swaps the one child fragment in
 * the playback container. The videoSizeFormat field drives which detail views, floating controls
 * and close paths apply. Gestures, sensor rotation and EventBus events feed into the same expand,
 * collapse and finish paths.
 */
package com.prinorix.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.event.ConnectivityTypeChangedEvent;
import com.prinorix.event.PhoneStateEvent;
import com.prinorix.livedata.LinearVideoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.playback.fragments.AdsBaseFragment;
import com.prinorix.playback.fragments.AdsOptFragment;
import com.prinorix.playback.fragments.AdsStaticFragment;
import com.prinorix.playback.fragments.AdsVideoFragment;
import com.prinorix.playback.fragments.BaseCueFragment;
import com.prinorix.playback.fragments.PollFragment;
import com.prinorix.playback.fragments.ProductOfferingFragment;
import com.prinorix.playback.fragments.VideoFragment;
import com.prinorix.playback.fragments.VideoSuggestionFragment;
import com.prinorix.playback.header.HeaderPagerAdapter;
import com.prinorix.playback.header.LandscapeHeaderFragment;
import com.prinorix.playback.header.PortraitHeaderFragment;
import com.prinorix.playback.header.VideoHeaderFragment;
import com.prinorix.playback.helpers.PlaybackServiceImpl;
import com.prinorix.playback.service.PlaybackService;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.utils.DownloadButtonDelegate;
import com.prinorix.ui.utils.VideoGestureDetector;
import com.prinorix.ui.view.custom.AutoResizeTextView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SensorOrientationChangeNotifier;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Size;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

import java.util.UUID;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class PlaybackFragment extends BaseFragment implements View.OnClickListener,
        PlaybackServiceImpl.PlaybackListener, SensorOrientationChangeNotifier.Listener,
        VideoGestureDetector.OnGestureListener {

    /**
     * Read from the system display metrics once, when the class is loaded, so these values stay
     * fixed for the life of the process.
     */
    private static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    private static final int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * Horizontal centre used to position the player during the float animation; a 1080 px wide
     * screen gives 540.
     */
    private static final int SCREEN_CENTER_X = (int) (SCREEN_WIDTH / 2f);
    public static final String TAG = "PlaybackFragment";
    private static final String PARAM_VIDEO = "param_video";
    private static final String PARAM_VIDEO_SIZE = "param_video_size";
    private static final String KEY_PARENT_ID = "parent_id";
    /**
     * Theme and constants are read once per instance; every theme-derived field below falls back
     * to a default when the Optional is empty.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();
    private Optional<Constants> constants = ConfigurationManager.getConstants();
    private @ColorInt
    int textColor = Color.BLACK;
    protected @ColorInt
    int assetsHeaderColor;
    protected boolean assetUseLightStyle;
    protected @ColorInt
    int textColorLightStyle;
    private @ColorInt
    int colorFilter = Color.WHITE;
    private static final int ANIMATION_DURATION = 700;
    private PlaybackService playbackService;
    /**
     * True only between onServiceConnected and onPause or a disconnect; every playbackService call
     * in this class is guarded by it.
     */
    private boolean bound = false;
    private VideoFragment videoFragment;
    private CheckBox downloadButton;
    private CheckBox favButton;
    private ImageView addToPlayListButton;
    private TextView videoInfoView;
    private TextView descriptionView;
    private TextView subtitleView;
    private TextView floatingTitleView;
    private AutoResizeTextView titleView;
    private View buttonsLayout;
    private ImageView floatingCloseButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private int edgeMarginPx = 0;
    private int videoSizeFormat;
    protected int navBackgroundHeightPx;
    private int tabHeightPx;
    /**
     * Set in onAttach before any view exists; these sizes drive the layout, the float animation
     * and calculateVideoSize.
     */
    private Size compactVideoSize = new Size(0, 0);
    private Size floatingVideoSize = new Size(0, 0);
    private ImageView blurBackground;
    private View playBackContainer;
    private DownloadButtonDelegate downloadButtonDelegate = new DownloadButtonDelegate();
    private View playbackLayout;
    private VideoGestureDetector gestureDetector;
    private boolean isShowLanguage = false;
    /**
     * Starts at ADS_LOADING so the first service connection almost always differs from the
     * service's item and triggers startPlayback.
     */
    private PlaybackServiceImpl.PlaybackItem currentPlaybackItem = PlaybackServiceImpl.PlaybackItem.ADS_LOADING;
    private View closeButton;

    /**
     * Passes no video, so onCreate does not start playback again; the full-screen instance shows
     * the session already held by the service.
     */
    public static Fragment newFullScreenInstance() {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_VIDEO_SIZE, VideoSizeFormat.FULL_SCREEN);
        playbackFragment.setArguments(bundle);
        return playbackFragment;
    }

    public static Fragment newInstance(Video video, int videoSizeFormat) {
        return newInstance(video, videoSizeFormat, null);
    }

    public static Fragment newInstance(Video video, int videoSizeFormat, String parentId) {
        return newInstance(video, videoSizeFormat, parentId, null, null, null);
    }

    /**
     * DRM values from the video replace the passed ones only when the video carries both a license
     * URL and a DRM video URL. The key request properties are always taken from the parameter, so
     * they are null on the shorter overloads. DRM keys go into the bundle only when a scheme UUID
     * exists. Each call logs an analytics event and, when online with an API client, counts a
     * video start, so creating an instance counts as a start even before it is shown.
     */
    public static Fragment newInstance(Video video, int videoSizeFormat, String parentId, UUID drmSchemeUuid, String drmLicenseUrl, String[] drmKeyRequestProperties) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle bundle = new Bundle();

        if (video != null && video.getDRMLicenseUrl() != null && video.getDRMVideoUrl() != null) {
            drmSchemeUuid = video.getDRMLicense();
            drmLicenseUrl = video.getDRMLicenseUrl();
        }

        bundle.putSerializable(PARAM_VIDEO, video);
        if (drmSchemeUuid != null) {
            bundle.putSerializable("drm_scheme_uuid", drmSchemeUuid);
            bundle.putString("drm_license_url", drmLicenseUrl);
            bundle.putStringArray("drm_key_request_properties", drmKeyRequestProperties);
        }
        bundle.putString(KEY_PARENT_ID, parentId);
        bundle.putInt(PARAM_VIDEO_SIZE, videoSizeFormat);
        AnalyticsManager.logEvent(R.string.event_playing_video);
        if (RequestHelper.isOnline() && App.graph().apiClient() != null && video != null)
            App.graph().apiClient().incrementVideoStart(video);
        playbackFragment.setArguments(bundle);
        return playbackFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("onAttach ");
        // Only a LandscapeHeaderFragment parent can supply its own size, and only a header size
        // with a positive width is accepted.
        Size view = null;

        if (getParentFragment() instanceof LandscapeHeaderFragment) {
            view = Optional.ofNullable(getActivity())
                    .filter(a -> a instanceof CODESMainActivity)
                    .map(a -> (CODESMainActivity) a)
                    .map(CODESMainActivity::getHeaderVideoSize)
                    .filter(size -> size.getWidth() > 0)
                    .orElse(null);
        }

        if (view != null) {
            compactVideoSize = view;
        } else {
            // The fallback keeps 16:9. In portrait at 1080 px width this gives 1080 x 607; in
            // landscape at 1920 px it uses half the width, 960 x 540.
            int width = Common.isLandscapeOrientation() ? SCREEN_WIDTH / 2 : SCREEN_WIDTH;
            compactVideoSize = new Size(width, (int) (width * 0.5625F));
        }

        // The floating window is 40% of the compact width, also 16:9: a 1080 px compact width
        // gives 432 x 243.
        int floatingWidth = (int) (compactVideoSize.getWidth() * 0.4f);
        floatingVideoSize = new Size(floatingWidth, (int) (floatingWidth * 0.5625F));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate ");

        textColor = theme.map(Theme::getTextColor).orElse(Color.BLACK);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        tabHeightPx = theme.map(Theme::getTabHeightPx).orElse(0);
        navBackgroundHeightPx = theme.map(Theme::getNavBackgroundHeightPx).orElse(0);
        assetsHeaderColor = theme.map(Theme::getAssetsHeaderColor).orElse(0);
        assetUseLightStyle = theme.map(Theme::isAssetUseLightStyle).orElse(false);
        textColorLightStyle = theme.map(Theme::getTextColorLightStyle).orElse(0);
        isShowLanguage = theme.map(Theme::isShowLanguage).orElse(false);
        if (Utils.isDark(textColor)) {
            colorFilter = Color.BLACK;
        }

        // The gesture detector must exist before onViewCreated attaches it as a touch listener.
        gestureDetector = new VideoGestureDetector(getActivity(), this);
        Bundle bundle = getArguments();
        Video video = null;
        if (bundle != null) {
            video = (Video) bundle.getSerializable(PARAM_VIDEO);
            // Falls back to 4 when the argument is absent.
            videoSizeFormat = bundle.getInt(PARAM_VIDEO_SIZE, 4);
            // After recreation the child manager may already hold the VideoFragment under its tag;
            // reusing it keeps player state instead of adding a second one.
            Fragment f = getChildFragmentManager().findFragmentByTag("VideoFragment");
            if (f instanceof VideoFragment) {
                videoFragment = (VideoFragment) f;
            } else {
                videoFragment = VideoFragment.newInstance();
            }
        }

        if (videoFragment == null) {
            Timber.e("Can't Open Video Fragment");
            finish();
        }

        // Full-screen instances skip this, because playback belongs to the instance that opened
        // full screen.
        if (video != null && videoSizeFormat != VideoSizeFormat.FULL_SCREEN) {
            PlaybackServiceImpl.startPlaying(getContext(), video, bundle);
        }

        // Reads a pending full-screen request from the shared live data, then clears it so it
        // triggers only once.
        boolean requestToFullScreen = LinearVideoLiveData.instance().getVideoSizeFormat()
                .map(VideoSizeFormat::fullScreenMode)
                .orElse(false);
        LinearVideoLiveData.instance().updateVideoSizeFormat(null);

        // Java groups this as (non-full-screen, landscape, has a video and the video is not
        // linear) OR the pending request OR the video is the current linear video. Any one of the
        // three sends the player straight to full screen.
        if (videoSizeFormat != VideoSizeFormat.FULL_SCREEN && Common.isLandscapeOrientation() && video != null && !video.checkVideoType("linear") || requestToFullScreen || ContentManager.isCurrentLinearVideo(video))
            toFullScreenMode();

    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy ");
        // Only the owning, non-full-screen instance stops the service, so closing the full-screen
        // activity leaves playback running for the fragment that launched it.
        if (videoSizeFormat != VideoSizeFormat.FULL_SCREEN) {
            PlaybackServiceImpl.stopPlaying(getContext());
            MessageManager.getInstance().checkMessages();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView ");
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated ");
        playbackLayout = view.findViewById(R.id.playbackLayout);
        // In compact mode the layout is as wide as the compact player and as tall as the screen,
        // while the container holds only the video height, for example 1080 x 607.
        if (videoSizeFormat == VideoSizeFormat.COMPACT) {
            playbackLayout.getLayoutParams().width = compactVideoSize.getWidth();
            playbackLayout.getLayoutParams().height = SCREEN_HEIGHT;
        }
        playBackContainer = view.findViewById(R.id.playbackContainer);
        if (videoSizeFormat == VideoSizeFormat.COMPACT) {
            playBackContainer.getLayoutParams().height = compactVideoSize.getHeight();
        }

        closeButton = view.findViewById(R.id.close_button);
        // Portrait and landscape formats hide the top close button; it stays wired to onClick.
        if (videoSizeFormat == VideoSizeFormat.PORTRAIT || videoSizeFormat == VideoSizeFormat.LANDSCAPE) {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(closeButton);
        // Touches are caught on a LandscapeHeaderFragment parent's view when there is one,
        // otherwise on this fragment's own root view.
        Optional.ofNullable(getParentFragment())
                .filter(pf -> pf instanceof LandscapeHeaderFragment)
                .map(Fragment::getView)
                .orElseGet(() -> view)
                .setOnTouchListener(gestureDetector);
        blurBackground = view.findViewById(R.id.blurBackground);

        videoInfoView = view.findViewById(R.id.videoInfoView);

        titleView = view.findViewById(R.id.titleView);
        descriptionView = view.findViewById(R.id.descriptionView);

        subtitleView = view.findViewById(R.id.subtitleView);
        buttonsLayout = view.findViewById(R.id.buttonsLayout);
        floatingCloseButton = view.findViewById(R.id.floatingCloseButton);
        // Title, description, metadata and action buttons are styled and shown only for formats
        // that allow rotation; the others hide them all.
        if (VideoSizeFormat.supportRotation(videoSizeFormat)) {
            setUpButton(floatingCloseButton, R.drawable.close_button);
            initDescriptionView(descriptionView);
            initSubtitleView(subtitleView);
            initTitleView(titleView);
            initVideoInfo(videoInfoView);

            buttonsLayout.setVisibility(View.VISIBLE);
            CODESViewUtils.setMargins(buttonsLayout, edgeMarginPx);

        } else {
            titleView.setVisibility(View.GONE);
            videoInfoView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            floatingCloseButton.setVisibility(View.GONE);
        }

        addToPlayListButton = view.findViewById(R.id.addToPlayListBtn);
        favButton = view.findViewById(R.id.checkFaveBtn);
        downloadButton = view.findViewById(R.id.downloadBtn);
        CODESViewUtils.applyPressedEffect(downloadButton);
        initFloatingPlayPauseButtons(view);
        initFloatingTitleView(view);
        // Runs after every view is found, because updateUI touches the detail views and the
        // floating controls.
        updateUI();
        // The blurred backdrop is drawn only outside full-screen mode and outside a video header;
        // only compact mode makes it visible.
        if (!VideoSizeFormat.fullScreenMode(videoSizeFormat) && !(getParentFragment() instanceof VideoHeaderFragment)) {
            if (videoSizeFormat == VideoSizeFormat.COMPACT)
                blurBackground.setVisibility(View.VISIBLE);
            CODESViewUtils.drawBlurBackground(view, getActivity(), blurBackground);
        }
    }

    private void initTitleView(AutoResizeTextView titleView) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setMaxSpValue(App.graph().fontManager().getNavTitleFont().getSize());
        Utils.applyFont(titleView, App.graph().fontManager().getNavTitleFont(), textColor);
        ConfigurationManager.setShadowLayer(titleView);
        // The title strip is as tall as the navigation background plus the edge margin and uses
        // the asset header colour.
        titleView.getLayoutParams().height = navBackgroundHeightPx + edgeMarginPx;
        titleView.setBackgroundColor(assetsHeaderColor);
    }

    private void initVideoInfo(TextView videoInfoView) {
        videoInfoView.setVisibility(View.VISIBLE);
        Utils.applyFont(videoInfoView, App.graph().fontManager().getSecondaryFont());
        CODESViewUtils.setMargins(videoInfoView, edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);
    }

    private void initDescriptionView(TextView descriptionView) {
        descriptionView.setVisibility(View.VISIBLE);
        Utils.applyFont(descriptionView, App.graph().fontManager().getPrimaryFont());
        descriptionView.setTextColor(textColor);
        CODESViewUtils.setMargins(descriptionView, edgeMarginPx, 0, edgeMarginPx, edgeMarginPx);
        // Light style replaces the theme text colour set just above.
        if (assetUseLightStyle)
            descriptionView.setTextColor(textColorLightStyle);
    }

    private void initSubtitleView(TextView subtitleView) {
        subtitleView.setVisibility(View.VISIBLE);
        Utils.applyFont(subtitleView, App.graph().fontManager().getSecondaryFont());
        CODESViewUtils.setMarginsStartEnd(subtitleView, edgeMarginPx);
    }

    private void updateVisibilityDownloadsBtn(boolean visible) {
        // The button is shown only when the constants exist, downloads are enabled and the caller
        // allows it; a missing constants object hides it.
        int visibility = constants.map(Constants::isDownloadsEnabled)
                .map(downloadEnabled -> downloadEnabled && visible ? View.VISIBLE : View.GONE)
                .orElse(View.GONE);
        downloadButton.setVisibility(visibility);
    }

    private void updateVisibilityFavBtn(boolean visible) {
        int visibility = constants.map(Constants::isFavoritesEnabled)
                .map(favoritesEnabled -> favoritesEnabled && visible ? View.VISIBLE : View.GONE)
                .orElse(View.GONE);
        favButton.setVisibility(visibility);
    }

    private void updateVisibilityAddToPlayList(boolean visible) {
        int visibility = constants.map(Constants::isPlayListsEnabled)
                .map(playlistEnabled -> playlistEnabled && visible ? View.VISIBLE : View.GONE)
                .orElse(View.GONE);
        addToPlayListButton.setVisibility(visibility);
    }

    private void updateFavButton(Video video) {
        // The listener is removed first so that syncing the checkbox to the video's favourite
        // state does not run the add or delete branch below.
        favButton.setOnCheckedChangeListener(null);
        favButton.setChecked(video.isFavorite());
        // Without a login token the checkbox is set back to unchecked and a login prompt is shown.
        // The unchecked callback this triggers returns at once; nothing is removed.
        favButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                if (!isChecked) {
                    return;
                }
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                compoundButton.setChecked(false);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
            } else {
                // When the local content manager is missing the checkbox still toggles, but
                // nothing is stored.
                if (App.graph().localContentManager() != null) {
                    if (compoundButton.isChecked()) {
                        AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                        App.graph().localContentManager().addFavorite(video);
                        // The one-time explanation popup is shown on the first add, then turned
                        // off in shared preferences.
                        if (SharedPreffUtils.isEnableFavoritesPopup()) {
                            DialogUtils.showAlert(getActivity(), R.string.favorite_adding_title, R.string.favorite_adding_description);
                            SharedPreffUtils.disableFavoritesPopup();
                        }
                    } else {
                        AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                        App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
                    }
                }
            }
        });
        CODESViewUtils.applyPressedEffect(favButton);
    }

    private void updateAddToPlayList(Video video) {
        // The icon reflects the state at the time of binding; a click opens the add screen only
        // for a video not yet in a playlist and only inside the main activity.
        addToPlayListButton.setImageResource(video.isAddedToPlaylist() ? R.drawable.button_unlist : R.drawable.button_list);
        CODESViewUtils.applyPressedEffect(addToPlayListButton);
        addToPlayListButton.setOnClickListener(v -> {
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                showLoginAlert(R.string.need_login_playlists, R.string.event_locked_alert);
            } else {
                if (!video.isAddedToPlaylist() && getActivity() instanceof CODESMainActivity)
                    ((CODESMainActivity) getActivity()).openAddToPlayListScreen(video);
            }
        });
    }

    /**
     * Shows nothing when the fragment is detached; the positive action logs the event and routes
     * to the login and register screen.
     */
    private void showLoginAlert(int message, int event) {
        if (getActivity() != null) {
            DialogUtils.showLoginAlert(getActivity(), message, event, (dialog, which) -> {
                AnalyticsManager.logEvent(event, "Alert", "Login/Register");
                redirectToNav("loginregister");
            });
        }
    }

    private void initFloatingTitleView(View view) {
        floatingTitleView = view.findViewById(R.id.floatingTitleView);
        ConfigurationManager.setShadowLayer(floatingTitleView);
        Utils.applyFont(floatingTitleView, App.graph().fontManager().getPrimaryFont());
        // Fixed 14 sp size regardless of the primary font's configured size.
        floatingTitleView.setTextSize(14);
        floatingTitleView.setTextColor(textColor);
    }

    private void initFloatingPlayPauseButtons(View view) {
        playButton = view.findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        playButton.setColorFilter(colorFilter);
        CODESViewUtils.applyPressedEffect(playButton);

        pauseButton = view.findViewById(R.id.button_pause);
        pauseButton.setOnClickListener(this);
        pauseButton.setColorFilter(colorFilter);
        CODESViewUtils.applyPressedEffect(pauseButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume ");
        // Registered here and unregistered in onPause, so the Subscribe handlers run only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
        // A pending video deep link cancels this player and closes it before binding.
        if (RoutingManager.checkVideoDeepLink()) {
            cancel();
        }

        if (!bound) {
            PlaybackServiceImpl.bindPlaying(getContext(), connection);
        }

        // The orientation sensor listener is added only when the screen is not landscape, and
        // onPause removes it under the same condition.
        if (!Common.isLandscapeOrientation()) {
            SensorOrientationChangeNotifier.add(this);
        }
        if (getParentFragment() instanceof VideoHeaderFragment) {
            ((VideoHeaderFragment) getParentFragment()).animateVisibility(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause ");
        EventBus.getDefault().unregister(this);

        if (!Common.isLandscapeOrientation()) {
            SensorOrientationChangeNotifier.remove(this);
        }

        // When a portrait header pager has moved off the video page, the binding and the bound
        // flag are kept, and playback keeps reporting here.
        if (headerVideoChanged()) {
            return;
        }

        if (getActivity() != null) {
            if (bound) {
                // The listener is cleared before unbinding so that no callback reaches a paused
                // fragment.
                playbackService.setPlaybackListener(null);
                playbackService.unbind();
            }
            getActivity().unbindService(connection);
        }
        bound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }


    /**
     * True only when the parent is a PortraitHeaderFragment whose pager sits on a page other than
     * the video one; any other parent gives false.
     */
    private boolean headerVideoChanged() {
        return Optional.ofNullable(getParentFragment())
                .filter(pf -> pf instanceof PortraitHeaderFragment)
                .map(ph -> (PortraitHeaderFragment)ph)
                .map(PortraitHeaderFragment::getPagerPosition)
                .map(pos -> pos != HeaderPagerAdapter.POSITION_VIDEO).orElse(false);
    }

    /**
     * Stops whatever child is playing before closing, so ads, cues or video end before the
     * fragment or activity goes.
     */
    public void cancel() {
        Timber.d("cancel ");
        cancelPlayback();
        finish();
    }

    public void finish() {
        Timber.d("finish ");
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        // Closing depends on the format. A full-screen activity returns RESULT_CANCEL, which the
        // launching instance's onActivityResult treats as "finish too". Compact and floating
        // players on non-TV devices remove only themselves and may resume the linear player.
        switch (videoSizeFormat) {
            case VideoSizeFormat.FULL_SCREEN:
                activity.setResult(FullScreenPlaybackActivity.RESULT_CANCEL, null);
                activity.finish();
                break;
            case VideoSizeFormat.LANDSCAPE:
            case VideoSizeFormat.PORTRAIT:
                closeFragment();
                activity.finish();
                break;
            case VideoSizeFormat.COMPACT:
            case VideoSizeFormat.FLOATING:
                if (!Common.isTV()) {
                    closeFragment();
                    if (!(getParentFragment() instanceof VideoHeaderFragment))
                        restartLinearPlayer();
                }
                break;
            // Any other format, or compact and floating on TV, leaves the player open.
            default:
                break;
        }
    }

    /**
     * Resumes the linear player only in the main activity and only when its back stack is empty.
     */
    private void restartLinearPlayer() {
        Timber.d("restartLinearPlayer ");
        Optional.ofNullable(getActivity())
                .filter(c -> c instanceof CODESMainActivity)
                .filter(a -> a.getSupportFragmentManager().getBackStackEntryCount() == 0)
                .map(c -> (CODESMainActivity) c)
                .ifPresent(CODESMainActivity::resumeLinearPlayer);
    }

    private void setUpButton(ImageView button, int resource) {
        button.setImageResource(resource);
        button.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(button);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_pause:
                // The buttons are swapped at once, before the service confirms the new state
                // through onUpdateVideoState.
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                videoFragment.onPausePressed();
                break;
            case R.id.button_play:
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                videoFragment.onPlayPressed();
                break;
            case R.id.close_button:
            case R.id.floatingCloseButton:
                cancel();
                break;
        }
    }

    private void closeFragment() {
        Timber.d("closeFragment ");
        // The service is cleared only while bound; the fragment is removed by its tag from the
        // parent manager, and never when it sits inside a VideoHeaderFragment.
        if (bound) {
            playbackService.clear();
        }
        if (this.isAdded()) {
            Fragment fragment = getParentFragmentManager().findFragmentByTag(TAG);
            if (fragment != null && !(getParentFragment() instanceof VideoHeaderFragment)) {
                getParentFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    private void cancelPlayback() {
        Timber.d("cancelPlayback ");
        // Only the child currently in the playback container is cancelled; each kind has its own
        // cancel.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.playbackContainer);
        if (fragment instanceof AdsBaseFragment) {
            ((AdsBaseFragment) fragment).cancel();
        } else if (fragment instanceof VideoFragment) {
            ((VideoFragment) fragment).cancel();
        } else if (fragment instanceof BaseCueFragment) {
            ((BaseCueFragment) fragment).cancel();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Timber.d("onServiceConnected ");
            // The cast assumes the binder comes from the service bound in onResume.
            PlaybackServiceImpl.PlayerBinder binder = (PlaybackServiceImpl.PlayerBinder) iBinder;
            playbackService = binder.getService();
            playbackService.setPlaybackListener(PlaybackFragment.this);
            // The service is told the current format before bind so its state matches this layout
            // from the start.
            playbackService.updateVideoSizeFormat(videoSizeFormat);
            playbackService.bind();
            bound = true;
            // Restarts playback only when the service's item differs from the one last shown here,
            // so rebinding after a pause does not restart a matching item.
            if (currentPlaybackItem != playbackService.getCurrentPlaybackItem()) {
                playbackService.startPlayback();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; playbackService keeps the old reference, and every later use
            // is guarded by bound.
            bound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult ");
        // RESULT_CANCEL is the result code used by the full-screen path in finish().
        if (requestCode == FullScreenPlaybackActivity.REQUEST_CODE && FullScreenPlaybackActivity.RESULT_CANCEL == resultCode) {
            finish();
        }
    }

    @Override
    public void onUpdateVideoState(boolean isPlaying) {
        Timber.d("onUpdateVideoState %s", isPlaying);
        // The buttons change only in floating mode during VIDEO; elsewhere they stay hidden.
        updatePlayPauseButton(isPlaying);
    }

    @Override
    public void onVideoUpdated(Video video) {
        Timber.d("onVideoUpdated %s", video);

        updateUI();
        // Playlist, favourite and download buttons appear only for http or https playback URLs.
        updateButtonsVisibility(URLUtil.isNetworkUrl(video.getPlaybackUrl()));
        titleView.setText(video.getName());
        videoInfoView.setText(StringUtils.getVideoMetaInfo(video, isShowLanguage));
        descriptionView.setText(video.getDescription());
        subtitleView.setText(StringUtils.getSubtitle(getContext(), video.getMeta()));
        updateAddToPlayList(video);
        updateFavButton(video);
        downloadButtonDelegate.setUpDownloadsBtn(getContext(), video, downloadButton);
        floatingTitleView.setText(video.getName());
    }

    private void updateButtonsVisibility(boolean buttonsVisibility) {
        updateVisibilityAddToPlayList(buttonsVisibility);
        updateVisibilityFavBtn(buttonsVisibility);
        updateVisibilityDownloadsBtn(buttonsVisibility);
    }

    @Override
    public void onUpdatedCurrentItem(PlaybackServiceImpl.PlaybackItem item) {
        // Stored before the switch so updateFloatingDetails and updatePlayPauseButton see the new
        // item.
        currentPlaybackItem = item;
        Timber.d("onUpdatedCurrentItem: %s", item.name());
        // Every tagged child is removed synchronously first, so the container holds only the
        // fragment for this item.
        clearAllChildFragments();
        switch (item) {
            case ADS_VIDEO:
            case ADS_VAST:
                // All ad kinds share the "AdsBaseFragment" tag, so one removal in
                // clearAllChildFragments clears any of them.
                startAds(AdsVideoFragment.newInstance());
                break;
            case ADS_OP_VIDEO:
                startAds(AdsOptFragment.newInstance());
                break;
            case ADS_STATIC:
                startAds(AdsStaticFragment.newInstance());
                break;
            case POLL:
                startCue(PollFragment.newInstance(), "PollFragment");
                break;
            case PRODUCT_OFFERING:
                startCue(ProductOfferingFragment.newInstance(), "ProductOfferingFragment");
                break;
            case VIDEO:
                startVideo();
                break;
            case SUGGESTIONS:
                startVideoSuggestion();
                break;
        }
        // Refreshes the floating title and buttons for the new item; it does nothing outside
        // floating mode.
        updateFloatingDetails();
    }

    @Override
    public void onUpdateVideoSize() {
        // The service asks for a size change: compact goes full screen, full screen closes its
        // activity, other formats ignore it.
        switch (videoSizeFormat) {
            case VideoSizeFormat.COMPACT:
                toFullScreenMode();
                break;
            case VideoSizeFormat.FULL_SCREEN:
                if (getActivity() != null)
                    getActivity().finish();
                break;
        }
    }

    @Override
    public void onMinimizePressed() {
        // Minimising applies only from compact mode.
        if (videoSizeFormat == VideoSizeFormat.COMPACT)
            toFloatingMode();
    }

    @Override
    public void goHome() {
        finish();
    }

    @Override
    public void routeReference(CODESContentObject item) {
        // The route is queued before closing, so it is handled after the player is gone.
        RoutingManager.addRoute(item);
        finish();
    }

    /**
     * Each removal commits now, so later findFragmentByTag calls no longer see these fragments.
     */
    private void clearAllChildFragments() {
        removeFragmentIfExist("PollFragment");
        removeFragmentIfExist("ProductOfferingFragment");
        removeFragmentIfExist("AdsBaseFragment");
        removeFragmentIfExist("VideoSuggestionFragment");
        removeFragmentIfExist("VideoFragment");
    }

    private void startVideo() {
        Timber.d("startVideo");
        // The same VideoFragment instance is re-added each time the item returns to VIDEO, so its
        // state survives ads and cues in between.
        if (!videoFragment.isAdded())
            setFragment(getChildFragmentManager(), videoFragment, false, "VideoFragment");
    }

    private void startAds(Fragment fragment) {
        Timber.d("startAds");
        addIfNotExist(getChildFragmentManager(), "AdsBaseFragment", fragment);
    }

    private void startCue(Fragment fragment, String tag) {
        Timber.d("startCue");
        addIfNotExist(getChildFragmentManager(), tag, fragment);
    }

    private void startVideoSuggestion() {
        addIfNotExist(getChildFragmentManager(), "VideoSuggestionFragment", VideoSuggestionFragment.newInstance());
    }

    private void removeFragmentIfExist(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * A fragment already present under the tag replaces the new instance; after
     * clearAllChildFragments the lookup finds nothing, so the new one is added.
     */
    private static void addIfNotExist(FragmentManager fm, String tag, Fragment fragment) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null)
            fragment = f;
        if (!fragment.isAdded())
            setFragment(fm, fragment, false, tag);
    }

    /**
     * Every caller in this class passes false for the back stack; commitNow adds the child at once
     * so it is in place before the next callback.
     */
    private static void setFragment(FragmentManager fragmentManager, Fragment fragment, boolean addToBackStack, String tag) {
        if (fragment != null && !fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.playbackContainer, fragment, tag);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commitNow();
        }
    }

    public int getVideoSizeFormat() {
        return videoSizeFormat;
    }

    /**
     * A LandscapeHeaderFragment parent is told first, then the full-screen activity is started
     * from this fragment, whose onActivityResult handles its close.
     */
    public void toFullScreenMode() {
        if (getParentFragment() != null && getParentFragment() instanceof LandscapeHeaderFragment)
            ((LandscapeHeaderFragment) getParentFragment()).playerDidChangeToFullscreenMode();
        FullScreenPlaybackActivity.startWith(PlaybackFragment.this);
    }

    private void toFloatingMode() {
        // Floating mode is refused while unbound, without a current video, or for a linear video.
        if (bound && playbackService.getCurrentVideo() != null && !playbackService.getCurrentVideo().checkVideoType("linear"))
            animate(true);
    }

    private void toCompactMode() {
        animate(false);
    }

    // Moves the player between the compact layout and the small floating window at the bottom.
    private void animate(boolean isFloat) {
        // The blur hides at once when floating starts; the details, the close button and the
        // play/pause buttons are hidden for the whole animation, and updateUI on its end restores
        // what the new format shows.
        blurBackground.setVisibility(isFloat ? View.GONE : View.VISIBLE);
        View view = getView();
        if (view == null) {
            return;
        }

        // The format switches at the start, so gestures and callbacks during the animation already
        // see the target format.
        videoSizeFormat = isFloat ? VideoSizeFormat.FLOATING : VideoSizeFormat.COMPACT;
        if (bound) {
            playbackService.updateVideoSizeFormat(isFloat ? VideoSizeFormat.FLOATING : VideoSizeFormat.COMPACT);
        }
        floatingCloseButton.setVisibility(View.GONE);

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        setVisibleDetailsFields(false);
        int minBottomEdge = minBottomEdge();
        // The animator's 0 to 20 range is not used; value comes from the animated fraction and
        // runs from 0 to 100. These coefficients give one percent of the screen height, the edge
        // margin and the side gap.
        float yCoefficient = SCREEN_HEIGHT / 100.0f;
        float marginCoefficient = edgeMarginPx / 100.0f;
        float xCoefficient = (SCREEN_CENTER_X - compactVideoSize.getWidth() / 2.0f) / 100.0f;
        int startingPoint = SCREEN_CENTER_X - compactVideoSize.getWidth() / 2;

        ValueAnimator animator = ValueAnimator.ofInt(0, 20);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            float value = 100f * animation.getAnimatedFraction();

            // Margin is the distance of the view's top from the screen bottom. With a 2000 px
            // screen it falls from 2000 to 0 when floating and rises from 0 to 2000 when going
            // compact; at value 50 it is 1000.
            int margin = (int) (isFloat ? yCoefficient * (100 - value) : yCoefficient * value);
            float x;
            // Above the floor the view slides vertically and narrows from the sides; once the
            // margin drops to minBottomEdge (for example 243 + 32 = 275) it is pinned there and
            // only the side inset changes.
            if (margin > minBottomEdge) {
                view.setY(SCREEN_HEIGHT - margin);
                x = isFloat ? xCoefficient * value : startingPoint - xCoefficient * value;
                view.setX(x);
                view.getLayoutParams().width = SCREEN_WIDTH - (int) x * 2;
            } else {
                view.setY(SCREEN_HEIGHT - minBottomEdge);
                x = isFloat ? marginCoefficient * value : marginCoefficient * (20 - value);
                view.setX(startingPoint + x);
                view.getLayoutParams().width = compactVideoSize.getWidth() - (int) x * 2;
            }
            // The layout height follows the margin plus the floating height, so at margin 1000 and
            // floating height 243 both are 1243 px tall.
            int totalMargin = margin + floatingVideoSize.getHeight();
            playbackLayout.getLayoutParams().height = totalMargin;
            view.getLayoutParams().height = totalMargin;
            // The video container grows with the layout until it reaches the compact height and
            // then stays there.
            if (totalMargin < compactVideoSize.getHeight()) {
                calculateVideoSize(totalMargin);
            } else {
                calculateVideoSize(compactVideoSize.getHeight());
            }
            playbackLayout.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the last frame so the compact layout can be recentred and the visible
                // controls set for the final format.
                updateScreenDimentions();
                updateUI();
            }
        });
        animator.start();
    }

    private void updateScreenDimentions() {
        View view = getView();
        // Only the compact layout needs resetting; floating keeps the geometry from the last
        // animation frame.
        if (videoSizeFormat != VideoSizeFormat.COMPACT || view == null) {
            return;
        }

        // Centres the player: with a screen and compact width of 1080 the x offset is 0; with a
        // 960 px player on a 1920 px screen it is 480.
        playbackLayout.setX((SCREEN_CENTER_X - compactVideoSize.getWidth() / 2.0f));
        playbackLayout.getLayoutParams().width = compactVideoSize.getWidth();
        view.getLayoutParams().height = SCREEN_HEIGHT;
        playbackLayout.getLayoutParams().height = view.getHeight();
        playbackLayout.requestLayout();
    }

    /**
     * Lowest point the view's top may reach from the screen bottom: floating height plus edge
     * margin.
     */
    private int minBottomEdge() {
        return floatingVideoSize.getHeight() + edgeMarginPx;
    }

    private void calculateVideoSize(int totalHeight) {
        // Skips the work when the height is unchanged, as happens on every frame once the compact
        // height is reached.
        if (totalHeight == playBackContainer.getLayoutParams().height) {
            return;
        }
        playBackContainer.getLayoutParams().height = totalHeight;
        // Keeps the compact aspect ratio: for a 1080 x 607 player, a height of 303 gives a width
        // of 1080 / (607 / 303.0), which is 539.
        playBackContainer.getLayoutParams().width = (int) (compactVideoSize.getWidth() / (compactVideoSize.getHeight() / (float) totalHeight));
    }

    private void updateUI() {
        switch (videoSizeFormat) {
            case VideoSizeFormat.COMPACT:
                // Details show in compact mode only when the service's current video is not
                // linear; while the service is unbound they stay hidden.
                Boolean showEmptyDetailElements = Optional.ofNullable(playbackService)
                        .map(PlaybackService::getCurrentVideo)
                        .map(t -> !t.checkVideoType("linear"))
                        .orElse(false);
                setVisibleDetailsFields(showEmptyDetailElements);
                floatingCloseButton.setVisibility(View.GONE);
                break;
            case VideoSizeFormat.FLOATING:
                setVisibleDetailsFields(false);
                floatingCloseButton.setVisibility(View.VISIBLE);
                break;
            case VideoSizeFormat.FULL_SCREEN:
                setVisibleDetailsFields(false);
                floatingCloseButton.setVisibility(View.GONE);
                break;
        }
        updateFloatingDetails();
        // Child fragments are only reached while attached, so a call after detaching updates this
        // fragment's own views and stops.
        if (!isAdded()) {
            return;
        }
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof AdsBaseFragment) {
                ((AdsBaseFragment) fragment).updateUi();
            } else if (fragment instanceof VideoSuggestionFragment) {
                ((VideoSuggestionFragment) fragment).onUpdateVideoSizeFormat();
            }
        }
    }

    private void setVisibleDetailsFields(boolean visible) {
        int state = visible ? View.VISIBLE : View.GONE;
        titleView.setVisibility(state);
        videoInfoView.setVisibility(state);
        descriptionView.setVisibility(state);
        subtitleView.setVisibility(state);
        buttonsLayout.setVisibility(state);
        // The top close button is tied to the details, so it hides with them in floating and
        // full-screen modes.
        closeButton.setVisibility(state);
    }

    private void updateFloatingDetails() {
        // Floating details need both the floating format and a bound service; otherwise the
        // current title and buttons are left as they are.
        if (videoSizeFormat != VideoSizeFormat.FLOATING || !bound)
            return;
        updatePlayPauseButton(playbackService.isVideoPlaying());
        // Ads show a generic label, the video shows its name, suggestions show the up-next label;
        // other items keep the previous text.
        switch (currentPlaybackItem) {
            case ADS_VIDEO:
            case ADS_VAST:
            case ADS_OP_VIDEO:
            case ADS_STATIC:
                floatingTitleView.setText(getString(R.string.advertisement));
                break;
            case VIDEO:
                if (bound) {
                    Video currentVideo = playbackService.getCurrentVideo();
                    if (currentVideo != null) {
                        floatingTitleView.setText(currentVideo.getName());
                    }
                }
                break;
            case SUGGESTIONS:
                floatingTitleView.setText(R.string.up_next);
                break;
        }
    }

    private void updatePlayPauseButton(boolean isPlaying) {
        // The floating play/pause buttons exist only for a playing or paused VIDEO item in
        // floating mode; every other case hides both.
        if (videoSizeFormat != VideoSizeFormat.FLOATING || currentPlaybackItem != PlaybackServiceImpl.PlaybackItem.VIDEO) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            return;
        }
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Turning to portrait closes the full-screen activity; turning to landscape in the main
        // activity opens full screen, but only once this view has been laid out with a height.
        if (getActivity() instanceof FullScreenPlaybackActivity && SensorOrientationChangeNotifier.isPortrait()) {
            getActivity().finish();
        } else if (getActivity() instanceof CODESMainActivity && SensorOrientationChangeNotifier.isLandscape() && getView() != null && getView().getHeight() > 0) {
            toFullScreenMode();
        }
    }

    public void completeProductOfferingCue() {
        // Only the first child fragment is checked; when it is a ProductOfferingFragment it is
        // marked purchased, otherwise nothing happens.
        Optional.of(getChildFragmentManager())
                .map(FragmentManager::getFragments)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .findFirst()
                .filter(fragment -> fragment instanceof ProductOfferingFragment)
                .map(f -> (ProductOfferingFragment) f)
                .ifPresent(ProductOfferingFragment::purchased);
    }

    @Override
    public void onHandleSwipeUp() {
        Timber.d("Gesture Swipe Up");
        expand();
    }

    @Override
    public void onHandleSwipeDown() {
        Timber.d("Gesture Swipe Down");
        collapse();
    }

    @Override
    public void onHandleSwipeLeft() {
        Timber.d("Gesture Swipe Left");
        // Channel switching by swipe needs a bound service playing a linear video with the linear
        // player enabled, and is off in single-channel mode.
        if (!bound || !isLinearVideo(playbackService.getCurrentVideo()) ||
                VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled())
            return;

        RoutingManager.route("local", "next");
    }

    @Override
    public void onHandleSwipeRight() {
        Timber.d("Gesture Swipe Right");
        if (!bound || !isLinearVideo(playbackService.getCurrentVideo()) ||
                VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled())
            return;

        RoutingManager.route("local", "previous");
    }

    @Override
    public void onHandleTouch() {
        Timber.d("Gesture Touch");
        // A tap only matters in floating mode, where it restores the compact player.
        if (videoSizeFormat == VideoSizeFormat.FLOATING) {
            toCompactMode();
        }
    }

    @Override
    public void onHandlePinchIn() {
        Timber.d("Gesture Pinch In");
        collapse();
    }

    @Override
    public void onHandlePinchOut() {
        Timber.d("Gesture Pinch Up");
        expand();
    }

    /**
     * Collapse steps down: compact becomes floating, floating closes the player, and full screen
     * first tries to zoom out and closes its activity only when that is refused.
     */
    public void collapse() {
        switch (videoSizeFormat) {
            case VideoSizeFormat.COMPACT:
                toFloatingMode();
                break;
            case VideoSizeFormat.FLOATING:
                cancel();
                break;
            case VideoSizeFormat.FULL_SCREEN:
                if (!attemptToChangeAspect(false)) {
                    if (getActivity() != null)
                        getActivity().finish();
                }
                break;
        }
    }

    /**
     * Expand steps up: compact opens full screen, floating returns to compact, and full screen
     * tries to zoom in; a refused zoom is ignored.
     */
    public void expand() {
        switch (videoSizeFormat) {
            case VideoSizeFormat.COMPACT:
                toFullScreenMode();
                break;
            case VideoSizeFormat.FLOATING:
                toCompactMode();
                break;
            case VideoSizeFormat.FULL_SCREEN:
                attemptToChangeAspect(true);
                break;
        }
    }

    public boolean attemptToChangeAspect(boolean zoomIn) {
        // Evaluated left to right, so the VideoFragment is asked only while bound and while the
        // service's current item is VIDEO.
        return bound &&
                playbackService.getCurrentPlaybackItem() == PlaybackServiceImpl.PlaybackItem.VIDEO &&
                videoFragment.attemptToChangeAspect(zoomIn);
    }

    private boolean isLinearVideo(Video playbackVideo) {
        return playbackVideo != null && playbackVideo.checkVideoType("linear") &&
                VideoServiceLiveData.instance().isLinearPlayerEnabled();
    }

    @Subscribe
    public void onConnectivityChanged(ConnectivityTypeChangedEvent connectivityEvent) {
        Timber.d("onConnectivityChanged %s", connectivityEvent.getCurrentConnection());
        // Offline hides the action buttons; back online they return only when bound and the
        // current video has a network URL, and while unbound they are left as they are.
        if (connectivityEvent.getCurrentConnection() == ConnectionType.OFFLINE) {
            updateButtonsVisibility(false);
        } else if (bound) {
            Video playbackVideo = playbackService.getCurrentVideo();
            boolean isNetworkVideo = playbackVideo != null && URLUtil.isNetworkUrl(playbackVideo.getPlaybackUrl());
            updateButtonsVisibility(isNetworkVideo);
        }
    }

    @Subscribe
    public void onPhoneStateChanged(PhoneStateEvent event) {
        // An incoming call pauses only a playing video, through the same path as the pause button;
        // nothing resumes it when the call ends.
        if (event.getPhoneState().equals(TelephonyManager.EXTRA_STATE_RINGING) && bound && playbackService.isVideoPlaying()) {
            videoFragment.onPausePressed();
        }
    }
}
