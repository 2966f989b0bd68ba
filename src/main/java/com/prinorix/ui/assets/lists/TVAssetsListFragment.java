/*
 * TV variant of the assets list that adds remote-control behaviour on top of the shared list.
 * Theme and constants decide whether footer titles carry season and episode numbers and whether
 * favorites can be toggled. Each of the three load callbacks lets the parent fill the list first,
 * then posts RowsDataUpdatedEvent and updates the selected view according to whether the root view
 * has focus. The footer and button actions work on the adapter's selected item: the footer event
 * gets a title built from it, and a long press or play/pause toggles a video's favorite state or,
 * for other items, navigates to the profile screen.
 */
package com.prinorix.ui.assets.lists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateAssetsFooterEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.ExtendedPlaylistContent;
import com.prinorix.network.content.ShowAssetsContent;
import com.prinorix.ui.adapter.BaseItemsAdapter;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class TVAssetsListFragment extends AssetsListFragment {

    //======================================================================
    // Constructors
    //======================================================================

    public TVAssetsListFragment() {
    }

    //======================================================================
    // Fields
    //======================================================================
    protected boolean showSeasonEpisodeNum;
    protected boolean favoritesEnabled;

    //======================================================================
    // Base class Methods
    //======================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags default to false without a theme or constants, which hides season and episode
        // numbers and turns favorite toggling off.
        showSeasonEpisodeNum = theme
                .map(Theme::isShowSeasonEpisodeNum)
                .orElse(false);

        favoritesEnabled = constants
                .map(Constants::isFavoritesEnabled)
                .orElse(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list container itself does not take focus, leaving focus to its item views.
        recyclerView.setFocusable(false);
    }

    @Override
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssetsContent> response) {
        super.onShowAssetsLoaded(response);
        // Posted only after the parent has applied the response, so listeners see the updated
        // rows.
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    protected void setUpRecyclerView(@NonNull RecyclerView recyclerView) {
        super.setUpRecyclerView(recyclerView);

        // Only the left padding is replaced by the overscan inset; the other sides keep their
        // values, and with clipping off, items can scroll into the padded area instead of being
        // cut at it.
        recyclerView.setPadding(getResources().getDimensionPixelOffset(R.dimen.overscan_inset),
                recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom());
        recyclerView.setClipToPadding(false);
    }

    @Override
    protected void onPlaylistLoaded(ResponseContainer<ExtendedPlaylistContent> response) {
        super.onPlaylistLoaded(response);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    protected void onContentLoaded(ContentResponseContainer<CODESObject> response) {
        super.onContentLoaded(response);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    public void updateParentFooter() {
        Timber.tag("Key").d("updateParentFooter %s", adapter != null);
        if (adapter != null) {
            // Nothing is posted when no item is selected.
            Optional.ofNullable(((BaseItemsAdapter) adapter).getSelectedItem())
                    .ifPresent(item -> {
                        String itemTitle = item.getName();
                        // With the flag on and both numbers present, season 2, episode 5 "Pilot"
                        // becomes "S2E5 - Pilot"; a 4K video or show then has that title wrapped
                        // by the uhd_prefix string.
                        if (showSeasonEpisodeNum && item instanceof Video) {
                            Video video = (Video) item;
                            if (video.getSeasonNum() != null && video.getEpisodeNum() != null) {
                                itemTitle = String.format("S%sE%s - %s",
                                        video.getSeasonNum(),
                                        video.getEpisodeNum(),
                                        itemTitle);
                            }
                        }
                        if (item instanceof Video) {
                            Video audioVideo = (Video) item;
                            if (audioVideo.isSupport4K()) {
                                itemTitle = getString(R.string.uhd_prefix, itemTitle);
                            }
                        } else if ((item instanceof Show) && ((Show) item).isSupport4K()) {
                            itemTitle = getString(R.string.uhd_prefix, itemTitle);
                        }

                        // The description is passed through unchanged next to the built title.
                        EventBus.getDefault().post(new UpdateAssetsFooterEvent(itemTitle, item.getDescription()));
                    });
        }
    }

    @Override
    public boolean onElementActionLongPress(View view) {
        CODESContentObject item = ((BaseItemsAdapter) adapter).getSelectedItem();
        // Only video items toggle favorites; any other selection navigates to "profile", and the
        // press is always reported as handled.
        if (ObjectType.VIDEO.isTypeFor(item)) {
            addRemoveFavorites((Video) item);
        } else {
            redirectToNav("profile");
        }
        return true;
    }

    @Override
    public boolean onActionPlayPause(View view) {
        // Play/pause runs the parent's handling first, then performs the long-press action and
        // reports the press as handled.
        super.onActionPlayPause(view);
        return onElementActionLongPress(view);
    }

    private void addRemoveFavorites(Video item) {
        // Does nothing when favorites are disabled in the constants.
        if (!favoritesEnabled) {
            return;
        }
        // Without a stored token the user is asked to log in and the favorite state is not
        // changed.
        if (TextUtils.isEmpty(App.getInstance().getToken())) {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
            showLoginAlert(R.string.favorite_mark_description,
                    R.string.event_favorite);
            return;
        }
        int adapterPosition = ((BaseItemsAdapter) adapter).getSelectedItemPosition();
        Timber.d("position: %s", adapterPosition);
        // The item's current state decides the direction: a favorite is removed by its primary id,
        // otherwise the item is added.
        if (item.isFavorite()) {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
            App.graph().localContentManager().deleteFavorite(item.getPrimaryId());
        } else {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
            App.graph().localContentManager().addFavorite(item);
        }
        // Rebinds only the selected row so its favorite state is redrawn.
        adapter.notifyItemChanged(((BaseItemsAdapter) adapter).getSelectedItemPosition());
    }

}
