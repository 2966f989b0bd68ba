/*
 * Drives the on-screen controls for an ad shown inside a playback screen. On resume it registers
 * for phone-state events, takes over Enter and D-pad key handling, and binds to the playback
 * service. When the service connects, it gets the ads service from the binder, hooks up timer and
 * loading callbacks, and hands off to a subclass to start new content or attach to a cue already
 * playing. The cancel, learn-more and why-ads buttons depend on config, the parent
 * PlaybackFragment's size format and the current playback item. A click URL is either routed
 * inside the app or opened externally, sometimes after a warning dialog backed by a 5-second
 * timer; onPause undoes the resume setup.
 */
package com.prinorix.playback.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.VAST;
import com.prinorix.event.PhoneStateEvent;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.FullScreenPlaybackActivity;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.playback.VideoSizeFormat;
import com.prinorix.playback.helpers.PlaybackServiceImpl;
import com.prinorix.playback.service.AdsService;
import com.prinorix.ui.dialog.DialogFactory;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.iab.omid.library.otteratv.adsession.media.InteractionType;

import java.util.Locale;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class AdsBaseFragment extends Fragment implements View.OnClickListener, DialogFactory.DialogListener, FullScreenPlaybackActivity.OnDispatchKeyListener {

    public final static String TAG = "AdsBaseFragment";
    protected Button btnLearnMore;

    protected Button btnWhyAds;
    protected TextView titleView;
    protected TextView timerView;
    protected ImageView btnCancel;
    protected double duration;

    private RelativeLayout loadingLayout;
    private ImageView loadingRing;
    private FontManager.Font primaryFont;
    private boolean showAdCount;
    private int appColor;
    private int textColor;
    private int appSecondaryColor;
    private boolean premiumEnabled;
    private boolean ageRestrictionEnabled;
    /**
     * Holds a value only while attached under a PlaybackFragment: onAttach sets it and onDetach
     * clears it.
     */
    protected Optional<PlaybackFragment> parentFragment = Optional.empty();

    /**
     * Read when the instance is constructed, before onCreate; onCreate copies values out of both
     * with fallbacks of 0 or false.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();
    private Optional<Constants> constants = ConfigurationManager.getConstants();
    protected AdsService adsService;
    /**
     * Guards most adsService calls; it goes true in onServiceConnected and false on disconnect or
     * in onPause, while adsService itself keeps its last reference.
     */
    protected boolean bound = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryFont = App.graph().fontManager().getPrimaryFont();
        // A missing theme gives colour 0 and hides the per-ad counter in the title.
        showAdCount = theme.map(Theme::isShowAdCount).orElse(false);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        // Title and timer text are always opaque white, whatever the theme says.
        textColor = 0xFFFFFFFF;
        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);
        premiumEnabled = constants.map(Constants::isPremiumEnabled).orElse(false);
        ageRestrictionEnabled = constants.map(Constants::isAgeRestrictionsEnabled).orElse(false);

        // The OMSDK flag lives on the shared ContentManager, so it is only written when an
        // instance exists.
        if (ContentManager.getInstance() != null)
            ContentManager.getInstance().omsdkEnabled = constants.map(Constants::isOMSDKEnabled).orElse(false);
        // Analytics starts only when a Flurry key is configured; with no key, init is never
        // called.
        ConfigurationManager.getConstants()
            .map(Constants::getFlurryApiKeyAndroid)
            .ifPresent(s -> AnalyticsManager.init(getActivity(), s));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent of any other type leaves parentFragment empty, which changes the size-format
        // checks in the update methods.
        if (getParentFragment() instanceof PlaybackFragment) {
            parentFragment = Optional.ofNullable((PlaybackFragment) getParentFragment());
        }
    }

    @Override
    public void onDetach() {
        parentFragment = Optional.empty();
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingRing = view.findViewById(R.id.loading_ring);
        titleView = view.findViewById(R.id.txtTitleAds);
        setUpTopView(titleView);
        timerView = view.findViewById(R.id.txtTimeAds);
        setUpTopView(timerView);
        btnLearnMore = view.findViewById(R.id.btnLearnMore);
        setUpTopView(btnLearnMore);
        btnLearnMore.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(btnLearnMore);
        btnWhyAds = view.findViewById(R.id.btnWhyAds);
        setUpTopView(btnWhyAds);
        btnWhyAds.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(btnWhyAds);

        // The loading overlay and ring animation show from the start and stay until the service
        // reports onUpdateLoadingScreen(false).
        loadingLayout = view.findViewById(R.id.shadow_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
        loadingRing.startAnimation(anim);

        btnCancel = view.findViewById(R.id.btnDone);
        btnCancel.setImageResource(R.drawable.exit_button_left);
        btnCancel.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(btnCancel);

        btnWhyAds.setTextColor(appSecondaryColor);
        titleView.setTextColor(textColor);
        timerView.setTextColor(textColor);
        btnLearnMore.setTextColor(appColor);
        // All three buttons start hidden; updateUi decides later which ones to show.
        btnCancel.setVisibility(View.GONE);
        btnLearnMore.setVisibility(View.GONE);
        btnWhyAds.setVisibility(View.GONE);
    }

    /**
     * The explicit component is why the binder cast in onServiceConnected can expect a
     * PlayerBinder.
     */
    private static Intent getVideoServiceIntent(Context context) {
        return new Intent(context, PlaybackServiceImpl.class);
    }


    private void bindPlaybackService() {
        // BIND_AUTO_CREATE starts the service if needed; nothing is bound while detached from an
        // activity.
        if (getActivity() != null)
            getActivity().bindService(getVideoServiceIntent(getActivity()), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The same instance must go to bindService and unbindService, so it is kept as a field.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            PlaybackServiceImpl.PlayerBinder binder = (PlaybackServiceImpl.PlayerBinder) service;
            adsService = binder.getService();
            // The listener is installed and bound is set before the content hooks run, so guarded
            // calls made during them reach the service.
            adsService.setOnAdsUiListener(onAdsUIListener);
            adsService.bind();
            bound = true;
            // A cue that is already playing is attached to rather than started again through
            // initContent.
            if (adsService.isCuePlaying())
                attachContent();
            else
                initContent();
            // Empty here; subclasses override it, and onStop ends the session through
            // finishOMSDKSession.
            startOMSDKSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; adsService keeps its reference until the next connection.
            bound = false;
        }
    };

    public void updateUi() {
        updateTitle();
        updateButtonsVisibility();


    }

    private void updateButtonsVisibility() {
        boolean isPremiumAd = false;
        // Why-ads needs all of these: not TV, premium or subscription enabled, a full-screen
        // parent, and a connected item other than ADS_OP_VIDEO. A null adsService here keeps it
        // hidden.
        if (!Common.isTV() && (premiumEnabled || VideoServiceLiveData.instance().subscriptionEnabled())) {
            if (parentFragment.isPresent() && VideoSizeFormat.fullScreenMode(parentFragment.get().getVideoSizeFormat())) {
                if (adsService != null && adsService.getCurrentPlaybackItem() != PlaybackServiceImpl.PlaybackItem.ADS_OP_VIDEO) {
                    isPremiumAd = true;
                }
            }
        }
        if (btnWhyAds != null) {
            btnWhyAds.setVisibility(isPremiumAd ? View.VISIBLE : View.GONE);
        }
        boolean fullscreen = false;
        // Cancel shows only in full screen off TV, regardless of premium settings or the playback
        // item.
        if (!Common.isTV() && parentFragment.isPresent() && VideoSizeFormat.fullScreenMode(parentFragment.get().getVideoSizeFormat())) {
            fullscreen = true;
        }
        if (btnCancel != null) {
            btnCancel.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        }

        updateLearnMoreButton();

    }

    /**
     * With no parent fragment this is treated like full screen. A null adsService passes the item
     * check, but the bound check still blocks the adsService dereference. The scheme picks the
     * label: "show" gives watch now, "game" gives play now, anything else gives learn more. In
     * every other case the button is set to GONE.
     */
    private void updateLearnMoreButton() {
        if (btnLearnMore != null)
            btnLearnMore.setVisibility(View.GONE);
        // Unlike the other two buttons there is no TV check, so this one can appear on TV.
        if (!parentFragment.isPresent() || VideoSizeFormat.fullScreenMode(parentFragment.get().getVideoSizeFormat())) {
            if (adsService == null || adsService.getCurrentPlaybackItem() != PlaybackServiceImpl.PlaybackItem.ADS_OP_VIDEO) {
                if (bound) {
                    String url = adsService.getAdsClickUrl();
                    if (!TextUtils.isEmpty(url)) {
                        Uri uri = Uri.parse(url);
                        if ("show".equals(uri.getScheme())) {
                            btnLearnMore.setVisibility(View.VISIBLE);
                            btnLearnMore.setText(R.string.watch_now);
                        } else if ("game".equals(uri.getScheme())) {
                            btnLearnMore.setVisibility(View.VISIBLE);
                            btnLearnMore.setText(R.string.play_now);
                        } else {
                            btnLearnMore.setVisibility(View.VISIBLE);
                            btnLearnMore.setText(R.string.learn_more);
                        }
                    }
                }
            }
        }
    }

    private void updateTitle() {
        if (titleView != null) {
            // Size format 1 blanks the title; any other format, or no parent, shows the ad label.
            if (parentFragment.isPresent() && parentFragment.get().getVideoSizeFormat() == 1) {
                titleView.setText("");
            } else {
                if (adsService == null) return;
                int count = adsService.getAdsCount();
                int idx = adsService.getAdsIndex();

                // With count 3, idx 2 and showAdCount true, the text is the localised label
                // followed by "2 / 3". With count 1 it is just the label, and with count 0 the
                // text is left as it was.
                if (count > 1 && idx <= count && showAdCount)
                    titleView.setText(String.format(Locale.getDefault(), "%s %d / %d", getString(R.string.advertisement), idx, count));
                else if (count > 0)
                    titleView.setText(R.string.advertisement);
            }
        }
    }


    /**
     * The service calls these while this fragment is its listener; onPause sets the listener back
     * to null.
     */
    private AdsService.OnAdsUIListener onAdsUIListener = new AdsService.OnAdsUIListener() {
        @Override
        public void onUpdateTime(int time) {
            if (timerView != null)
                timerView.setText(String.valueOf(time));
        }

        @Override
        public void onUpdateLoadingScreen(boolean show) {
            updateLoadingLayoutVisibility(show);
        }
    };

    private void setUpTopView(TextView tv) {
        // The font is applied only when both the view and the font exist, but the shadow layer is
        // set either way.
        if (tv != null && primaryFont != null) {
            tv.setTypeface(primaryFont.getTypeFace());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        }
        CODESViewUtils.setDefaultShadowLayer(tv);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one analytics session.
        AnalyticsManager.onStartSession(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the subscription is live only while
        // resumed.
        EventBus.getDefault().register(this);
        if (getActivity() instanceof FullScreenPlaybackActivity) {
            ((FullScreenPlaybackActivity) getActivity()).setOnDispatchKeyListener(this);
        }
        // The service is bound again on every resume, and the connection callback re-creates the
        // UI wiring.
        bindPlaybackService();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (getActivity() != null) {
            // The service listener and service-side binding are released only if the connection
            // arrived. The activity unbind still runs, since bindService already registered the
            // connection.
            if (bound) {
                adsService.setOnAdsUiListener(null);
                adsService.unbind();
            }
            getActivity().unbindService(connection);
            if (getActivity() instanceof FullScreenPlaybackActivity) {
                ((FullScreenPlaybackActivity) getActivity()).setOnDispatchKeyListener(null);
            }
        }
        // Cleared even with no activity, so guarded calls after pause never touch the service.
        bound = false;
    }


    @Override
    public void onStop() {
        super.onStop();
        AnalyticsManager.onEndSession(getActivity());
        finishOMSDKSession();
    }

    /**
     * Runs when the service connects with no cue playing; attachContent runs when a cue is already
     * playing.
     */
    protected abstract void initContent();

    protected abstract void attachContent();
    /**
     * Built once and reused, so stopLeavingTimer removes the same instance that was posted.
     */
    private Runnable mLeavingRunnable = null;

    // Resumes the ad after a delay unless the warning dialog is answered first.
    protected void startLeavingTimer() {
        // The runnable checks this flag too, so answering the dialog cancels the resume even if
        // the callback has already been dequeued.
        shouldLeave = true;
        if (timerView != null) {
            if (mLeavingRunnable == null) {
                mLeavingRunnable = () -> {
                    if (shouldLeave) {
                        shouldLeave = false;
                        if (bound) {
                            adsService.resumeAds();
                        }
                    }
                };
            }
            // The delay is 5000 ms. Without a timerView nothing is posted, and the ad stays paused
            // until the dialog is answered.
            timerView.postDelayed(mLeavingRunnable, 5000);
        }
    }

    protected void startOMSDKSession(){

    }


    protected void stopLeavingTimer() {
        shouldLeave = false;
        if (timerView != null) {
            timerView.removeCallbacks(mLeavingRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                // An impression event is sent and the ad timer stopped before the parent screen is
                // closed.
                cancel();
                if (parentFragment.isPresent())
                    parentFragment.get().finish();

                break;
            case R.id.btnLearnMore:
                goLink();
                break;
            case R.id.btnWhyAds:
                if (getContext() != null) {
                    // The premium route is queued before the parent finishes, and it is queued
                    // even when the service is not bound.
                    RoutingManager.addNavRoute("premium");
                    if (bound) {
                        adsService.sendEvent("click");
                        adsService.stopTimer();
                    }
                    if (parentFragment.isPresent()) {
                        parentFragment.get().finish();
                    }
                }
                break;
        }
    }


    /**
     * Link rules: an internal link opens at once. An external link shows a not-available dialog
     * when external links are disabled. With age restrictions on, an external link pauses the ad,
     * shows a warning and starts the leave timer. Otherwise it opens directly, and a null URL does
     * nothing.
     */
    private void goLink() {
        if (bound) {
            String url = adsService.getAdsClickUrl();
            if (url != null) {
                if (!RoutingManager.isExternalLink(url))
                    openClickUrl();
                else if (SharedPreffUtils.isDisabledExternalLink())
                    DialogFactory.createDialogExternalLinkNotAvailable(getActivity());
                else {
                    if (ageRestrictionEnabled) {
                        adsService.pauseAds();
                        DialogFactory.createDialogExternalLinkWarning(getActivity(), this);
                        startLeavingTimer();
                    } else {
                        openClickUrl();
                    }
                }
            }
        }
    }

    /**
     * Shared between the leave-timer runnable, startLeavingTimer and stopLeavingTimer.
     */
    private boolean shouldLeave = false;

    protected void openClickUrl() {
        if (bound) {
            String url = adsService.getAdsClickUrl();
            if (url != null) {
                adsService.sendEvent("click");
                adsService.stopTimer();
                // RoutingManager.route is called only for non-network URLs; if it returns false,
                // the parent screen is closed.
                if (!URLUtil.isNetworkUrl(url) && !RoutingManager.route(url) && parentFragment.isPresent())
                    parentFragment.get().finish();
                // Network URLs first fire VAST click-through tracking and an OMSDK click, then
                // open through IntentUtils.
                if (URLUtil.isNetworkUrl(url)) {
                    VAST vast = ContentManager.getInstance().getCurrentVAST();
                    if (vast != null) {
                        if (vast.mClickThroughURLs != null && vast.mClickThroughURLs.size() > 0)
                            ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mClickThroughURLs, "Click");
                        // An IllegalStateException from the OMSDK call is dropped, so the URL
                        // still opens.
                        try{
                            if (ContentManager.getInstance().omidMediaEvents != null) {
                                ContentManager.getInstance().omidMediaEvents.adUserInteraction(InteractionType.CLICK);
                                Timber.d("OMSDK - Click");
                            }
                        } catch (IllegalStateException ise) {

                        }
                    }
                    IntentUtils.openUrl(getActivity(), url);
                }
            }
        }
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
        // The timer is stopped first so its runnable cannot resume the ad after the link opens.
        stopLeavingTimer();
        openClickUrl();
    }

    @Override
    public void onDialogNegativeButtonClick(DialogInterface dialog, int which) {
        // Declining the warning resumes the ad at once instead of waiting for the 5-second timer.
        stopLeavingTimer();
        if (bound) {
            adsService.resumeAds();
        }
    }

    public void cancel() {
        if (bound) {
            adsService.sendEvent("impression");
            adsService.stopTimer();
        }
    }

    protected void updateLoadingLayoutVisibility(boolean show) {
        // Relies on onViewCreated having set loadingLayout; it is called from the service's
        // loading callback.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public boolean onHandleKeys(KeyEvent event) {

        // Only the key-down of D-pad centre or Enter is consumed; everything else returns false so
        // the activity handles it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    return onKeyEnterPressed();
                }
            }
        }
        return false;
    }

    protected boolean onKeyEnterPressed() {
        // Toggles between pause and resume. It returns true even when unbound, so the key is
        // swallowed either way.
        if (bound) {
            if (adsService.isCuePlaying())
                adsService.pauseAds();
            else
                adsService.resumeAds();
        }
        return true;
    }

    protected void finishOMSDKSession() {
        // The shared session is nulled after finish, so a second onStop does nothing.
        if (ContentManager.getInstance() != null && ContentManager.getInstance().omidSession != null) {
            ContentManager.getInstance().omidSession.finish();
            ContentManager.getInstance().omidSession = null;
            Timber.d("OMSDK - Finish Session");
        }
    }


    @Subscribe
    public void onPhoneStateChanged(PhoneStateEvent event) {
        // Ringing pauses only a playing cue, and idle resumes only a cue that is not playing; both
        // require a live binding.
        if (event.getPhoneState().equals(TelephonyManager.EXTRA_STATE_RINGING) && bound && adsService.isCuePlaying()) {
            pauseByCall();
        } else if (event.getPhoneState().equals(TelephonyManager.EXTRA_STATE_IDLE) && bound && !adsService.isCuePlaying()) {
            resumeAfterCall();
        }
    }

    /**
     * No bound check here; onPhoneStateChanged checks bound before calling this, and the method is
     * package-private so it can be overridden within the package.
     */
    void pauseByCall(){
        adsService.pauseAds();
    }

    void resumeAfterCall(){
        adsService.resumeAds();
    }
}
