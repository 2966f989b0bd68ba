/*
 * Binds a video details item. The constructor caches feature flags from constants and theme, using
 * false or 0 when they are absent. It then finds and styles the playlist, download, favorites,
 * progress and play views and hides the disabled controls. For each item, update casts it to
 * Video, applies the watched state and refreshes each enabled control, the progress bar and the
 * play icon. showDetails then sets the TV favorites button and the progress bar visibility.
 * Favorites changes go to the local content manager, and the playlist button either opens the
 * add-to-playlist screen or hands the click to onClickObject.
 */
package com.prinorix.ui.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.Watched;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.utils.DownloadButtonDelegate;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.video.PlaybackProgressTracker;

public class VideoDetailsViewHolder extends DetailsBaseItemViewHolder {

    private final DownloadButtonDelegate downloadButtonDelegate = new DownloadButtonDelegate();
    private final boolean playListEnabled;
    private final boolean downloadsEnabled;
    private final boolean favoritesEnabled;
    private final boolean contentDetailsDisableProgressBar;
    private final int appSecondaryColor;
    private final boolean generalShowMinimalDetails;
    private final boolean videoDetailViewEnabled;

    private CheckBox chDownload;
    private ImageView btnAddToPlayList;
    private CheckBox chFavorites;
    private ProgressBar progressBar;
    private ImageView play;

    public VideoDetailsViewHolder(Arguments args) {
        super(args.setType(HolderType.VIDEO));

        playListEnabled = constants.map(Constants::isPlayListsEnabled).orElse(false);
        downloadsEnabled = constants.map(Constants::isDownloadsEnabled).orElse(false);
        favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
        contentDetailsDisableProgressBar = theme.map(Theme::isContentDetailsDisableProgressBar).orElse(false);
        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);
        generalShowMinimalDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
        videoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);

        setUpTitle();
        setUpDescription();

        btnAddToPlayList = itemView.findViewById(R.id.addToPlayListBtn);
        CODESViewUtils.applyPressedEffect(btnAddToPlayList);
        CODESViewUtils.setVisibility(btnAddToPlayList, playListEnabled ? View.VISIBLE : View.GONE);

        chDownload = itemView.findViewById(R.id.downloadBtn);
        CODESViewUtils.applyPressedEffect(chDownload);
        CODESViewUtils.setVisibility(chDownload, downloadsEnabled && !generalShowMinimalDetails ? View.VISIBLE : View.GONE);

        // TV layouts use a separate favorites checkbox id.
        if (Common.isTV()) {
            chFavorites = itemView.findViewById(R.id.checkFaveBtnTV);
        } else {
            chFavorites = itemView.findViewById(R.id.checkFaveBtn);
        }
        CODESViewUtils.applyPressedEffect(chFavorites);
        CODESViewUtils.setVisibility(chFavorites, favoritesEnabled && !generalShowMinimalDetails ? View.VISIBLE : View.GONE);

        progressBar = itemView.findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(appColor, appSecondaryColor));
        // The bar is a quarter of edgeMarginPx tall with half of it as top margin; for example, 16
        // px gives a 4 px bar with an 8 px gap. These are LinearLayout params, which match a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, edgeMarginPx / 4);
        params.setMargins(0, edgeMarginPx / 2, 0, 0);
        progressBar.setLayoutParams(params);

        play = itemView.findViewById(R.id.play);
        play.setImageResource(R.drawable.button_play);

        // showDetails later sets the bar's visibility again from other flags.
        if (contentDetailsDisableProgressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(int position, CODESContentObject objectItem, Row currRow) {
        super.update(position, objectItem, currRow);

        RoundRectLayout imageLayout = itemView.findViewById(R.id.item_layout);
        applyThemeForImageLayout(imageLayout);

        // The cast requires a Video; any other item type throws ClassCastException.
        Video video = (Video) objectItem;
        // This runs before updateProgressBar reads the watched values.
        PlaybackProgressTracker.applyWatchedStateForObject(video);

        if (playListEnabled) {
            updateAddToPlayList(video);
        }

        if (downloadsEnabled) {
            downloadButtonDelegate.setUpDownloadsBtn(itemView.getContext(), video, chDownload);
        }

        if (favoritesEnabled) {
            updateFavorites(video);
        }

        updateProgressBar(video);

        ContentManager.updatePlayIcon(video, play, arguments.isForceWideScreen(), false);
    }

    private void updateProgressBar(Video video) {
        // A zero duration falls back to a maximum of 100, and completion sets progress to the
        // maximum; for example, 150 of 600 seconds draws 25%.
        boolean completed = video.getWatched().map(Watched::isCompleted).orElse(false);
        int duration = (int) video.getDuration();
        int last = (int) video.getLastWatchedSec();

        progressBar.setMax(duration == 0 ? 100 : duration);
        progressBar.setProgress(completed ? progressBar.getMax() : last);
    }

    private void updateAddToPlayList(Video video) {
        // The icon shows the unlist image while the video is in a playlist.
        btnAddToPlayList.setImageResource(
                video.isAddedToPlaylist() ?
                        R.drawable.button_unlist :
                        R.drawable.button_list);

        btnAddToPlayList.setOnClickListener(view -> {
            // A user counts as logged in when the app token is non-empty.
            boolean isAuthorized = !TextUtils.isEmpty(App.getInstance().getToken());

            if (!isAuthorized) {
                showLoginAlert(R.string.need_login_playlists, R.string.event_locked_alert);
                return;
            }

            // For a video not yet in a playlist, the add screen opens only if the context is the
            // main activity; otherwise the click does nothing.
            if (!video.isAddedToPlaylist()) {
                if (view.getContext() instanceof CODESMainActivity) {
                    CODESMainActivity mainActivity = (CODESMainActivity) view.getContext();
                    mainActivity.openAddToPlayListScreen(video);
                }
                return;
            }

            // A video already in a playlist hands the click to onClickObject.
            onClickObject(view, video);
        });
    }

    private void updateFavorites(Video video) {
        // Clearing the old listener before checking stops this binding from firing the previous
        // binding's listener with the new state.
        chFavorites.setOnCheckedChangeListener(null);
        chFavorites.setChecked(video.isFavorite());
        chFavorites.setOnCheckedChangeListener((compoundButton, b) -> {
            boolean isAuthorized = !TextUtils.isEmpty(App.getInstance().getToken());

            if (!isAuthorized) {
                // Unchecking here fires this listener again; that pass returns at once.
                if (!b) {
                    return;
                }
                // A guest who checks the box gets the add event logged, the box unchecked again
                // and a login alert.
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                compoundButton.setChecked(false);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
                return;
            }

            boolean isChecked = compoundButton.isChecked();

            if (isChecked) {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                App.graph().localContentManager().addFavorite(video);

                // The first successful add shows a one-time popup, then turns it off in
                // preferences.
                if (SharedPreffUtils.isEnableFavoritesPopup()) {
                    DialogUtils.showAlert(itemView.getContext(), R.string.favorite_adding_title, R.string.favorite_adding_description);
                    SharedPreffUtils.disableFavoritesPopup();
                }

            } else {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                // Removal goes by the video's primary id.
                App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
            }
        });
    }

    @Override
    public void showDetails(boolean show) {
        super.showDetails(show);

        /* Hides detail elements if they must not be shown */
        if (generalShowMinimalDetails && videoDetailViewEnabled && !arguments.isAssets()) {
            // Minimal details, together with the video detail view, force the hidden state on
            // non-asset rows.
            show = false;
        }

        // Only on TV does show affect favorites; elsewhere their visibility stays as the
        // constructor set it.
        if (Common.isTV()) {
            // On TV, favorites show only when show is true and the content-details progress bar is
            // not disabled.
            if (!contentDetailsDisableProgressBar && show) {
                if (favoritesEnabled) {
                    chFavorites.setVisibility(View.VISIBLE);
                }
            } else {
                if (favoritesEnabled) {
                    chFavorites.setVisibility(View.GONE);
                }
            }
        }

        // The bar's visibility depends only on the assets flag and the video detail view flag, not
        // on show or contentDetailsDisableProgressBar.
        progressBar.setVisibility(!arguments.isAssets() && videoDetailViewEnabled ? View.GONE : View.VISIBLE);
    }
}
