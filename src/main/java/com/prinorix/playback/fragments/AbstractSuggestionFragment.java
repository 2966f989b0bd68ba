/*
 * Shows the suggestion screen that appears over playback. It styles its views from the optional
 * theme and the app fonts, and binds to PlaybackServiceImpl while resumed. It then fills a blurred
 * background, a next-video card, a horizontal suggestion list and a countdown from SuggestService
 * callbacks. Theme values and the list height are computed in onCreate before onViewCreated uses
 * them, and binding starts in onResume, after the views exist. User actions go to the service only
 * while bound, and closing goes through the parent PlaybackFragment when this fragment is nested
 * in one. newInstance picks the TV or non-TV subclass, which supplies setUpButtons.
 */
package com.prinorix.playback.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.playback.helpers.PlaybackServiceImpl;
import com.prinorix.playback.service.SuggestService;
import com.prinorix.ui.adapter.FinishVideoItemsAdapter;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;

import java.util.Arrays;

import java8.util.Optional;

import timber.log.Timber;

public abstract class AbstractSuggestionFragment extends Fragment implements View.OnClickListener {
    /**
     * Read once when the fragment object is constructed, so a theme change afterwards is not
     * picked up by this instance.
     */
    protected Optional<Theme> theme = ConfigurationManager.getTheme();
    /**
     * Stays empty unless onAttach finds a PlaybackFragment parent, and is emptied again on detach.
     * While empty, finish requests from onCompleted and closeScreen do nothing.
     */
    protected Optional<PlaybackFragment> parentFragment = Optional.empty();
    protected int edgeMarginPx;
    protected int textColor;
    protected int contentBorderColor;
    protected boolean roundCorners;
    protected boolean contentBorderEnabled;
    protected boolean italicContentFontsEnabled;
    protected int contentThumbRadius;
    protected int contentBorderThicknessPx;
    protected FontManager.Font primaryFont;
    protected FontManager.Font secondaryFont;
    protected FontManager.Font primaryItalicFont;
    protected FontManager.Font secondaryItalicFont;
    private TextView timeView;
    private TextView episodeNameView;
    private TextView episodeDescriptionView;
    private View nextImageLayout;
    private ImageView nextImageView;
    private FinishVideoItemsAdapter adapter;
    /**
     * Computed in onCreate and applied to the list's layout params in setUpRecyclerView.
     */
    private int recyclerViewHeight;
    /**
     * Usable only while bound is true; every call site checks the flag first.
     */
    SuggestService suggestService;
    boolean bound = false;
    /**
     * Links the fragment to the playback service binding made in bindVideoService and released in
     * onPause.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the playback service; cast the IBinder to get the SuggestService instance
            PlaybackServiceImpl.PlayerBinder binder = (PlaybackServiceImpl.PlayerBinder) service;
            // The listener is registered and bind() called before bound becomes true, so click
            // handlers reach the service only after this setup has finished.
            suggestService = binder.getService();
            suggestService.setSuggestionListener(suggestionListener);
            suggestService.bind();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the stale suggestService reference is kept but no longer
            // used, because of the bound checks.
            bound = false;
        }
    };

    private SuggestService.SuggestionListener suggestionListener = new SuggestService.SuggestionListener() {
        @Override
        public void onInitCurrentVideo(Video video) {
            // getView() can be null here; updateBackground returns early in that case.
            updateBackground(getView(), video);

        }

        @Override
        public void onSuggestedResult(Video nextVideo, CODESContentObject[] contentObjects) {
            // The suggestion list and the next video are updated independently, so a null in
            // either leaves that part of the screen unchanged.
            if (contentObjects != null)
                displaySuggestedItems(contentObjects);
            if (nextVideo != null)
                displayNextVideoInfo(nextVideo);
        }

        @Override
        public void onUpdateCountDownTimer(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms shows as 4 and 999 ms as 0.
            updateTimeView((int) (millisUntilFinished / 1000));
        }

        @Override
        public void onCompleted() {
            parentFragment.ifPresent(PlaybackFragment::finish);
        }

    };

    public static AbstractSuggestionFragment newInstance() {
        return Common.isTV() ? new TVSuggestionFragment() : new VideoSuggestionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each theme value falls back to 0 or false when no theme is configured, which disables
        // rounding and borders in updateNextContainer.
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        textColor = theme.map(Theme::getTextColor).orElse(0);
        contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
        roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
        contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
        italicContentFontsEnabled = theme.map(Theme::isItalicContentFontsEnabled).orElse(false);
        contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);
        contentBorderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
        primaryItalicFont = App.graph().fontManager().getPrimaryItalicFont();
        secondaryItalicFont = App.graph().fontManager().getSecondaryItalicFont();

        // Uses the system display width rather than the fragment's own width.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        int itemsPerScreen = 4;
        int itemsPerWidth = screenWidth / itemsPerScreen;
        // Sizes thumbnails so four fit across the screen. For example, a width of 1920 gives 480
        // per item; with a 16 px margin that leaves 448, and with a 16:9 aspect ratio the height
        // is 252. The cast truncates.
        int viewHeight = (int) ((itemsPerWidth - edgeMarginPx * 2) / ThumbnailFormat.getDefaultAspectRatio());
        recyclerViewHeight = viewHeight;
        // On TV the list gets space on both edges, matching the TV-only spacing decoration added
        // in setUpRecyclerView.
        if (Common.isTV()) recyclerViewHeight = viewHeight + edgeMarginPx * 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are looked up here, before the service binds in onResume, because the
        // callbacks dereference timeView, nextImageView and the episode text views.
        timeView = view.findViewById(R.id.view_time);
        setUpTextView(timeView);
        TextView also_bar_tv = view.findViewById(R.id.tvAlsoBar);
        setUpTextView(also_bar_tv);
        also_bar_tv.setTextColor(Color.WHITE);
        nextImageView = view.findViewById(R.id.imageView1);
        nextImageLayout = view.findViewById(R.id.layout_next_image);
        episodeNameView = view.findViewById(R.id.tvNameEpisode);
        setUpTitleView(episodeNameView);
        episodeDescriptionView = view.findViewById(R.id.tvDescriptionEpisode);
        setUpSubtitleView(episodeDescriptionView);
        setUpRecyclerView(view);
        setUpTextView((TextView) view.findViewById(R.id.view_title));
        setUpButtons(view);
        // The result is inferred as RoundRectLayout, so a layout whose view with this id has
        // another type fails with a ClassCastException.
        updateNextContainer(view.findViewById(R.id.nextImViewContainer));
    }

    /**
     * Subclasses attach click handling; onClick recognises view_rewind, view_continue_watching and
     * btnHome.
     */
    abstract void setUpButtons(View view);


    void updateNextContainer(RoundRectLayout container) {
        container.setAspectRatio(ThumbnailFormat.getDefaultAspectRatio());
        if (roundCorners) {
            container.setCornerRadius(contentThumbRadius);
        }
        // A border is drawn only when it is enabled and both its color and its thickness are
        // non-zero. The thickness is doubled, so 2 px becomes 4.
        if (contentBorderEnabled && contentBorderColor != 0 && contentBorderThicknessPx != 0) {
            container.setBorderPx(contentBorderColor, contentBorderThicknessPx * 2);
        }
    }

    /**
     * The full title bar and the floating title are always shown opposite to each other.
     */
    public void showTitle(boolean isTitle) {
        CODESViewUtils.setVisibility(getView(), R.id.rlTitle,
                isTitle ? View.VISIBLE : View.GONE);

        CODESViewUtils.setVisibility(getView(), R.id.floatingTitleLayout,
                isTitle ? View.GONE : View.VISIBLE);
    }

    public void showDetails(boolean isDetails) {
        CODESViewUtils.setVisibility(getView(), R.id.rlAlsoLike,
                isDetails ? View.VISIBLE : View.GONE);
        CODESViewUtils.setVisibility(getView(), R.id.detailsLayout,
                isDetails ? View.VISIBLE : View.GONE);

        CODESViewUtils.setVisibility(getView(), R.id.btnHome,
                isDetails ? View.VISIBLE : View.GONE);

        // Null until onViewCreated has run. In details mode the card wraps its content; otherwise
        // it fills the parent width.
        if (nextImageLayout != null) {
            if (isDetails) {
                nextImageLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                nextImageLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    private void setUpRecyclerView(View view) {
        RecyclerView rvSuggestedVideos = view.findViewById(R.id.rvSuggested);
        rvSuggestedVideos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvSuggestedVideos.setItemAnimator(new DefaultItemAnimator());
        if (Common.isTV())
            rvSuggestedVideos.addItemDecoration(new DefaultSpaceItemDecoration(edgeMarginPx));
        rvSuggestedVideos.setHasFixedSize(true);
        rvSuggestedVideos.setDrawingCacheEnabled(true);
        // Item taps arrive as content objects and are reduced to their content index before
        // reaching the service.
        rvSuggestedVideos.setAdapter(adapter = new FinishVideoItemsAdapter(this::goToSuggest));
        ViewGroup.LayoutParams params = rvSuggestedVideos.getLayoutParams();
        // The existing params object is changed in place rather than being set again.
        params.height = recyclerViewHeight;

    }

    private void goToSuggest(CODESContentObject object) {
        goToSuggest(object.getContentIndex());
    }

    void displaySuggestedItems(CODESContentObject[] items) {
        // Replaces the adapter's data with a fixed-size list view of the array.
        adapter.updateData(Arrays.asList(items));
    }

    @Override
    public void onClick(View v) {
        // Rewind and continue are silently ignored while the service is not bound.
        int id = v.getId();
        if (id == R.id.view_rewind) {
            if (bound)
                suggestService.rewindCurrentVideo();
        } else if (id == R.id.view_continue_watching) {
            if (bound)
                suggestService.playNextVideoByClick();
        } else if (id == R.id.btnHome) {
            closeScreen();
        }
    }

    /**
     * The service is cleared only when bound, but the parent is asked to finish in either case.
     */
    void closeScreen() {
        if (bound)
            suggestService.clear();

        parentFragment.ifPresent(PlaybackFragment::finish);
    }

    void goToSuggest(int videoIndex) {
        if (bound)
            suggestService.openSuggestedItem(videoIndex);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent of any other type leaves parentFragment empty.
        if (getParentFragment() instanceof PlaybackFragment) {
            this.parentFragment = Optional.ofNullable((PlaybackFragment) getParentFragment());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.parentFragment = Optional.empty();
    }

    private void updateBackground(View rootView, Video video) {
        if (video == null || rootView == null) {
            return;
        }

        String videoImage = video.getThumbnailUrl();

        // The widescreen thumbnail is preferred whenever it is non-empty; otherwise the regular
        // thumbnail URL is used.
        if (!TextUtils.isEmpty(video.getWidescreenThumbnailUrl())) {
            videoImage = video.getWidescreenThumbnailUrl();
        }

        ImageView bgImage = rootView.findViewById(R.id.blurBackground);

        App.graph().imageManager().displayBlurImageWithPlaceholder(videoImage, bgImage, R.drawable.placeholder);
    }

    /**
     * Depends on the fonts loaded in onCreate, so it must not be called before onCreate.
     */
    protected void setUpTextView(TextView textView) {
        textView.setTypeface(primaryFont.getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    protected void setUpTitleView(TextView textView) {
        if (italicContentFontsEnabled)
            textView.setTypeface(primaryItalicFont.getTypeFace());
        else
            textView.setTypeface(primaryFont.getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    protected void setUpSubtitleView(TextView textView) {
        if (italicContentFontsEnabled)
            textView.setTypeface(secondaryItalicFont.getTypeFace());
        else
            textView.setTypeface(secondaryFont.getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    @Override
    public void onStart() {
        // The analytics session is opened before super.onStart and closed in onStop after
        // super.onStop.
        AnalyticsManager.onStartSession(getContext());
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds on every resume, paired with the unbind in onPause, so the fragment gets callbacks
        // only while resumed.
        bindVideoService();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Without an activity no unbind is attempted, but bound is still reset below so later
        // clicks are ignored.
        if (getActivity() != null) {
            if (bound) {
                // The listener is cleared first so callbacks no longer reach this paused fragment.
                suggestService.setSuggestionListener(null);
                suggestService.unbind();
            }
            getActivity().unbindService(connection);
        }
        bound = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsManager.onEndSession(getContext());
    }

    private static Intent getVideoServiceIntent(Context context) {
        return new Intent(context, PlaybackServiceImpl.class);
    }

    public void bindVideoService() {
        if (getActivity() != null) {
            // BIND_AUTO_CREATE creates the service if it is not already running;
            // onServiceConnected then completes the setup.
            getActivity().bindService(getVideoServiceIntent(getActivity()), connection, Context.BIND_AUTO_CREATE);
        }
    }

    void updateTimeView(int countOfTime) {
        // Shows whole seconds as plain digits with no formatting.
        timeView.setText(String.valueOf(countOfTime));
    }

    /**
     * Uses the same widescreen-first thumbnail rule as updateBackground for the next-video image.
     */
    private void displayNextVideoInfo(Video video) {
        if (video == null) {
            return;
        }

        Timber.d("next episode image: %s", video.getThumbnailUrl());

        String nextVideoImage = video.getThumbnailUrl();

        if (!TextUtils.isEmpty(video.getWidescreenThumbnailUrl())) {
            nextVideoImage = video.getWidescreenThumbnailUrl();
        }

        App.graph().imageManager().displayImage(nextVideoImage, nextImageView);
        episodeNameView.setText(video.getName());
        episodeDescriptionView.setText(video.getDescription());
    }
}
