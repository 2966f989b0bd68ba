/*
 * Shows one server-supplied message as a themed popup dialog whose body is an image, a video or an
 * ad cue, with an optional title, countdown, description, counter, progress bar, option buttons
 * and link button. newInstance stores the message in the arguments, onCreate reads it back with
 * the theme colors, onActivityCreated sizes the window, onViewCreated builds every part in a fixed
 * order, and onResume starts the animations. Countdown runnables tick on a main-thread handler
 * until adFinished, the shared end path, which either follows the default option or dismisses. On
 * destroy, MessageManager is asked to check for further messages unless an option routed
 * somewhere.
 */
package com.prinorix.ui.dialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.ad.AdStatic;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.message.MessageCounter;
import com.prinorix.entity.message.MessageOption;
import com.prinorix.entity.row.Gamification;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.ui.video.AdFragment;
import com.prinorix.ui.view.custom.AspectFrameLayout;
import com.prinorix.ui.view.custom.LevelBadge;
import com.prinorix.utils.AnimationUtils;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class MessageFragment extends DialogFragment implements AdFragment.AdFragmentListener {

    public static final String TAG = "MessageFragment";
    private static final String PARAM_MESSAGE = "param_message";
    /**
     * Interval between countdown ticks, both for the image countdown and for polling video
     * progress: one second, or 1000 ms.
     */
    private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Empty when no theme is configured, and every color read below then falls back to a default.
     */
    private Optional<Theme> theme;
    private FontManager fontManager;

    private Message mMessage;
    private int appColor;
    private int appSecondaryColor;
    private int menuCellTextColor;
    private int messageHeaderBackgroundColor;
    private int messageBackgroundColor;
    private int messageTextColor;
    private int edgeMarginPx;
    private AdFragment adFragment;
    private TextView titleView;
    private AspectFrameLayout aspectFrameLayout;
    private ImageView imageView;
    private VideoView videoView;
    private View loadingView;
    private View adsContainer;
    private Button linkView;
    private ProgressBar progressBar;
    private TextView descriptionView;
    /**
     * Seconds left for an image message, seeded from the message duration and decremented by
     * imageCountDown.
     */
    private long countdown;
    private TextView counterView;
    private LinearLayout optionsLayout;
    private LevelBadge levelBadgeView;
    private View welcomeLogoView;
    private View closeView;
    private ViewGroup contentTopView;
    private ViewGroup contentCenterView;
    private ViewGroup contentBottomView;
    private TextView countdownTextView;
    /**
     * Bound to the main looper so the countdown runnables run on the UI thread and may touch
     * views; both runnables are posted here and removed in onDestroyView.
     */
    private Handler countdownHandler;
    /**
     * Starts true and is cleared only by onOptionClick when routing succeeds; onDestroy reads it.
     */
    private boolean checkMessagesAtExit;
    private int textColor;

    /**
     * The message travels as a Serializable argument, so it is restored when the system recreates
     * the fragment; onCreate reads it back.
     */
    public static MessageFragment newInstance(Message mMessage) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MESSAGE, mMessage);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fontManager = App.graph().fontManager();
        theme = ConfigurationManager.getTheme();
        menuCellTextColor = fontManager.getMenuCellFont().getColor();
        // With no theme, textColor alone falls back to Color.BLACK; the other colors fall back to
        // 0, which as an ARGB int is fully transparent.
        messageHeaderBackgroundColor = theme.map(Theme::getMessageHeaderBackgroundColor).orElse(0);
        messageBackgroundColor = theme.map(Theme::getMessageOptionsBackgroundColor).orElse(0);
        messageTextColor = theme.map(Theme::getMessageTextColor).orElse(0);
        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);
        textColor = theme.map(Theme::getTextColor).orElse(Color.BLACK);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        // mMessage stays null without arguments, and later methods use it unchecked, so instances
        // must come from newInstance.
        if (getArguments() != null) {
            mMessage = (Message) getArguments().getSerializable(PARAM_MESSAGE);
        }
        countdownHandler = new Handler(Looper.getMainLooper());
        checkMessagesAtExit = true;
        AnalyticsManager.logEvent(R.string.event_message_screen_loaded);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One flag from the message controls both back-button cancel and cancel on an outside
        // touch.
        getDialog().setCancelable(mMessage.canBeDismissed());
        getDialog().setCanceledOnTouchOutside(mMessage.canBeDismissed());
        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent window background keeps the dialog's default frame from showing around
            // the inflated layout.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes first means only width and height are overridden.
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = calculateDialogWidth();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Uses the message width, converted from dp to pixels, when it is positive and narrower than
     * the display; otherwise the display width minus six edge margins. Example: if the message
     * width converts to 900 px on a 1080 px display, the result is 900; if it converts to 1200 px
     * with an edge margin of 16, the result is 1080 - 96 = 984.
     */
    private int calculateDialogWidth() {
        // System resources report the whole display, not the space the activity window is given.
        int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int mMessageWidth;
        if (mMessage.getWidth() > 0) {
            mMessageWidth = Utils.convertDpToPixels(mMessage.getWidth());
        } else {
            mMessageWidth = 0;
        }
        if (mMessageWidth > 0 && mMessageWidth < displayWidth) {
            return mMessageWidth;
        } else {
            return displayWidth - edgeMarginPx * 6;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // Window features must be requested before content is set, which is why this happens
            // here, before inflation.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.fragment_message, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentTopView = view.findViewById(R.id.layout_content_top);
        contentCenterView = view.findViewById(R.id.layout_content_center);
        contentBottomView = view.findViewById(R.id.layout_content_bottom);
        welcomeLogoView = view.findViewById(R.id.welcome_logo);
        closeView = view.findViewById(R.id.close);
        titleView = view.findViewById(R.id.titleView);
        aspectFrameLayout = view.findViewById(R.id.static_media_container);
        imageView = view.findViewById(R.id.adsImageView);
        videoView = view.findViewById(R.id.adsVideoView);
        loadingView = view.findViewById(R.id.loading_view);
        adsContainer = view.findViewById(R.id.ads_container);
        linkView = view.findViewById(R.id.link);
        progressBar = view.findViewById(R.id.progressBar);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        levelBadgeView = view.findViewById(R.id.levelBadge);
        counterView = view.findViewById(R.id.counterView);

        // initCountDownView runs before initContent so countdownTextView already exists when image
        // or video callbacks update it. initContent may end the message at once, for an audio
        // message or an unsupported one.
        initCountDownView(view);
        initWelcomeLogo();
        initCloseView();
        initTitleView();

        initContent();

        // initLinkView must run after initContent, because initAdsMessage replaces the message
        // link with the ad's click URL that the link button then opens.
        initLevelBadge();
        initLinkView();

        initDescriptionView(view);
        initCounterView();

        initProgressView();
        initOptionsLayout();

        // The header color is applied to the title and to the center and bottom containers alike.
        CODESViewUtils.setBackgroundColor(view, R.id.titleView, messageHeaderBackgroundColor);
        CODESViewUtils.setBackgroundColor(view, R.id.layout_content_center, messageHeaderBackgroundColor);
        CODESViewUtils.setBackgroundColor(view, R.id.layout_content_bottom, messageHeaderBackgroundColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every resume, so the counter counts up from 0 again each time the dialog
        // comes back to the foreground.
        animateProgress();
        startCounterAnimation();
    }

    /**
     * The badge is shown only when constants exist, gamification is enabled and the message
     * carries gamification data; otherwise it keeps its layout visibility.
     */
    private void initLevelBadge() {
        ConfigurationManager.getConstants()
                .filter(Constants::isGamificationEnabled)
                .flatMap(constants -> mMessage.getGamification())
                .map(Gamification::getLevel)
                .ifPresent(level -> {
                    levelBadgeView.setLevel(level);
                    CODESViewUtils.setMargins(levelBadgeView, edgeMarginPx);
                    levelBadgeView.setVisibility(View.VISIBLE);
                });
    }

    private void initWelcomeLogo() {
        if (mMessage.showLogo()) {
            welcomeLogoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built only for a positive duration. Over media, it fills the center container with the
     * primary font at four times its size; otherwise it wraps its text in the top container with
     * the standard font.
     */
    private void initCountDownView(View container) {
        if (mMessage.getDuration() > 0) {
            countdownTextView = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.message_countdown_view, null);
            if (mMessage.isDurationOverMedia()) {
                countdownTextView.setTypeface(fontManager.getPrimaryFont().getTypeFace());
                countdownTextView.setTextSize(fontManager.getPrimaryFont().getSize() * 4.0f);
                countdownTextView.setTextColor(textColor);
                contentCenterView.addView(countdownTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                Utils.applyFont(countdownTextView, fontManager.getPrimaryFont(), textColor);
                contentTopView.addView(countdownTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Passing true still leaves the view hidden when the message does not ask to show its
            // duration.
            updateCountDownVisibility(true);
        }
    }

    private void initCloseView() {
        if (mMessage.canBeDismissed()) {
            // Goes through onCancel rather than dismissing directly, so a running ad fragment is
            // cancelled too.
            closeView.setOnClickListener(view -> onCancel());
            closeView.setVisibility(View.VISIBLE);
        }
    }

    private void initTitleView() {
        String title = mMessage.getName();
        if (!TextUtils.isEmpty(title)) {
            Utils.applyFont(titleView, fontManager.getPrimaryFont(), messageTextColor);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first non-empty source wins, in the order image, audio, video, cues. A message with both
     * an image and a video URL shows only the image. Audio has no player here and is handled as
     * finished at once.
     */
    private void initContent() {
        float aspectRatio = mMessage.getAspectRatio();
        Message.Media mediaAsset = mMessage.getMedia();
        if (!TextUtils.isEmpty(mediaAsset.getImageUrl())) {
            initImageMessage(aspectRatio, mediaAsset.getImageUrl());
        } else if (!TextUtils.isEmpty(mediaAsset.getAudioUrl())) {
            adFinished();
        } else if (!TextUtils.isEmpty(mediaAsset.getVideoUrl())) {
            initVideoMessage(aspectRatio, mediaAsset.getVideoUrl());
        } else if (mMessage.getCues() != null) {
            initAdsMessage(aspectRatio);
        } else {
            //If the type of the message is not supported, then dismiss.
            dismissAllowingStateLoss();
        }
    }

    private void initLinkView() {
        String link = mMessage.getLink();
        if (!TextUtils.isEmpty(link)) {
            // Plain substring checks anywhere in the link, so a link containing "premium-offer"
            // also counts as needing an account.
            boolean requiresUserAccount = link.contains("login") || link.contains("upgrade") || link.contains("premium") || link.contains("register");
            addActionForUserState(requiresUserAccount, linkView);
            linkView.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the brief is non-empty, yet the text set is getDescriptionOrBrief. Over
     * media, it is pinned to the bottom of the center container above a gradient; otherwise it
     * goes in at index 0 of the bottom container, ahead of that container's other children.
     */
    private void initDescriptionView(View container) {
        if (!TextUtils.isEmpty(mMessage.getBrief())) {
            descriptionView = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.message_description_view, null);
            if (mMessage.isDescriptionOverMedia()) {
                FrameLayout.LayoutParams descriptionLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descriptionLayoutParams.gravity = Gravity.BOTTOM;
                contentCenterView.addView(descriptionView, descriptionLayoutParams);
                descriptionView.setGravity(Gravity.BOTTOM);
                View gradientView = container.findViewById(R.id.gradientView);
                gradientView.setBackground(DrawableUtils.makeCellGradient(true, true));
                gradientView.setVisibility(View.VISIBLE);
            } else {
                LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentBottomView.addView(descriptionView, 0, descriptionLayoutParams);
            }
            Utils.applyFont(descriptionView, fontManager.getPrimaryFont(), menuCellTextColor);
            CODESViewUtils.setMargins(descriptionView, edgeMarginPx * 2, edgeMarginPx, edgeMarginPx * 2, edgeMarginPx);
            descriptionView.setText(mMessage.getDescriptionOrBrief());
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    private void initCounterView() {
        MessageCounter counter = mMessage.getCounter();
        // Shown only for a positive value, with the final number set at once;
        // startCounterAnimation later counts up to it from 0.
        if (counter != null && counter.getValue() != null && counter.getValue() > 0) {
            int counterColor = Utils.parseColor(counter.getColor(), messageTextColor);
            counterView.setTypeface(fontManager.getPrimaryFont().getTypeFace());
            counterView.setTextSize(fontManager.getPrimaryFont().getSize() * 1.5f);
            counterView.setTextColor(counterColor);
            // The format receives the value as its only argument and defaults to "%d". A value of
            // 42 with the format "%d pts" gives "42 pts"; a float conversion such as "%.1f" would
            // throw IllegalFormatConversionException.
            String format = TextUtils.isEmpty(counter.getFormat()) ? "%d" : counter.getFormat();
            counterView.setText(String.format(format, counter.getValue()));
            counterView.setVisibility(View.VISIBLE);
        }
    }


    private void startCounterAnimation() {
        MessageCounter counter = mMessage.getCounter();
        if (counter != null && counter.getValue() != null && counter.getValue() > 0) {
            String format = counter.getFormat();
            // Counts from 0 up to the value over 1000 ms, with the same fallback format as
            // initCounterView.
            AnimationUtils.counterView(0, counter.getValue(), counterView, TextUtils.isEmpty(format) ? "%d" : format, 1000L);
        }
    }

    private void initProgressView() {
        Message.Progress progress = mMessage.getProgress();
        if (progress != null) {
            // A fill color that is null or 0 falls back to the app's secondary color.
            int fillColor = Optional.ofNullable(progress.getFillColor())
                    .filter(it -> it != 0)
                    .orElse(appSecondaryColor);
            progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(fillColor, progress.getColor()));
            CODESViewUtils.setMargins(progressBar, edgeMarginPx);
            // Start values are fractions scaled onto a 0 to 100 bar: "0.35" becomes 35, and a
            // value that cannot be parsed gives 0.
            float startValue = Utils.parseFloatValue(progress.getStartValue(), 0f);
            progressBar.setMax(100);
            progressBar.setProgress((int) (startValue * 100));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void animateProgress() {
        if (mMessage.getProgress() != null) {
            // The end value defaults to 1, a full bar of 100, when it cannot be parsed.
            float endValue = Utils.parseFloatValue(mMessage.getProgress().getEndValue(), 1f);
            AnimationUtils.progress(progressBar, (int) (endValue * 100));
        }
    }

    private void initOptionsLayout() {
        // Cleared first so that building the view again does not add the options twice.
        optionsLayout.removeAllViews();
        if (mMessage.getOptions() != null && !mMessage.getOptions().isEmpty()) {
            optionsLayout.setVisibility(View.VISIBLE);
            optionsLayout.setPadding(0, edgeMarginPx, 0, 0);
            optionsLayout.setBackgroundColor(messageBackgroundColor);
            for (MessageOption option : mMessage.getOptions()) {
                optionsLayout.addView(createOptionButton(option));
            }
        }
    }

    private View createOptionButton(MessageOption option) {
        TextView optionButton = new TextView(getContext());
        Utils.applyFont(optionButton, fontManager.getPrimaryFont(), textColor);
        optionButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.message_option_height)));
        optionButton.setBackgroundColor(appColor);
        optionButton.setGravity(Gravity.CENTER);
        optionButton.setText(option.getTitle());
        CODESViewUtils.setMargins(optionButton, edgeMarginPx, 0, edgeMarginPx, edgeMarginPx);
        optionButton.setOnClickListener(v -> onOptionClick(option));
        return optionButton;
    }

    private void onOptionClick(MessageOption option) {
        // Because || short-circuits, the option's first object is routed only when routing its
        // link returns false. If either succeeds, onDestroy skips checking for more messages. The
        // dialog is dismissed either way.
        checkMessagesAtExit = !(RoutingManager.route(option.getLink()) || RoutingManager.route(option.getFirstObject()));
        dismissAllowingStateLoss();
    }

    /**
     * Decrements before checking, so a duration of 3 shows 3, 2, 1, 0 and calls adFinished on the
     * tick after 0, about four seconds after the image loads.
     */
    private Runnable imageCountDown = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown < 0) {
                adFinished();
            } else {
                updateCountDownView(countdown, this);
            }
        }
    };

    /**
     * Has no end condition of its own, because the completion listener ends the message. Example:
     * a duration of 30000 ms at position 12500 leaves 17500 ms, which truncates to 17 seconds.
     */
    private Runnable videoCountDown = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) {
                long videoDuration = videoView.getDuration();
                long progress = videoView.getCurrentPosition();
                long remaining = videoDuration - progress;
                long timeLeft = TimeUnit.MILLISECONDS.toSeconds(remaining);
                updateCountDownView(timeLeft, this);
            }
        }
    };

    /**
     * Both draws the number and reschedules the given runnable, so each tick schedules the next
     * one. Without a countdown view nothing is rescheduled and the ticking stops.
     */
    private void updateCountDownView(long countdown, Runnable action) {
        // The countdown view only exists for messages with a duration
        if (countdownTextView == null) {
            return;
        }
        countdownTextView.setText(String.valueOf(countdown));
        countdownHandler.postDelayed(action, DELAY_MILLIS);
    }

    private void initImageMessage(float aspectRatio, String imageUrl) {
        aspectFrameLayout.setVisibility(View.VISIBLE);
        aspectFrameLayout.setAspectRatio(aspectRatio);
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(mMessage.getImageScaleType());
        // The countdown begins only once the image has loaded; the getView checks ignore callbacks
        // that arrive after the view is destroyed.
        countdown = mMessage.getDuration();
        App.graph().imageManager().displayImage(imageUrl, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingFailed(Throwable failReason) {
                if (getView() != null) {
                    // A failed load ends the message the same way a finished one does.
                    adFinished();
                }
            }

            @Override
            public void onLoadingComplete(Bitmap loadedImage) {
                if (countdown > 0 && getView() != null) {
                    updateCountDownView(countdown, imageCountDown);
                    updateCountDownVisibility(true);
                }
            }
        });
    }

    private void initVideoMessage(float aspectRatio, String videoUrl) {
        CODESViewUtils.setMarginTop(aspectFrameLayout, edgeMarginPx);
        aspectFrameLayout.setVisibility(View.VISIBLE);
        aspectFrameLayout.setAspectRatio(aspectRatio);
        // The loading view stays up until the player is prepared, which is also when countdown
        // polling starts.
        loadingView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(mp -> {
            countdownHandler.postDelayed(videoCountDown, DELAY_MILLIS);
            updateCountDownVisibility(true);
            loadingView.setVisibility(View.GONE);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            adFinished();
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        });
        videoView.setOnCompletionListener(mp -> adFinished());
        // Each press toggles pause and play; returning false leaves the event unconsumed.
        videoView.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                    }
                    return false;
                }
        );
        videoView.requestFocus();
        videoView.setVideoURI(Uri.parse(videoUrl));
        // start is called right after the URI is set, and VideoView defers the actual playback
        // until preparation completes.
        videoView.start();
    }

    /**
     * Pre, mid and post cues are merged, but the loop breaks after the first one. That cue's first
     * package is cast to AdStatic, so any other type throws ClassCastException. With no cues at
     * all, the ads container is shown empty.
     */
    private void initAdsMessage(float aspectRatio) {
        adsContainer.setVisibility(View.VISIBLE);
        List<Cue> cueList = new ArrayList<>();
        cueList.addAll(mMessage.getCues().getPreRoll());
        cueList.addAll(mMessage.getCues().getMidRoll());
        cueList.addAll(mMessage.getCues().getPostRoll());
        for (Cue cue : cueList) {
            adFragment = AdFragment.newInstance(null, false, cue, mMessage.getContext(), true, aspectRatio, 1, 1);
            getChildFragmentManager().beginTransaction().replace(R.id.ads_container, adFragment).commit();
            AdStatic adStatic = (AdStatic) cue.getPackages().get(0);
            // Overwrites the message link so the link button opens the ad's click URL.
            mMessage.setLink(adStatic.getFirstPackage().getClickUrl());
            //We support only one cue
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending ticks are removed so no runnable touches views after they are gone, and playback
        // is stopped to release the player.
        countdownHandler.removeCallbacks(imageCountDown);
        countdownHandler.removeCallbacks(videoCountDown);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped only when an option routed successfully.
        if (checkMessagesAtExit) {
            MessageManager.getInstance().checkMessages();
        }
    }

    private void onCancel() {
        // adFragment is set only for ad messages.
        if (adFragment != null) {
            adFragment.cancel();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void adCanceled() {
        dismissAllowingStateLoss();
    }

    @Override
    public void adFinished() {
        MessageOption defaultMessageOption = mMessage.getDefaultMessageOption();
        if (defaultMessageOption != null) {
            onOptionClick(defaultMessageOption);
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void adClicked(String link) {
        RoutingManager.route(link);
        dismissAllowingStateLoss();
    }

    /**
     * Account-related links read "login/register" for guests and "upgrade" for logged-in users who
     * are not premium, and are hidden for premium users. Any other link reads "learn more".
     */
    private void addActionForUserState(boolean requireUserAccount, Button linkView) {
        if (requireUserAccount) {
            if (!UserInfoLiveData.isLoggedIn()) {
                linkView.setText(R.string.login_register);
            } else if (!UserInfoLiveData.isPremiumUser()) {
                linkView.setText(R.string.upgrade_to_premium);
            } else {
                linkView.setVisibility(View.GONE);
            }
        } else {
            linkView.setText(R.string.learn_more);
        }
        RoutingManager.isExternalLink(mMessage.getLink());
        linkView.setOnClickListener(v -> {
            // The countdown is stopped before adFinished so that a pending tick cannot call it a
            // second time while the link is being handled.
            String link = mMessage.getLink();
            if (RoutingManager.isExternalLink(link)) {
                // When external links are disabled, a parental-controls alert is shown and the
                // dialog stays open with its countdown still running.
                if (!SharedPreffUtils.isDisabledExternalLink()) {
                    countdownHandler.removeCallbacks(imageCountDown);
                    countdownHandler.removeCallbacks(videoCountDown);
                    // adFinished runs before the link is routed, so a default option is routed and
                    // the dialog dismissed before this link is routed.
                    adFinished();
                    RoutingManager.route(link);
                } else {
                    DialogUtils.showParentalControlsAlert(getActivity(), R.string.external_disabled_alert);
                }
            } else {
                countdownHandler.removeCallbacks(imageCountDown);
                countdownHandler.removeCallbacks(videoCountDown);
                adFinished();
                RoutingManager.route(link);
            }
        });
    }

    /**
     * Does nothing when no countdown view was built; otherwise the view is shown only when asked
     * and when the message enables showing its duration.
     */
    private void updateCountDownVisibility(boolean visible) {
        if (countdownTextView == null) {
            return;
        }
        countdownTextView.setVisibility(visible && mMessage.isShowDuration() ? View.VISIBLE : View.GONE);
    }
}
