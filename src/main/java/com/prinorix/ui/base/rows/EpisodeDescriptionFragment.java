/*
 * Fills a details panel for a single video episode. It covers the title line and the favourite,
 * download and add-to-playlist buttons, each of which can be hidden by configuration or by the
 * kind of video. The episode, and an optional id of the playlist that holds it, are read from the
 * arguments in onCreate. The setup methods dereference episode, so onCreate must run before them.
 * Favourites change only local content. The playlist button opens the add screen, or, when a
 * parent playlist id was given and the episode is already listed, removes it through the API. The
 * reply then updates local playlists, posts an update event and pops this screen, also closing the
 * screen above it when the playlist itself was deleted.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.PlaylistOperationResponse;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.utils.DownloadButtonDelegate;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class EpisodeDescriptionFragment extends BaseDescriptionFragment {

    private static final String PARAM_PARENT_ID = "param_parent_id";

    private Video episode;
    /**
     * Stays null when the one-argument factory is used. In that case the remove-from-playlist path
     * is never taken.
     */
    private String parentId = null;
    private DownloadButtonDelegate downloadButtonDelegate = new DownloadButtonDelegate();

    public static EpisodeDescriptionFragment newInstance(Video episode) {
        EpisodeDescriptionFragment fragment = new EpisodeDescriptionFragment();
        Bundle args = new Bundle();
        args.putSerializable("param_object", episode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * parentId is later passed as the playlist id to the remove call, and to deletePlaylist when
     * the server reports the playlist should go.
     */
    public static EpisodeDescriptionFragment newInstance(Video episode, String parentId) {
        EpisodeDescriptionFragment fragment = new EpisodeDescriptionFragment();
        Bundle args = new Bundle();
        args.putSerializable("param_object", episode);
        args.putString(PARAM_PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, episode stays null, and the button and title setup would fail on it.
        if (getArguments() != null) {
            episode = (Video) getArguments().getSerializable("param_object");
            parentId = getArguments().getString(PARAM_PARENT_ID);
        }
    }

    @Override
    void setUpButtons(View parent) {
        CheckBox favButton = parent.findViewById(R.id.checkFaveBtn);
        setUpFavBtn(favButton);

        boolean downloadsEnabled = constants.map(Constants::isDownloadsEnabled).orElse(false);
        boolean isMinimalDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
        CheckBox downloadButton = parent.findViewById(R.id.toonDownloadBtn);
        // Download is hidden when the feature is off or minimal details are on. It is also hidden
        // for live and linear videos, which are streamed rather than stored.
        if (!downloadsEnabled || isMinimalDetails || episode.isLive() || episode.checkVideoType("linear")) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButtonDelegate.setUpDownloadsBtn(parent.getContext(), episode, downloadButton);
            CODESViewUtils.applyPressedEffect(downloadButton);
        }

        ImageView imageView = parent.findViewById(R.id.addToPlayListBtn);
        setUpAddToPlayListBtn(imageView);
        CODESViewUtils.applyPressedEffect(imageView);
    }

    @Override
    void setUpTitle(TextView titleTxt) {
        if (titleTxt == null) {
            return;
        }

        Utils.applyFont(titleTxt, fontManager.getPrimaryFont(), textColor);
        // Linear is checked before live, so a linear video that is also marked live shows only its
        // name. Other videos get their name, a dash and the duration truncated to an int and
        // formatted.
        if(episode.checkVideoType("linear")) {
            titleTxt.setText(episode.getName());
        } else if (episode.isLive()) {
            titleTxt.setText(episode.getName() + " - LIVE");
        } else {
            titleTxt.setText(episode.getName() + " - " + TimeUtils.formatElapsedTime((int) episode.getDuration()));
        }
    }

    private void setUpFavBtn(CheckBox favButton) {
        if (favButton == null) {
            return;
        }

        boolean isFavoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
        if (!isFavoritesEnabled) {
            favButton.setVisibility(View.GONE);
            return;
        }

        // The initial state is set before the listener is attached, so restoring it does not log
        // an event or touch local content.
        favButton.setChecked(episode.isFavorite());
        favButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String token = App.getInstance().getToken();
            // Without a token the check is undone and a login prompt is shown, so the box never
            // stays ticked for a guest; the unchecked pass that this fires returns at once.
            if (TextUtils.isEmpty(token)) {
                if (!isChecked) {
                    return;
                }
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                // Unchecking here fires the listener again with isChecked false. That pass returns
                // at the guard above, so it only reverts the box.
                buttonView.setChecked(false);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
            } else if (buttonView.isChecked()) {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                App.graph().localContentManager().addFavorite(episode);
                // The explanatory popup is shown once. After that the preference turns it off for
                // good.
                if (SharedPreffUtils.isEnableFavoritesPopup()) {
                    DialogUtils.showAlert(getActivity(), R.string.favorite_adding_title, R.string.favorite_adding_description);
                    SharedPreffUtils.disableFavoritesPopup();
                }
            } else {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                // Removal is by primary id, while adding passes the whole episode.
                App.graph().localContentManager().deleteFavorite(episode.getPrimaryId());
            }
        });

        CODESViewUtils.applyPressedEffect(favButton);
    }

    private void setUpAddToPlayListBtn(ImageView addPlayListBtn) {
        if (addPlayListBtn == null) {
            return;
        }

        boolean isPlayListsEnabled = constants.map(Constants::isPlayListsEnabled).orElse(false);
        boolean isMinimalDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
        if (!isPlayListsEnabled || isMinimalDetails || episode.isLive() || episode.checkVideoType("linear")) {
            addPlayListBtn.setVisibility(View.GONE);
            return;
        }

        // The icon reflects the playlist state at setup time. Nothing in this class swaps it after
        // a click.
        final int icon = episode.isAddedToPlaylist() ? R.drawable.button_unlist : R.drawable.button_list;
        addPlayListBtn.setImageResource(icon);
        addPlayListBtn.setOnClickListener(view -> {
            String token = App.getInstance().getToken();
            if (TextUtils.isEmpty(token)) {
                showLoginAlert(R.string.need_login_playlists, R.string.event_locked_alert);
            } else if (episode.isAddedToPlaylist() && parentId != null) {
                removeFromPlayList();
            } else if (getActivity() instanceof CODESMainActivity) {
                ((CODESMainActivity) getActivity()).openAddToPlayListScreen(episode);
            }
        });
    }

    private void showLoginAlert(int messageResId, int analyticsEventResId) {
        DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialog, which) -> {
            AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
            // Runs only when the dialog's login button is pressed. The event logged is the one the
            // caller passed in.
            redirectToNav("loginregister");
        });
    }

    private void removeFromPlayList() {
        Timber.d("Remove %s from playList", episode.getName());
        // The call is asynchronous, and onEpisodeRemovedFromPlaylist receives the reply container.
        App.graph()
                .apiClient()
                .removeContentFromPlaylist(
                        parentId,
                        episode.getParentType(),
                        episode.getPrimaryId(),
                        this::onEpisodeRemovedFromPlaylist);
    }

    private void onEpisodeRemovedFromPlaylist(ResponseContainer<PlaylistOperationResponse> container) {
        try {
            PlaylistOperationResponse data = container.getData();
            // The server decides whether the playlist becomes empty and is removed, or is kept in
            // its updated form.
            if (data.shouldDeletePlaylist()) {
                App.graph().localContentManager().deletePlaylist(parentId);
            } else {
                App.graph().localContentManager().updatePlaylist(data.getPlaylist());
            }
            Timber.d("POST PlaylistUpdatedEvent");
            // Other screens listening on the default EventBus learn that an element was deleted.
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_ELEMENT_DELETED));
            // Closes this details screen first. Only when the whole playlist is gone is the
            // grandparent's screen popped as well.
            popBackStackSafely();
            if (data.shouldDeletePlaylist()) {
                closeParentFragment();
            }
        } catch (DataRequestException e) {
            // A DataRequestException is only logged, and the screen stays open.
            Timber.e(e);
        }
    }

    /**
     * Pops the back stack that holds the parent fragment's parent.
     */
    private void closeParentFragment() {
        //if playList was deleted - close parent screen
        Optional.ofNullable(getParentFragment())
                .map(Fragment::getParentFragment)
                .filter(Fragment::isAdded)
                .map(Fragment::getParentFragmentManager)
                .ifPresent(FragmentManager::popBackStack);
    }

}
