/*
 * Shows what comes after an episode: onCreate reads the episode from the intent, builds and styles
 * the views, then asks the API client for suggestions. The reply either fills the screen or closes
 * it. A filled screen runs a countdown, or decides at once, and then autoplays the next episode or
 * closes, depending on the autoplay state shared through VideoServiceLiveData. Every pick goes
 * through route, which stops the timer, hands the object to RoutingManager and finishes; this
 * covers the buttons, the suggestion row and the timer. The countdown is the only running state,
 * and every exit path stops it before finishing.
 */
package com.prinorix.ui.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.BaseRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.VideoSuggestionsContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.BaseAppCompatActivity;
import com.prinorix.ui.adapter.FinishVideoItemsAdapter;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.Arrays;

import java8.util.Optional;

import timber.log.Timber;

/**
 * End-of-episode screen for an episode played outside the app's own player: it loads the
 * suggestions for the episode and shows the next episode and the suggested items, like the TV
 * suggestion screen of the player. After a 10 second countdown the next episode plays while the
 * autoplay limits allow it. Picks are routed, and the main screen carries them out.
 */
public class VideoSuggestionActivity extends BaseAppCompatActivity {

    /**
     * Intent extra keys; startActivity writes them and onCreate and loadSuggestions read them
     * back, so both sides must use the same constants.
     */
    private static final String PARAM_VIDEO = "param_video";
    private static final String PARAM_DELIVERY_FORMAT = "param_delivery_format";
    private static final String PARAM_VIDEO_ENCODING = "param_video_encoding";
    private static final String PARAM_DURATION = "param_duration";
    private static final String PARAM_POSITION = "param_position";
    private static final String PARAM_CATEGORY = "category";

    /**
     * Countdown length in milliseconds used by startTimer, which ticks once a second and updates
     * the time view on each tick.
     */
    private static final int TIME_SCREEN = 10000; // 10 sec

    /**
     * Read once when the activity object is built; every styling step below falls back to fixed
     * colors and zero sizes when no theme is configured.
     */
    private final Optional<Theme> theme = ConfigurationManager.getTheme();
    /**
     * Listens for routes only between onResume and onPause.
     */
    private final BaseRoutingListener routingListener = new BaseRoutingListener();

    /**
     * The finished episode; rewind routes back to it and its thumbnail fills the blurred
     * background.
     */
    private Video video;
    /**
     * Set from the suggestions reply, so it stays null until that arrives; playNextVideo does
     * nothing while it is null.
     */
    private Video nextVideo;
    private CODESContentObject[] suggestedItems;
    /**
     * Running countdown, or null; stopTimer cancels and clears it, so a started countdown never
     * fires after the screen leaves.
     */
    private CountDownTimer countDownTimer;

    private TextView timeView;
    private ImageView nextImageView;
    private TextView episodeNameView;
    private TextView episodeDescriptionView;
    /**
     * Created in setUpViews, before the request in loadSuggestions goes out, so the reply always
     * finds it; taps on its items go to openItem.
     */
    private FinishVideoItemsAdapter adapter;

    /**
     * Duration and position are whole seconds as text, e.g. "1320" and "1318".
     */
    public static void startActivity(Context context, Video video, String deliveryFormat, String videoEncoding,
                                     String duration, String position, String category) {
        // With no context or no episode there is nothing to show, so the call returns without
        // starting anything.
        if (context == null || video == null) {
            return;
        }
        Utils.startActivity(context, new Intent(context, VideoSuggestionActivity.class)
                .putExtra(PARAM_VIDEO, video)
                .putExtra(PARAM_DELIVERY_FORMAT, deliveryFormat)
                .putExtra(PARAM_VIDEO_ENCODING, videoEncoding)
                .putExtra(PARAM_DURATION, duration)
                .putExtra(PARAM_POSITION, position)
                .putExtra(PARAM_CATEGORY, category));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set, so a missing episode finishes the screen without building
        // any views or sending a request.
        video = (Video) getIntent().getSerializableExtra(PARAM_VIDEO);
        if (video == null) {
            finish();
            return;
        }

        setContentView(R.layout.fragment_tv_video_suggestion);
        setUpViews();
        loadSuggestions();
    }

    private void setUpViews() {
        // Theme values with fallbacks: white text and no edge margin when no theme exists.
        int textColor = theme.map(Theme::getTextColor).orElse(Color.WHITE);
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        FontManager fontManager = App.graph().fontManager();

        timeView = findViewById(R.id.view_time);
        setUpTextView(timeView, fontManager.getPrimaryFont(), textColor);
        TextView alsoView = findViewById(R.id.tvAlsoBar);
        // The also bar keeps white text whatever the theme text color is.
        setUpTextView(alsoView, fontManager.getPrimaryFont(), Color.WHITE);
        setUpTextView(findViewById(R.id.view_title), fontManager.getPrimaryFont(), textColor);

        nextImageView = findViewById(R.id.imageView1);
        episodeNameView = findViewById(R.id.tvNameEpisode);
        setUpTextView(episodeNameView, fontManager.getPrimaryFont(), textColor);
        episodeDescriptionView = findViewById(R.id.tvDescriptionEpisode);
        setUpTextView(episodeDescriptionView, fontManager.getSecondaryFont(), textColor);

        RoundRectLayout nextContainer = findViewById(R.id.nextImViewContainer);
        // The next-episode image keeps the default thumbnail aspect ratio; rounded corners use the
        // theme thumb radius only when the theme enables them.
        nextContainer.setAspectRatio(ThumbnailFormat.getDefaultAspectRatio());
        if (theme.map(Theme::isRoundCorners).orElse(false)) {
            nextContainer.setCornerRadius(theme.map(Theme::getContentThumbRadius).orElse(0));
        }

        RecyclerView suggestedView = findViewById(R.id.rvSuggested);
        // Suggestions scroll horizontally and are spaced by the theme edge margin.
        suggestedView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        suggestedView.addItemDecoration(new DefaultSpaceItemDecoration(edgeMarginPx));
        suggestedView.setAdapter(adapter = new FinishVideoItemsAdapter(this::openItem));

        // Title and details are always shown, as on the TV suggestion screen.
        CODESViewUtils.setVisibility(findViewById(R.id.floatingTitleLayout), View.GONE);

        // Before the reply arrives there is no next episode, so continue watching does nothing
        // until then.
        setUpButton(findViewById(R.id.view_continue_watching), v -> playNextVideo(), fontManager.getPrimaryFont(), textColor);
        setUpButton(findViewById(R.id.view_return_to_menu), v -> close(), fontManager.getPrimaryFont(), textColor);
        // Rewind routes the finished episode again rather than seeking in a player.
        setUpButton(findViewById(R.id.view_rewind), v -> rewindVideo(), fontManager.getPrimaryFont(), textColor);
        CODESViewUtils.setOnClickListener(findViewById(R.id.btnHome), v -> close());
        // Focus starts on continue watching so the remote can act on it at once.
        findViewById(R.id.view_continue_watching).requestFocus();

        // The background shows the finished episode blurred, with the placeholder drawable until
        // the image loads.
        App.graph().imageManager().displayBlurImageWithPlaceholder(getImageUrl(video), findViewById(R.id.blurBackground), R.drawable.placeholder);
    }

    private void setUpTextView(TextView textView, FontManager.Font font, int color) {
        // Views missing from the layout are skipped instead of styled.
        if (textView == null) {
            return;
        }
        textView.setTypeface(font.getTypeFace());
        // Font sizes are applied as dip, not sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        textView.setTextColor(color);
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    private void setUpButton(CodesButton button, View.OnClickListener listener, FontManager.Font font, int textColor) {
        button.setTypeface(font.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        button.setTextColor(textColor);
        button.setBackgroundGradient(
                theme.map(Theme::getButtonEnabledUpperGradient).orElse(Color.TRANSPARENT),
                theme.map(Theme::getButtonEnabledLowerGradient).orElse(Color.TRANSPARENT),
                theme.map(Theme::getButtonDisabledUpperGradient).orElse(Color.TRANSPARENT),
                theme.map(Theme::getButtonDisabledLowerGradient).orElse(Color.TRANSPARENT),
                Utils.convertDpToPixels(40));
        ConfigurationManager.setShadowLayer(button);
        button.setOnClickListener(listener);
    }

    private void loadSuggestions() {
        // Duration and position arrive as whole-second text, e.g. "1320" becomes 1320, with 0 as
        // the fallback value; the long result is cast to int.
        int duration = (int) Utils.parseLongValue(getIntent().getStringExtra(PARAM_DURATION), 0L);
        int position = (int) Utils.parseLongValue(getIntent().getStringExtra(PARAM_POSITION), 0L);

        // Counts this finished episode toward the autoplay limits before the request goes out, so
        // shouldAutoPlayVideo later sees it.
        VideoServiceLiveData.instance().incrementAutoPlays((int) video.getDuration());
        if (App.graph() != null && App.graph().apiClient() != null) {
            // The reply comes back through onSuggestionsLoaded; the playback position is sent
            // along with the formats from the intent.
            App.graph().apiClient().getSuggestionsForVideo(video,
                    getIntent().getStringExtra(PARAM_DELIVERY_FORMAT),
                    getIntent().getStringExtra(PARAM_VIDEO_ENCODING),
                    position, this::onSuggestionsLoaded);
        }
        // Logged on every call, whether or not a request was made.
        AnalyticsManager.logVideoFinished(position, duration);
    }

    private void onSuggestionsLoaded(ResponseContainer<VideoSuggestionsContent> container) {
        // The reply may arrive after the screen has been closed; then no view or timer is touched.
        if (isFinishing()) {
            return;
        }
        try {
            // getData throws DataRequestException on a failed request; the fields then stay null
            // and the check below closes the screen.
            VideoSuggestionsContent data = container.getData();
            suggestedItems = data.getSuggestedContent();
            nextVideo = data.getNextEpisode();
        } catch (DataRequestException e) {
            Timber.e(e);
        }

        // Without suggestions or a next episode there is nothing to offer.
        if (suggestedItems == null || suggestedItems.length == 0 || nextVideo == null) {
            // Clears the autoplay state in VideoServiceLiveData before leaving, so the count from
            // loadSuggestions does not carry over.
            VideoServiceLiveData.instance().resetAutoPlays();
            close();
            return;
        }

        // Only reached with a non-empty list and a known next episode, so the views below always
        // get content.
        adapter.updateData(Arrays.asList(suggestedItems));
        App.graph().imageManager().displayImage(getImageUrl(nextVideo), nextImageView);
        episodeNameView.setText(nextVideo.getName());
        episodeDescriptionView.setText(nextVideo.getDescription());

        // Autoplay goes on at once unless a countdown is configured.
        if (VideoServiceLiveData.instance().getAutoplayCountdownDuration() > 0) {
            startTimer();
        } else {
            onTimerFinished();
        }
    }

    private void startTimer() {
        // Cancels any earlier countdown first, so two timers never run at once.
        stopTimer();
        countDownTimer = new CountDownTimer(TIME_SCREEN, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, e.g. 2999 ms shows 2.
                timeView.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // CountDownTimer gives no final tick at zero, so zero is set here before the
                // decision.
                timeView.setText("0");
                onTimerFinished();
            }
        }.start();
    }

    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void onTimerFinished() {
        // Autoplay needs both the limits in VideoServiceLiveData to allow it and a known next
        // episode; otherwise the run is reset and the screen closes.
        if (VideoServiceLiveData.instance().shouldAutoPlayVideo() && nextVideo != null) {
            playNextVideo();
        } else {
            VideoServiceLiveData.instance().resetAutoPlays();
            close();
        }
    }

    private void playNextVideo() {
        if (nextVideo != null) {
            route(nextVideo);
        }
    }

    private void rewindVideo() {
        route(video);
    }

    private void openItem(CODESContentObject item) {
        route(item);
    }

    private void route(CODESContentObject object) {
        // Stopped first, so the countdown cannot route a second object after this pick.
        stopTimer();
        RoutingManager.route(object);
        // The routing listener finishes the screen; without it the route is queued for the main
        // screen, so the screen is closed here as well.
        finish();
    }

    private void close() {
        // Stopping the timer before finishing keeps onFinish from routing after the user left.
        stopTimer();
        finish();
    }

    private static String getImageUrl(Video video) {
        // Prefers the widescreen thumbnail; a null or empty one falls back to the plain thumbnail.
        return !TextUtils.isEmpty(video.getWidescreenThumbnailUrl())
                ? video.getWidescreenThumbnailUrl()
                : video.getThumbnailUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detach in onPause, so the listener is active only while this screen is in
        // the foreground.
        routingListener.attach(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        routingListener.detach();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onFinish cannot route from a destroyed screen.
        stopTimer();
        super.onDestroy();
    }
}
