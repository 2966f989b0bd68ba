/*
 * Shows one advertisement taken from a cue and reports how it ended to an AdFragmentListener.
 * onCreate reads the cue's child type from the arguments, and onViewCreated branches on it to one
 * of four paths: a static image whose CountDownTimer starts once the image loads, a video, a
 * parsed VAST ad, or an option screen that offers two teaser videos and then plays one.
 * setCurrentAd or onVastShowAd fills url, size, duration, clickUrl and pingbackKey before the
 * matching view path reads them. Video progress is polled by a background thread that shares
 * mCurrentTime, duration, isCount and the volatile isCancelled with the main thread. Clicks,
 * cancellations and full views are registered through the app's API client, and VAST tracking URLs
 * are pinged through ContentManager.
 */
package com.prinorix.ui.video;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.VAST;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.entity.cues.ad.AdOpVideo;
import com.prinorix.entity.cues.ad.AdPackage;
import com.prinorix.entity.cues.ad.AdVast;
import com.prinorix.entity.cues.ad.StaticPackage;
import com.prinorix.entity.cues.ad.VastPackage;
import com.prinorix.entity.cues.ad.VideoPackage;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.dialog.DialogFactory;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.adsvideo.AdsVideoView;
import com.prinorix.ui.view.custom.AspectFrameLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

/**
 * Implements four listener roles: OnClickListener for the Learn More and Why Ads buttons,
 * ImageLoadingListener for the static image whose load starts the timer, DialogListener for the
 * external-link warning, and OnVASTListener, registered in onResume, through which a parsed VAST
 * ad can arrive.
 */
public class AdFragment extends Fragment implements View.OnClickListener, ImageLoadingListener, DialogFactory.DialogListener, ContentManager.OnVASTListener {

    /**
     * Argument keys written by newInstance and read back in onCreate; the id argument uses the
     * literal "id" in both places instead of a constant.
     */
    private static final String KEY_CONTENT = "content";
    private static final String KEY_FROM_GAME = "fromGame";
    private static final String KEY_CUE = "cue";
    private static final String KEY_MESSAGE_AD = "messageAd";
    private static final String KEY_ASPECT = "aspect";
    private static final String KEY_AD_INDEX = "adIndex";
    private static final String KEY_AD_COUNT = "adCount";

    /**
     * Seconds the op_vid option screen waits for a choice; when it runs out, TimeCounter.onFinish
     * plays the cue's ad without any choiceAd call.
     */
    private static final int TIME_OPTION_SCREEN = 11;

    /**
     * Pixel size of the ad, parsed from package strings; setUpStaticAdView overwrites both with
     * the size scaled to fit the screen.
     */
    private int width;
    private int height;
    /**
     * Read from the arguments and applied only to the message-ad body layout.
     */
    private float aspect = 0f;

    private String url;
    private String service;
    private String clickUrl;
    private String pingbackKey;
    /**
     * Replaced in onCreate by the cue's child type; the switch in onViewCreated matches "static",
     * "vid", "vast" and "op_vid" exactly.
     */
    private String type = "static";
    /**
     * Becomes "game" or "show" from the fromGame argument and is sent with every ad event this
     * class registers.
     */
    private String eventType = "game";
    private String currentId;

    /**
     * Ad length in seconds; the countDown thread replaces it with the player's own duration once
     * that is known, and watched_full reports it cast to int.
     */
    private double duration;

    private boolean premiumEnabled;
    private boolean ageRestrictionsEnabled;
    private boolean isMessagesAd;
    /**
     * True while the op_vid choice screen is up, so TimeCounter.onFinish can tell the option
     * timeout apart from the end of a static ad.
     */
    private boolean isOptionScreen = false;

    private int appColor;
    private int textColor;
    private int appSecondaryColor;
    private boolean showAdCount;

    /**
     * True while the countDown loop runs; the prepared listener checks it so a re-prepared video
     * does not start a second thread, and cancel clears it to end the loop.
     */
    private boolean isCount;
    /**
     * Volatile because the main thread writes it and the countDown thread reads it; once true, the
     * loop exits without reporting and image callbacks do nothing.
     */
    private volatile boolean isCancelled = false;
    private TextView timerView;
    private ImageView mainImageView;
    private RelativeLayout loadingLayout;
    private View choiceLayout;
    private View loadingRingView;
    private AdsVideoView videoView;
    private CODESContentObject content;
    private Cue currentCue = null;

    private Button btnLearnMore;
    private Button btnWhyAds;
    private ImageView btnCancel;

    private FontManager.Font primaryFont;

    /**
     * Stays empty unless onAttach finds a listener; while empty, every cancel, click and finish
     * callback is dropped.
     */
    private Optional<AdFragmentListener> parentListener = Optional.empty();
    /**
     * Theme and constants are read once, when the fragment object is constructed.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();
    private Optional<Constants> constants = ConfigurationManager.getConstants();

    /**
     * 1-based position and total of this ad in a sequence, used for the title text; an adCount of
     * 0 ends the ad at once in onViewCreated.
     */
    private Integer adIndex = 1;
    private Integer adCount = 1;

    private ImageManager imageManager = App.graph().imageManager();

    /**
     * Outcome callbacks: adCanceled from the close button, adClicked with a link or route to
     * follow, and adFinished when the ad ends, fails or has nothing to show.
     */
    public interface AdFragmentListener {
        void adCanceled();

        void adClicked(String link);

        void adFinished();
    }

    /**
     * Stores every value in a Bundle so it survives fragment recreation. content may be null, but
     * cue must not be, since onCreate calls getChildType on it without a check; adIndex and
     * adCount are unboxed by putInt, so null there throws.
     */
    public static AdFragment newInstance(CODESContentObject content, boolean fromGame, Cue cue, String id,
                                         boolean messageAd, float aspect, Integer adIndex, Integer adCount) {
        AdFragment fragment = new AdFragment();
        Bundle bundle = new Bundle();
        if (content != null) {
            bundle.putSerializable(KEY_CONTENT, content);
        }
        bundle.putBoolean(KEY_FROM_GAME, fromGame);
        bundle.putSerializable(KEY_CUE, cue);
        bundle.putString("id", id);
        bundle.putBoolean(KEY_MESSAGE_AD, messageAd);
        bundle.putFloat(KEY_ASPECT, aspect);
        bundle.putInt(KEY_AD_INDEX, adIndex);
        bundle.putInt(KEY_AD_COUNT, adCount);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a theme, the colors fall back to 0 and the flags to false.
        appColor = theme.map(Theme::getAppColor).orElse(0);
        textColor = Color.WHITE;

        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);

        ageRestrictionsEnabled = constants.map(Constants::isAgeRestrictionsEnabled).orElse(false);
        premiumEnabled = constants.map(Constants::isPremiumEnabled).orElse(false);
        showAdCount = theme.map(Theme::isShowAdCount).orElse(false);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        Bundle bundle = getArguments();
        if (bundle != null) {
            eventType = bundle.getBoolean(KEY_FROM_GAME, false) ? "game" : "show";
            currentCue = (Cue) bundle.getSerializable(KEY_CUE);
            currentId = bundle.getString("id");
            isMessagesAd = bundle.getBoolean(KEY_MESSAGE_AD);
            content = (CODESContentObject) bundle.getSerializable(KEY_CONTENT);
            adIndex = bundle.getInt(KEY_AD_INDEX);
            adCount = bundle.getInt(KEY_AD_COUNT);
            aspect = bundle.getFloat(KEY_ASPECT);
        }

        // Sits outside the bundle check, so a fragment built without arguments throws here; the
        // type read here decides which setup path onViewCreated takes.
        type = currentCue.getChildType();

        // Analytics is initialised only when the constants hold an Android API key.
        constants.map(Constants::getFlurryApiKeyAndroid).ifPresent(s -> AnalyticsManager.init(getActivity(), s));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is checked first, so a listening parent fragment takes precedence
        // over a listening activity.
        Fragment fragment = getParentFragment();
        if (fragment instanceof AdFragmentListener) {
            parentListener = Optional.ofNullable((AdFragmentListener) fragment);
        } else if (context instanceof AdFragmentListener) {
            parentListener = Optional.ofNullable((AdFragmentListener) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Message ads use a second layout; onViewCreated looks up most of the same ids in
        // whichever layout was inflated.
        return inflater.inflate(isMessagesAd ? R.layout.fragment_new_ads : R.layout.fragment_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Static and vid ads take their fields from the first package before the views are set up;
        // op_vid waits for a choice or the timeout, and vast fills them in onVastShowAd.
        if (!type.equalsIgnoreCase("op_vid") && !type.equalsIgnoreCase("vast")) {
            Ad ad = (Ad) currentCue.getPackages().get(0);
            setCurrentAd(ad);
        }

        mainImageView = view.findViewById(R.id.imageView1);

        timerView = view.findViewById(R.id.txtTimeAds);
        choiceLayout = view.findViewById(R.id.ui_choice_layout);
        btnLearnMore = view.findViewById(R.id.btnLearnMore);
        btnLearnMore.setVisibility(View.GONE);
        btnLearnMore.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(btnLearnMore);

        btnWhyAds = view.findViewById(R.id.btnWhyAds);
        btnWhyAds.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(btnWhyAds);

        videoView = view.findViewById(R.id.adsVideoView);
        loadingLayout = view.findViewById(R.id.shadow_layout);
        loadingRingView = view.findViewById(R.id.loading_ring);

        btnCancel = view.findViewById(R.id.btnDone);
        btnCancel.setImageResource(R.drawable.exit_button_left);
        btnCancel.setOnClickListener(v -> parentListener.ifPresent(AdFragment.AdFragmentListener::adCanceled));
        CODESViewUtils.applyPressedEffect(btnCancel);

        TextView titleView = view.findViewById(R.id.txtTitleAds);
        if (titleView != null) {
            // Example: adIndex 2, adCount 3 and showAdCount true show the advertisement string
            // followed by "2 of 3"; adCount 1 shows the string alone. This check runs only when
            // the layout has a title view.
            if (adCount > 1 && adIndex <= adCount && showAdCount) {
                titleView.setText(getString(R.string.advertisement) + " " + adIndex.toString() + " of " + adCount.toString());
            } else if (adCount > 0) {
                titleView.setText(getString(R.string.advertisement));
            } else {
                // Zero or negative adCount means nothing to show, so the listener is told at once;
                // the rest of the setup below still runs.
                titleView.setText("");
                parentListener.ifPresent(AdFragmentListener::adFinished);
            }
        }

        setUpTopView(timerView, primaryFont, textColor);
        setUpTopView(titleView, primaryFont, textColor);
        setUpTopView(btnLearnMore, primaryFont, appColor);
        setUpTopView(btnWhyAds, primaryFont, appSecondaryColor);

        // Only the full-screen layout has the pause checkbox; the close button gets a second click
        // handler through CODESViewUtils here.
        if (!isMessagesAd) {
            CODESViewUtils.setOnClickListener(view.findViewById(R.id.btnDone),
                    v -> parentListener.ifPresent(AdFragmentListener::adCanceled));

            // Shown only for vid ads on non-TV devices. Checking it while the video plays swaps in
            // the play icon and pauses; every other change shows the pause icon and starts
            // playback.
            CheckBox pauseCheckbox = view.findViewById(R.id.btnPause);
            if (Common.isTV()) {
                pauseCheckbox.setVisibility(View.GONE);
            } else {
                if (type.equalsIgnoreCase("vid")) {
                    CODESViewUtils.applyPressedEffect(pauseCheckbox);
                    pauseCheckbox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
                        if (videoView == null) {
                            return;
                        }
                        if (isChecked && videoView.isPlaying()) {
                            compoundButton.setBackgroundResource(R.drawable.play_button);
                            videoView.pause();
                        } else {
                            compoundButton.setBackgroundResource(R.drawable.pause_button);
                            videoView.start();
                        }
                    });
                    pauseCheckbox.setVisibility(View.VISIBLE);
                } else {
                    pauseCheckbox.setVisibility(View.GONE);
                }
            }
        }

        if (isMessagesAd) {
            AspectFrameLayout rlAdvertiseBody = view.findViewById(R.id.rlAdvertiseBody);
            rlAdvertiseBody.setAspectRatio(aspect);
        }
        // Clears any VAST left from an earlier ad so returnClickResult and the countDown thread do
        // not ping its trackers; only the vast branch below sets a new one.
        ContentManager.getInstance().setCurrentVAST(null);
        switch (type) {
            case "static":
                setUpStaticAdView();
                break;
            case "vid":
                startChoiceVideo();
                break;
            case "vast":
                // Needs a parsed first VAST ad; an empty list, a null entry or an unparsed ad
                // finishes at once.
                if (currentCue.getVastAds() != null && currentCue.getVastAds().size() > 0
                        && currentCue.getVastAds().get(0) != null && currentCue.getVastAds().get(0).mParsedAd != null) {
                    ContentManager.getInstance().setCurrentVAST(currentCue.getVastAds().get(0));
                    onVastShowAd(currentCue.getVastAds().get(0).mParsedAd);
                } else {
                    parentListener.ifPresent(AdFragmentListener::adFinished);
                }
                break;
            case "op_vid":
                setUpOpVideoAdView(view);
                break;
        }

        // Runs after the switch, so on TV it overrides the visibility that startChoiceVideo or
        // updateLearnMoreButton set.
        if (Common.isTV()) {
            btnCancel.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
            btnWhyAds.setVisibility(View.GONE);
        }

        // Why Ads stays visible only when premium is enabled and the subscription service reports
        // it as enabled.
        if (!premiumEnabled || !VideoServiceLiveData.instance().subscriptionEnabled()) {
            btnWhyAds.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the choice screen with two teasers and starts the option timeout; the teasers get a
     * quarter of the display width, for example 270 px each on a 1080 px wide screen.
     */
    private void setUpOpVideoAdView(View view) {
        isOptionScreen = true;
        CODESViewUtils.setVisibility(choiceLayout, View.VISIBLE);
        CODESViewUtils.setVisibility(view.findViewById(R.id.btnLearnMore), View.GONE);
        CODESViewUtils.setVisibility(view.findViewById(R.id.btnWhyAds), View.GONE);
        setUpTopView((TextView) view.findViewById(R.id.choice_top_text), primaryFont, Color.WHITE);
        AdOpVideo ad = (AdOpVideo) currentCue.getPackages().get(0);
        if (ad != null) {
            int size = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
            setUpTeaser(ad.getFirstPackage(), (ImageView) view.findViewById(R.id.button_choice1), (TextView) view.findViewById(R.id.choice_left_text), 0, size);
            setUpTeaser(ad.getSecondPackage(), (ImageView) view.findViewById(R.id.button_choice2), (TextView) view.findViewById(R.id.choice_right_text), 1, size);
        }
        startTimer(TIME_OPTION_SCREEN);
    }

    /**
     * Sizes the teaser image as a square and its caption to the same width; choiceIndex 0 or 1 is
     * handed to onClickChoice. With an empty image URL, no image is requested.
     */
    private void setUpTeaser(VideoPackage videoPackage, ImageView choiceImage, TextView choiceText, int choiceIndex, int size) {
        choiceText.setText(videoPackage.getTeaser().getTitle());
        setUpTopView(choiceText, primaryFont, Color.WHITE);
        choiceText.getLayoutParams().width = size;

        String url = videoPackage.getTeaser().getImageUrl();
        if (!TextUtils.isEmpty(url)) {
            imageManager.displayImageWithBorder(url, choiceImage, R.drawable.empty);
        }
        choiceImage.setOnClickListener(v -> onClickChoice(choiceIndex));
        choiceImage.getLayoutParams().width = size;
        choiceImage.getLayoutParams().height = size;
        CODESViewUtils.applyPressedEffect(choiceImage);
    }

    /**
     * Stops the option timer first, so its onFinish cannot also start a video. After choiceAd is
     * applied to the ad, setCurrentAd reads the ad's first package into the playback fields.
     */
    private void onClickChoice(int choice) {
        stopTimer();
        if (getView() != null) {
            getView().findViewById(R.id.ui_choice_layout).setVisibility(View.GONE);
        }
        AdOpVideo ad = (AdOpVideo) currentCue.getPackages().get(0);
        ad.choiceAd(choice);
        setCurrentAd(ad);
        startChoiceVideo();
    }

    /**
     * Example: a 1080x1920 display leaves 960x1800 after the 120 px margin; a 1200x600 image,
     * ratio 2, becomes 960x480, which already fits the height. The display timer starts only when
     * the image loads, through onLoadingComplete.
     */
    private void setUpStaticAdView() {
        updateLearnMoreButton();
        mainImageView.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        float screenWidth = displayMetrics.widthPixels - 120;
        float screenHeight = displayMetrics.heightPixels - 120;

        float adWidth = width;
        float adHeight = height;
        float storyRatio = adWidth / adHeight;

        // Shrink the image to fit the screen, keeping its aspect ratio
        if (adWidth > screenWidth) {
            adWidth = screenWidth;
            adHeight = adWidth / storyRatio;
        }
        if (adHeight > screenHeight) {
            adHeight = screenHeight;
            adWidth = adHeight * storyRatio;
        }
        width = (int) adWidth;
        height = (int) adHeight;

        // Only the full-screen layout sets the image size; in message ads the aspect-ratio body
        // sets it.
        if (!isMessagesAd) {
            ViewGroup.LayoutParams lp = mainImageView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            mainImageView.setLayoutParams(lp);
        }

        imageManager.displayImageWithBorder(url, mainImageView, R.drawable.empty, this);
    }

    /**
     * Applies the primary font in the given color and the default shadow, used on text drawn over
     * ad content.
     */
    private void setUpTopView(TextView view, FontManager.Font font, int color) {
        Utils.applyFont(view, font, color);
        CODESViewUtils.setDefaultShadowLayer(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart opens an analytics session, and onStop closes it.
        AnalyticsManager.onStartSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume. onVastShowAd posts playback to the main looper, so it can be
        // called from any thread.
        ContentManager.getInstance().setOnVASTListener(this);
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Suspended on pause and resumed in onResume, while the countDown thread keeps
            // polling.
            videoView.suspend();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsManager.onEndSession(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countDown loop without a watched_full report and makes later image callbacks
        // do nothing.
        isCancelled = true;
    }

    /**
     * Copies playback fields from the ad's first package. A VastPackage sets only service, and any
     * field a package type does not set keeps its earlier value. pingbackKey is read for every
     * type, so a null first package throws here. For video packages, an unreadable size or
     * duration throws.
     */
    private void setCurrentAd(Ad ad) {
        AdPackage adPackage = ad.getFirstPackage();
        if (adPackage instanceof StaticPackage) {
            StaticPackage staticPackage = (StaticPackage) adPackage;
            url = staticPackage.getUrl();
            // The package fields are strings. A non-numeric duration throws
            // NumberFormatException; an unreadable width or height keeps the previous size.
            try {
                width = Integer.parseInt(staticPackage.getWidth());
                height = Integer.parseInt(staticPackage.getHeight());
            } catch (NumberFormatException e) {
                // Keep the previous size when the dimensions cannot be read.
            }
            duration = Double.parseDouble(staticPackage.getDuration());
            clickUrl = staticPackage.getClickUrl();
        } else if (adPackage instanceof VideoPackage) {
            VideoPackage videoPackage = (VideoPackage) adPackage;
            url = videoPackage.getUrl();
            width = Integer.parseInt(videoPackage.getWidth());
            height = Integer.parseInt(videoPackage.getHeight());
            duration = Double.parseDouble(videoPackage.getDuration());
            clickUrl = videoPackage.getClickUrl();
        } else if (adPackage instanceof VastPackage) {
            service = ((VastPackage) adPackage).getService();
        }
        pingbackKey = adPackage.getPingBackKey();
    }

    private void updateLearnMoreButton() {
        if (isMessagesAd) {
            btnLearnMore.setVisibility(View.GONE);
        } else if (clickUrl != null && !clickUrl.equalsIgnoreCase("")) {
            btnLearnMore.setVisibility(View.VISIBLE);
            btnLearnMore.setText(clickUrl.startsWith("show://") ? R.string.watch_now :
                    clickUrl.startsWith("game://") ? R.string.play_now : R.string.learn_more);
        }
    }

    /**
     * Plays url in the video view. A loading ring shows until the player is prepared, and
     * preparation starts the countDown thread. A player error finishes the ad, and a null url
     * finishes the host activity.
     */
    private void startChoiceVideo() {
        CODESViewUtils.setVisibility(btnLearnMore, View.VISIBLE);
        if (!isMessagesAd) {
            CODESViewUtils.setVisibility(btnWhyAds, View.VISIBLE);
        }

        updateLearnMoreButton();
        // Also used after the option screen, so the black body background replaces the view behind
        // the choices.
        CODESViewUtils.setBackgroundColor(getView(), R.id.rlAdvertiseBody, Color.BLACK);
        loadingLayout.setVisibility(View.VISIBLE);
        mainImageView.setVisibility(View.GONE);

        if (getActivity() != null && isAdded()) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
            loadingRingView.startAnimation(anim);
        }
        videoView.setVisibility(View.VISIBLE);
        // isCount is set inside the thread, so a later prepare of the same video starts no second
        // thread while one is counting.
        videoView.setOnPreparedListener(mp -> {
            loadingLayout.setVisibility(View.GONE);
            if (!isCount) {
                new Thread(countDown).start();
            }
        });
        // Returning true marks the error as handled.
        videoView.setOnErrorListener((mp, what, extra) -> {
            parentListener.ifPresent(AdFragmentListener::adFinished);
            return true;
        });
        if (isMessagesAd) {
            // In message ads, each tap toggles play and pause; returning false leaves the touch
            // for other handlers.
            videoView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
                return false;
            });
        } else {
            videoView.setMediaController(null);
        }

        if (Common.isTV()) {
            btnWhyAds.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
        }

        if (!premiumEnabled || !VideoServiceLiveData.instance().subscriptionEnabled()) {
            btnWhyAds.setVisibility(View.GONE);
        }

        if (url != null) {
            videoView.requestFocus();
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Seconds left on the ad, shared by TimeCounter, the countDown thread, resumeTimer and
     * stopTimer; it holds 30 until one of them sets it.
     */
    private double mCurrentTime = 30.;
    /**
     * Non-null while a static or option timer exists; pauseTimer cancels it but keeps the
     * reference, so resumeTimer can rebuild it.
     */
    TimeCounter mCountDownTimer = null;

    /**
     * Converts seconds to milliseconds with 250 ms ticks; for example, 5.5 s becomes a 5500 ms
     * timer.
     */
    private void startTimer(double time) {
        mCurrentTime = time;
        mCountDownTimer = new TimeCounter((int) (time * 1000), 250);
        mCountDownTimer.start();
    }

    /**
     * Also zeroes the remaining time and drops the reference, so a later resumeTimer does nothing.
     */
    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCurrentTime = 0;
            mCountDownTimer = null;
        }
    }

    private Runnable mLeavingRunnable = null; // follows the link after 5 secs if the warning dialog is left open
    /**
     * Cleared when the dialog is answered or the runnable fires, so the link is followed at most
     * once from this timer.
     */
    private boolean shouldLeave = false;

    /**
     * Reuses one runnable, so removeCallbacks in stopLeavingTimer removes exactly what was posted.
     * Without a timer view, nothing is scheduled.
     */
    private void startLeavingTimer() {
        shouldLeave = true;
        if (timerView != null) {
            if (null == mLeavingRunnable) {
                mLeavingRunnable = () -> {
                    if (shouldLeave) {
                        shouldLeave = false;
                        returnClickResult();
                    }
                };
            }
            timerView.postDelayed(mLeavingRunnable, 5000);
        }
    }

    private void stopLeavingTimer() {
        shouldLeave = false;
        if (timerView != null) {
            timerView.removeCallbacks(mLeavingRunnable);
        }
    }

    /**
     * Runs on the main thread for static ads and the option screen; video ads are timed by the
     * countDown thread instead.
     */
    private class TimeCounter extends CountDownTimer {

        TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (timerView != null) {
                timerView.setText("0");
            }

            // On the option timeout, the choice screen closes and the ad plays without a choice;
            // clearing the flag makes a later finish count as the end of an ad.
            if (isOptionScreen) {
                CODESViewUtils.setVisibility(choiceLayout, View.GONE);
                Ad ad = (Ad) currentCue.getPackages().get(0);
                setCurrentAd(ad);
                startChoiceVideo();
                isOptionScreen = false;
            } else {
                // mCurrentTime holds the remaining time from the last tick. A last tick at 0.5 s
                // reports watched_full, and one at 1.0 s does not; duration is reported as whole
                // seconds, so 5.0 becomes 5.
                if (mCurrentTime <= 0.749) {

                    App.graph().apiClient().registerAdEvent(content,
                            eventType, "watched_full", pingbackKey, (int) duration);
                }
                parentListener.ifPresent(AdFragmentListener::adFinished);
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3260 ms left sets 3.26 s and shows "3".
            mCurrentTime = millisUntilFinished / 1000.;
            if (timerView != null) {
                timerView.setText(String.valueOf((int) (mCurrentTime)));
            }
        }
    }

    /**
     * Why Ads reports a click at the video position in whole seconds, where 12500 ms becomes 12,
     * stops the timer and hands the listener the premium nav link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLearnMore:
                goLink();
                break;

            case R.id.btnWhyAds:
                int currentPosition = 0;
                if (videoView != null) {
                    if (videoView.getCurrentPosition() > 0) {
                        currentPosition = videoView.getCurrentPosition() / 1000;
                    }
                }
                RoutingManager.addNavRoute("premium");

                App.graph().apiClient().registerAdEvent(content,
                        eventType, "click", pingbackKey, currentPosition);

                stopTimer();
                String link = RoutingManager.generateNavLink("premium");
                parentListener.ifPresent(listener -> listener.adClicked(link));
                break;

            default:
                break;
        }
    }

    /**
     * For external links, a disabled setting shows a not-available dialog and nothing more. With
     * age restrictions, the timer pauses, a warning opens, and the link is followed after 5 s if
     * the warning is not answered. Other links are followed at once.
     */
    private void goLink() {
        if (RoutingManager.isExternalLink(clickUrl)) {
            if (SharedPreffUtils.isDisabledExternalLink()) {
                DialogFactory.createDialogExternalLinkNotAvailable(getActivity());
            } else {
                if (ageRestrictionsEnabled) {
                    pauseTimer();
                    DialogFactory.createDialogExternalLinkWarning(getActivity(), this);
                    startLeavingTimer();
                } else {
                    returnClickResult();
                }
            }
        } else {
            returnClickResult();
        }
    }

    /**
     * A link that is not a network URL is tried with RoutingManager.route, and the host activity
     * finishes if routing fails. The click is registered and adClicked is still called. A network
     * URL pings the VAST click-through trackers and opens in a browser instead.
     */
    private void returnClickResult() {
        if (!URLUtil.isNetworkUrl(clickUrl)) {
            if (!RoutingManager.route(clickUrl)) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }

        // Position in whole seconds, left at 0 when there is no video or playback has not
        // advanced.
        int currentPosition = 0;
        if (videoView != null) {
            if (videoView.getCurrentPosition() > 0) {
                currentPosition = videoView.getCurrentPosition() / 1000;
            }
        }

        if (App.graph() != null && App.graph().apiClient() != null) {
            App.graph().apiClient().registerAdEvent(content,
                    eventType, "click", pingbackKey, currentPosition);
        }

        stopTimer();

        if (!URLUtil.isNetworkUrl(clickUrl)) {
            parentListener.ifPresent(listener -> listener.adClicked(clickUrl));
        } else {
            VAST v = ContentManager.getInstance().getCurrentVAST();
            if (v != null) {
                if ((null != v.mClickThroughURLs) && (v.mClickThroughURLs.size() > 0)) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(v.mClickThroughURLs, "Click");
                }
            }
            IntentUtils.openUrl(getActivity(), clickUrl);
        }
    }

    @Override
    public void onLoadingComplete(Bitmap bitmap) {
        // An image that arrives after cancel() or onDestroy() starts no timer.
        if (isCancelled) return;
        // The extra half second lets the timer's last tick fall near zero; for example, a duration
        // of 5 becomes a 5.5 s countdown.
        startTimer(duration + 0.5);
    }

    @Override
    public void onLoadingFailed(Throwable e) {
        // A failed image load ends the ad instead of leaving an empty screen.
        if (isCancelled) return;
        parentListener.ifPresent(AdFragmentListener::adFinished);
    }

    /**
     * Keeps mCurrentTime from the last tick, so resumeTimer continues from there.
     */
    private void pauseTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Rebuilds the timer from the stored remaining time; for example, 3.26 s becomes a new 3260 ms
     * countdown.
     */
    private void resumeTimer() {
        if (mCountDownTimer == null) {
            return;
        }
        mCountDownTimer.cancel();
        mCountDownTimer = new TimeCounter((int) (mCurrentTime * 1000), 250);
        mCountDownTimer.start();
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
        // The leaving timer is cancelled before the link is followed, so it cannot be followed
        // twice.
        stopLeavingTimer();
        returnClickResult();
    }

    @Override
    public void onDialogNegativeButtonClick(DialogInterface dialog, int which) {
        // Declining the warning cancels the pending jump and restarts the paused countdown.
        stopLeavingTimer();
        resumeTimer();
    }

    /**
     * Called by the host. It stops the timer and registers an impression at the current video
     * position. It also stops the countDown loop, so no watched_full report follows and later
     * image callbacks do nothing. It calls no listener method.
     */
    public void cancel() {
        stopTimer();

        int currentPosition = 0;
        if (videoView != null) {
            if (videoView.getCurrentPosition() > 0) {
                currentPosition = videoView.getCurrentPosition() / 1000;
            }
        }

        if (App.graph() != null && App.graph().apiClient() != null) {
            App.graph().apiClient().registerAdEvent(content,
                    eventType, "impression", pingbackKey, currentPosition);
        }

        isCancelled = true;
        isCount = false;
    }

    /**
     * Copies the parsed ad's fields, with service and pingbackKey only for AdVast, and fires the
     * Impression, Start and Creative View trackers of the current VAST. It then posts
     * startChoiceVideo to the main looper. A null ad finishes at once, and an unreadable size or
     * duration throws.
     */
    @Override
    public void onVastShowAd(Ad ad) {
        if (ad != null) {
            url = ad.getUrl();
            width = Integer.parseInt(ad.getWidth());
            height = Integer.parseInt(ad.getHeight());
            duration = Double.parseDouble(ad.getDuration());
            clickUrl = ad.getClickUrl();
            if (ad instanceof AdVast) {
                service = ((AdVast) ad).getFirstPackage().getService();
                pingbackKey = ((AdVast) ad).getFirstPackage().getPingBackKey();
            }

            VAST currentVast = ContentManager.getInstance().getCurrentVAST();
            if (currentVast != null) {
                if ((null != currentVast.mImpressionURLs) && (currentVast.mImpressionURLs.size() > 0)) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVast.mImpressionURLs, "Impression");
                }
                if ((null != currentVast.mStartURLs) && (currentVast.mStartURLs.size() > 0)) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVast.mStartURLs, "Start");
                }
                if ((null != currentVast.mCreativeViewURLs) && (currentVast.mCreativeViewURLs.size() > 0)) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVast.mCreativeViewURLs, "Creative View");
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> startChoiceVideo());
        } else {
            parentListener.ifPresent(AdFragmentListener::adFinished);
        }
    }

    /**
     * Runs on its own thread, polling the player every 250 ms. It keeps the timer text and the
     * remaining time up to date and fires the VAST quartile pings once each. It ends by reporting
     * watched_full when 0.749 s or less remain, then posts adFinished to the main thread. It stops
     * when isCount turns false. After cancel() or onDestroy() it ends without reporting anything.
     */
    private Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // Set here on the worker thread; cancel or the end checks below clear it.
            isCount = true;
            while (isCount && !isCancelled) {
                try {
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            // The player's length replaces the package duration once known; for
                            // example, 30500 ms becomes 30.5 s.
                            if (videoView.getDuration() > 0) {
                                duration = videoView.getDuration() / 1000.;
                            }
                            // Example: 30.5 s long at position 28000 ms leaves 2.5 s.
                            mCurrentTime = duration - videoView.getCurrentPosition() / 1000.;
                            // If the fragment is detached, getActivity returns null and the
                            // NullPointerException is logged by the catch below before the loop
                            // retries.
                            getActivity().runOnUiThread(() -> {
                                if (timerView != null) {
                                    timerView.setText(String.valueOf((int) (mCurrentTime)));
                                }
                            });
                            // The same 0.749 s end threshold as TimeCounter.onFinish.
                            if (mCurrentTime <= 0.749) {
                                isCount = false;
                            }
                        } else if (!videoView.isPlaying()) {
                            // A stopped player with under 1.499 s left counts as finished; zeroing
                            // the time makes watched_full be reported below. A stop earlier than
                            // that keeps the loop polling.
                            if (mCurrentTime < 1.499) {
                                mCurrentTime = 0;
                                isCount = false;
                            }
                        }
                    }

                    // mProgressEvents maps quartile names to offsets in seconds as strings.
                    // Removing an entry after its ping makes each quartile fire once; for example,
                    // firstQuartile "7.5" fires on the first poll past 7.5 s.
                    VAST v = ContentManager.getInstance().getCurrentVAST();
                    if (v != null) {
                        if (v.mProgressEvents != null) {
                            double currentPos = videoView.getCurrentPosition() / 1000.0;

                            if (null != v.mFirstQuartileURLs && v.mFirstQuartileURLs.size() > 0 && v.mProgressEvents.get("firstQuartile") != null) {
                                if (currentPos > Double.parseDouble(v.mProgressEvents.get("firstQuartile"))) {
                                    v.mProgressEvents.remove("firstQuartile");
                                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(v.mFirstQuartileURLs,"First Quartile");
                                }
                            }
                            if (null != v.mMidpointURLs && v.mMidpointURLs.size() > 0 && v.mProgressEvents.get("midpoint") != null) {
                                if (currentPos > Double.parseDouble(v.mProgressEvents.get("midpoint"))) {
                                    v.mProgressEvents.remove("midpoint");
                                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(v.mMidpointURLs,"Midpoint");
                                }
                            }
                            if (null != v.mThirdQuartileURLs && v.mThirdQuartileURLs.size() > 0 && v.mProgressEvents.get("thirdQuartile") != null) {
                                if (currentPos > Double.parseDouble(v.mProgressEvents.get("thirdQuartile"))) {
                                    v.mProgressEvents.remove("thirdQuartile");
                                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(v.mThirdQuartileURLs,"Third Quartile");
                                }
                            }
                        }
                    }

                    // Polls four times a second.
                    Thread.sleep(250);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
            }

            // A cancelled ad ends here, with neither watched_full nor adFinished.
            if (isCancelled) {
                return;
            }

            // duration is sent as whole seconds, so 30.5 becomes 30.
            if (mCurrentTime <= 0.749) {
                if (App.graph() != null && App.graph().apiClient() != null) {
                    App.graph().apiClient().registerAdEvent(content,
                            eventType, "watched_full", pingbackKey, (int) duration);
                }
            }

            // Posted to the main looper because listeners touch UI and this code runs on the
            // worker thread.
            new Handler(Looper.getMainLooper()).post(() -> parentListener.ifPresent(AdFragmentListener::adFinished));
        }
    };
}
