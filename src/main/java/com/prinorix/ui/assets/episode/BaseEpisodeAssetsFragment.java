/*
 * Abstract base for an episode detail screen that reads a Video from its arguments and wires its
 * controls around it. onViewCreated builds, in a fixed order, the title, image, play, favorite,
 * download and playlist buttons, the close handlers, the progress bar and an options list made
 * from the episode's associations. updateHeaderData fills the image and meta text through a
 * visitor that branches on the content type. Favorite and playlist actions need a non-empty token;
 * without one they show a login alert. onResume refreshes the favorite check and the watch
 * progress.
 */
package com.prinorix.ui.assets.episode;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Meta;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.entity.Watched;
import com.prinorix.entity.defines.AssociationType;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.PlaylistOperationResponse;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.BaseAssetsFragment;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.DownloadButtonDelegate;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public abstract class BaseEpisodeAssetsFragment extends BaseAssetsFragment implements OnUpdateInfoListener,
        OptionsAdapter.OnClickOptionListener {
    /**
     * Argument key under which the Video is stored as a Serializable.
     */
    static final String PARAM_EPISODE = "param_episode";
    static final int SPAN_COUNT = 2;

    Video episode;
    CheckBox favoritesButton;
    RecyclerView optionsView;
    /**
     * Built with this fragment as listener, so option taps arrive in onClickOption and
     * onLongClickOption.
     */
    private final OptionsAdapter adapter = new OptionsAdapter(this);
    private ImageView playButton;
    protected ImageManager imageManager = App.graph().imageManager();
    private ProgressBar progressEpisodeBar;
    protected ImageView showImageView;

    int appSecondaryColor;
    /**
     * Filled from the same theme flag in onCreate; the header visitor reads this field.
     */
    private boolean isShowLanguage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);
        isShowLanguage = (Boolean) theme.map(Theme::isShowLanguage).orElse(false);
        // When the arguments are missing or hold no episode, the fragment pops itself off the back
        // stack.
        if (getArguments() != null) {
            episode = (Video) getArguments().getSerializable(PARAM_EPISODE);
        }
        if (episode == null) {
            popBackStackSafely();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: super must run first so the text views exist for updateHeaderData.
        // initShowImage precedes setUpShowImage. playButton and optionsView must both be set
        // before getOptionsItems, which calls updateFocus and sets the list's visibility.
        setUpTitle(view, episode.getName());
        initShowImage(view);
        setUpShowImage(view);
        setUpPlayButton(view);
        favoritesButton = view.findViewById(R.id.checkFaveBtn);
        setUpFavBtn(favoritesButton);
        new DownloadButtonDelegate().setUpDownloadsBtn(getContext(),
                episode, view.findViewById(R.id.toonDownloadBtn));
        setUpAddToPlayListBtn(view.findViewById(R.id.addToPlayListBtn));
        View closeButton = view.findViewById(R.id.close_button);
        View assetsView = view.findViewById(R.id.assetsView);
        // Tapping the backdrop, the close button or the root view all close the screen.
        assetsView.setOnClickListener(v -> closeFragment());
        closeButton.setOnClickListener(v -> closeFragment());
        CODESViewUtils.applyPressedEffect(closeButton);

        view.setOnClickListener(v -> closeFragment());

        if (Common.isTV()) {
            view.findViewById(R.id.close_button).setVisibility(View.GONE);
        }

        // Runs after initShowImage because it loads the thumbnail into showImageView.
        updateHeaderData(episode);

        progressEpisodeBar = view.findViewById(R.id.progressBar);
        progressEpisodeBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(appColor, appSecondaryColor));

        optionsView = view.findViewById(R.id.optionsView);
        optionsView.setLayoutManager(getOptionsLayoutManager());
        optionsView.setAdapter(adapter);
        // Horizontal padding applies only on TV. The top padding is half the edge margin with
        // integer division: 25 gives 12.
        int hMargin = (Common.isTV()) ? edgeMarginPx : 0;
        optionsView.setPadding(hMargin, edgeMarginPx / 2, hMargin, 0);
        adapter.updateItems(getOptionsItems());

        CODESViewUtils.setMargins(view.findViewById(R.id.buttonsLayout), edgeMarginPx);
    }

    /**
     * Maps each association to an item titled by getOptionTitle. If at least one exists, a play
     * item holding the local "commitplay" link is inserted first. For example, two associations
     * yield three items with play on top. With none, the list is empty and the options view is
     * hidden.
     */
    private List<OptionsItem> getOptionsItems() {
        List<OptionsItem> itemList = StreamSupport.stream(episode.getAssociations())
                .map(item -> new OptionsItem<>(getOptionTitle(item), item))
                .collect(Collectors.toList());
        if (!itemList.isEmpty()) {
            itemList.add(0, new OptionsItem<>(getOptionTitle(R.string.play),
                    RoutingManager.generateLocalLink("commitplay")));
            optionsView.setVisibility(View.VISIBLE);
        } else {
            optionsView.setVisibility(View.GONE);
        }
        if (Common.isTV()) {
            updateFocus(!itemList.isEmpty());
        }
        return itemList;
    }

    /**
     * With options present, the play button is made unfocusable so D-pad focus goes to the list.
     * With none, it stays focusable, every focus direction points back to itself, and it takes
     * focus.
     */
    private void updateFocus(boolean hasOptions) {
        playButton.setFocusable(!hasOptions);
        if (!hasOptions) {
            playButton.setNextFocusUpId(playButton.getId());
            playButton.setNextFocusDownId(playButton.getId());
            playButton.setNextFocusRightId(playButton.getId());
            playButton.setNextFocusLeftId(playButton.getId());
            playButton.requestFocus();
        }
    }

    /**
     * The parameter is a string resource id, not a position; its text is placed into the
     * option_title format.
     */
    private String getOptionTitle(int position) {
        return getString(R.string.option_title, getString(position));
    }

    /**
     * Uses the association title when it is non-null. Otherwise it falls back to the resource
     * title for the association type.
     */
    private String getOptionTitle(CODESContentObject item) {
        return Optional.ofNullable(item.getAssociationTitle())
                .map(title -> getString(R.string.option_title, title))
                .orElseGet(() -> getOptionTitle(AssociationType.getTitle(item.getAssociationType())));
    }

    abstract RecyclerView.LayoutManager getOptionsLayoutManager();

    /**
     * Re-reads the favorite flag and the watch progress each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (favoritesButton != null && episode != null) {
            favoritesButton.setChecked(episode.isFavorite());
        }
        if (episode != null) {
            // Called before updateProgressBar, which reads the episode's watched data.
            PlaybackProgressTracker.applyWatchedStateForObject(episode);
            updateProgressBar(episode);
        }
    }

    /**
     * Acts only while attached to an activity. An IllegalStateException from popping is logged and
     * ignored.
     */
    private void closeFragment() {
        if (getActivity() != null && isAdded()) {
            try {
                popBackStackSafely();
            } catch (IllegalStateException e) {
                Timber.d("Can't Close Fragment");
            }
        }
    }

    /**
     * Max is the duration in seconds, or 100 when the duration is 0. Progress is the max when
     * completed, otherwise the last watched second. For example, 300 of 1200 shows a quarter, and
     * a completed video shows full.
     */
    private void updateProgressBar(Video video) {
        boolean isCompleted = video.getWatched().map(Watched::isCompleted).orElse(false);
        int duration = (int) video.getDuration();
        int lastPosition = (int) video.getLastWatchedSec();
        progressEpisodeBar.setMax(duration == 0 ? 100 : duration);
        progressEpisodeBar.setProgress(isCompleted ? progressEpisodeBar.getMax() : lastPosition);
    }

    private void setUpFavBtn(CheckBox checkBox) {
        if (checkBox == null) return;
        // Despite the variable name, this reads the favorites-enabled constant; when it is off,
        // the button is hidden.
        boolean isUserAuthorised =  (Boolean) constants.map(Constants::isFavoritesEnabled).orElse(false);
        if (!isUserAuthorised) {
            checkBox.setVisibility(View.GONE);
            return;
        }
        checkBox.setChecked(episode.isFavorite());
        // When logged out, checking is logged, reverted and followed by a login alert. The revert
        // fires this listener again with false, and that call returns at the first check.
        checkBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            //if User isn't logged in
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                if (!isChecked) {
                    return;
                }
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                buttonView.setChecked(false);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
                return;
            }
            // Without a local content manager nothing is stored, and the box keeps its new state.
            if (App.graph().localContentManager() == null) {
               return;
            }
            //if User is logged in
            if (buttonView.isChecked()) {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                App.graph().localContentManager().addFavorite(episode);
                // The explanatory popup appears only on the first add; afterwards it is disabled
                // in preferences.
                if (SharedPreffUtils.isEnableFavoritesPopup()) {
                    DialogUtils.showAlert(getActivity(),
                            R.string.favorite_adding_title,
                            R.string.favorite_adding_description);
                    SharedPreffUtils.disableFavoritesPopup();
                }
            } else {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                App.graph().localContentManager().deleteFavorite(episode.getPrimaryId());
            }
        });
        CODESViewUtils.applyPressedEffect(checkBox);
    }

    private void setUpAddToPlayListBtn(ImageView addToPlayListBtn) {
        if (addToPlayListBtn == null) return;
        boolean isPlayListsEnabled = (Boolean) constants.map(Constants::isPlayListsEnabled).orElse(false);
        if (!isPlayListsEnabled) {
            addToPlayListBtn.setVisibility(View.GONE);
            return;
        }
        // The icon reflects the playlist state only at setup time.
        addToPlayListBtn.setImageResource(episode.isAddedToPlaylist() ?
                R.drawable.button_unlist : R.drawable.button_list);
        addToPlayListBtn.setOnClickListener(v -> {
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                showLoginAlert(R.string.need_login_playlists, R.string.event_locked_alert);
            } else if (episode.isAddedToPlaylist() && episode.getParentId() != null) {
                removeFromPlayList();
            } else if (getActivity() instanceof CODESMainActivity) {
                ((CODESMainActivity) getActivity()).openAddToPlayListScreen(episode);
            }
        });
        CODESViewUtils.applyPressedEffect(addToPlayListBtn);
    }

    private void removeFromPlayList() {
        Timber.d("Remove %s from playList", episode.getName());
        // The episode's parent id and type identify the playlist. The result arrives in
        // onEpisodeRemovedFromPlaylist.
        App.graph().apiClient().removeContentFromPlaylist(episode.getParentId(), episode.getParentType(),
                episode.getPrimaryId(), this::onEpisodeRemovedFromPlaylist);
    }

    /**
     * getData may throw DataRequestException; in that case the error is logged and the screen
     * stays open. On success, the local playlist is deleted or replaced as the response says, and
     * the screen closes.
     */
    private void onEpisodeRemovedFromPlaylist(ResponseContainer<PlaylistOperationResponse> response) {
        try {
            PlaylistOperationResponse operationResponse = response.getData();
            if (operationResponse.shouldDeletePlaylist()) {
                App.graph().localContentManager().deletePlaylist(episode.getParentId());
            } else {
                App.graph().localContentManager().updatePlaylist(operationResponse.getPlaylist());
            }
            popBackStackSafely();
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    private void showLoginAlert(int messageResId, int analyticsEventResId) {
        // The dialog's action logs the choice and navigates to "loginregister".
        DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialog, which) -> {
            AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
            redirectToNav("loginregister");
        });
    }

    private void initShowImage(View view) {
        showImageView = view.findViewById(R.id.imViewShow);
        showImageView.setOnClickListener(v -> openEpisode());
        CODESViewUtils.applyPressedEffect(showImageView);
    }

    private void setUpPlayButton(View view) {
        playButton = view.findViewById(R.id.play);
        playButton.setImageResource(R.drawable.button_play);
        // The default play icon is set first, and ContentManager may then change it for this
        // episode.
        ContentManager.updatePlayIcon(episode, playButton, true, true);
        playButton.setOnClickListener(v -> openEpisode());
        playButton.setOnLongClickListener(v -> longClick());
        CODESViewUtils.applyPressedEffect(playButton);
    }

    /**
     * Records the episode as recently watched before routing to it.
     */
    protected void openEpisode() {
        App.graph().localContentManager().addToRecentlyWatched(episode);
        RoutingManager.route(episode);
    }

    @Override
    public void updateHeaderData(CODESContentObject item) {
        String inspectorThumbnailUrl = item.getThumbnailUrl();
        // Prefers the widescreen thumbnail and falls back to the standard one when it is null or
        // empty.
        String inspectorWideThumbnailUrl = (!TextUtils.isEmpty(item.getWidescreenThumbnailUrl())) ?
                item.getWidescreenThumbnailUrl() : inspectorThumbnailUrl;
        imageManager.displayImageWithPlaceholder(inspectorWideThumbnailUrl, showImageView,
                R.drawable.featured_placeholder);

        // A new visitor is created on each call, so its segment fields start empty every time.
        item.accept(new CodesObjectVisitor() {
            int totalResults = 0;
            String suffix = "";
            String originCountry = "";
            String year = "";
            String rating = "";
            String language = "";

            @Override
            public void visit(Video video) {
                // Videos get their meta line from StringUtils and skip the segment logic.
                tvTotalResult.setText(StringUtils.getVideoMetaInfo(video, isShowLanguage));
                setDescription(video.getDescription());
            }

            // Each segment is prefixed with " / " and truncated to 30 characters. The MPAA rating
            // wins over the TV rating, and language is added only when the flag is set.
            @Override
            public void visit(Show show) {
                var o_country = show.getOriginCountry();
                if (o_country != null && !o_country.isEmpty()) {
                    originCountry= " / "
                            + Common.truncateString(StringUtils.toCommaSeparatedString(o_country), 30);
                }
                if (show.getYear() != null && show.getYear().length() > 0) {
                    year = " / " + Common.truncateString(show.getYear(), 30);
                }
                if (show.getMpaaRating() != null && show.getMpaaRating().length() > 0) {
                    rating = " / " + Common.truncateString(show.getMpaaRating(), 30);
                } else if (show.getTvRating() != null && show.getTvRating().length() > 0) {
                    rating = " / " + Common.truncateString(show.getTvRating(), 30);
                }

                if (isShowLanguage) {
                    Meta meta = show.getMeta();
                    if (meta != null && meta.getLanguage() != null && meta.getLanguage().length() > 0) {
                        language = " / " + meta.getLanguage();
                    }
                }

                // Runs after the segments are built, because updateTextCountDetails formats them.
                updateTextCountDetails(show.getChildren(), R.string.episode, R.string.episodes);
                setDescription(show.getDescription());
            }

            @Override
            public void visit(Collection collection) {
                // Collections and playlists set no segments, so their line is just the count word.
                updateTextCountDetails(collection.getChildren(), R.string.item, R.string.items);
                setDescription(collection.getDescription());
            }

            @Override
            public void visit(CODESPlaylist playlist) {
                updateTextCountDetails(playlist.getChildren(), R.string.item, R.string.items);
                // The description of a playlist is its total duration formatted as time.
                setDescription(Utils.stringForTime((int) playlist.getTotalDuration()));
            }

            // The count only picks the word: exactly 1 selects the singular, while 0 or 2 select
            // the plural. The number itself is not printed; the text is the word followed by any
            // segments.
            private void updateTextCountDetails(int count, int singular, int plural) {
                totalResults = count;
                suffix = (totalResults == 1) ? getString(singular) : getString(plural);
                String showResult = String.format(Locale.getDefault(), "%s%s%s%s%s",
                        suffix, originCountry, year, rating, language);
                tvTotalResult.setText(showResult);
            }

            // The description is cut to 255 characters. In landscape, the subtitle from this
            // screen's episode is appended after a blank line, or shown alone when the description
            // is empty. In portrait, only the description is shown.
            private void setDescription(String description) {
                String toonDescription = Common.truncateString(description, 255);
                if (Common.isLandscapeOrientation()) {
                    String subtitle = StringUtils.getSubtitle(getContext(), episode.getMeta());
                    if (toonDescription.length() > 0) {
                        tvDescription.setText(toonDescription + "\n\n" + subtitle);
                    } else if (getContext() != null && episode != null) {
                        tvDescription.setText(subtitle);
                    }
                } else {
                    tvDescription.setText(toonDescription);
                }
            }
        });
    }

    @Override
    public void onClickOption(OptionsItem optionsItem) {
        Timber.d("onClickOption");
        // The "commitplay" link plays this episode through openEpisode. Other URIs and content
        // objects are routed, and any other action type is ignored.
        if (optionsItem.getAction() instanceof Uri) {
            Uri commitPlay = (Uri) optionsItem.getAction();
            if (RoutingManager.generateLocalLink("commitplay").equals(commitPlay)) {
                openEpisode();
            } else {
                RoutingManager.route(commitPlay);
            }
        } else if (optionsItem.getAction() instanceof CODESContentObject) {
            RoutingManager.route((CODESContentObject) optionsItem.getAction());
        }
    }

    /**
     * Returns true to consume the long press, so no click follows it.
     */
    private boolean longClick() {
        onLongClickOption(null);
        return true;
    }

    @Override
    public void onLongClickOption(OptionsItem optionsItem) {
        Timber.d("onLongClickOption");
        if (Common.isTV()) {
            favoritesButton.performClick();
        }
    }
}
