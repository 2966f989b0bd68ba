/*
 * Builds the TV row of assets whose footer and focus follow the selected item. After each parent
 * load callback (show assets, playlist or content) it posts a RowsDataUpdatedEvent so the
 * enclosing rows layout refreshes its selection. It then syncs the selected view with the root
 * view's focus. updateParentFooter turns the selected item into a title and description and sends
 * them over EventBus as an UpdateAssetsFooterEvent. A long press and play/pause both either toggle
 * a selected video's favorite state or redirect to the profile navigation. Two config flags read
 * in onCreate gate the season/episode prefix and favorites.
 */
package com.prinorix.ui.assets.lists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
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

public class TVAssetsWithSuggestedListFragment extends AssetsWithSuggestedListFragment {

    /**
     * When true, Video titles in the footer get an "S<season>E<episode> - " prefix, but only if
     * both numbers are non-null.
     */
    protected boolean showSeasonEpisodeNum;
    /**
     * Gates addRemoveFavorites; when false, a long press on a video changes nothing but is still
     * reported as handled.
     */
    protected boolean favoritesEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // theme and constants are Optionals; an absent configuration falls back to false, which
        // turns the feature off.
        showSeasonEpisodeNum = theme.map(Theme::isShowSeasonEpisodeNum).orElse(false);
        favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list itself takes no focus; focus lands on the fragment's root view, whose listener
        // forwards each change to updateSelectedView.
        recyclerView.setFocusable(false);
        view.setOnFocusChangeListener((listItemView, hasFocus) -> updateSelectedView(hasFocus));
    }

    @Override
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssetsContent> responseContainer) {
        super.onShowAssetsLoaded(responseContainer);
        // Posted after every load so a subscribed rows layout recomputes its selected position now
        // that the row's items changed.
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if(getView() != null) {
            // Skipped when the response arrives after the view was destroyed.
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    protected void setUpRecyclerView(@NonNull RecyclerView recyclerView) {
        super.setUpRecyclerView(recyclerView);
        // Only the left padding is replaced, with the overscan inset; top, right and bottom are
        // kept as they were.
        recyclerView.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.overscan_inset),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom()
        );
        // With clipping off, items scroll through the padded strip instead of being cut at its
        // edge.
        recyclerView.setClipToPadding(false);
    }

    @Override
    protected void onPlaylistLoaded(ResponseContainer<ExtendedPlaylistContent> responseContainer) {
        super.onPlaylistLoaded(responseContainer);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if(getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    protected void onContentLoaded(ContentResponseContainer<CODESObject> responseContainer) {
        super.onContentLoaded(responseContainer);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if(getView() != null) {
            updateSelectedView(getView().isFocused());
            // Of the three load callbacks, only content loads push a footer update.
            updateParentFooter();
        }
    }

    @Override
    public void updateParentFooter() {
        Timber.tag("Key").d("updateParentFooter %s", adapter != null);
        if(adapter == null) {
            return;
        }
        // With no selected item, no event is posted and the footer keeps its previous texts.
        Optional.ofNullable(((BaseItemsAdapter) adapter).getSelectedItem())
                .ifPresent(obj -> {
                    // Example: a Video named "Pilot" with season 2 and episode 5 and the flag on
                    // gives "S2E5 - Pilot"; if either number is null, or the item is not a Video,
                    // the title is just the name.
                    var titleText = obj instanceof Video
                            && showSeasonEpisodeNum
                            && (((Video) obj).getSeasonNum() != null && ((Video) obj).getEpisodeNum() != null)
                            ? "S" + ((Video) obj).getSeasonNum() + "E" + ((Video) obj).getEpisodeNum() + " - " + obj.getName()
                            : obj.getName();
                    // The 4K wrapper is applied after the season/episode prefix, so uhd_prefix
                    // formats the full title; other types keep the plain title.
                    if (obj instanceof Video) {
                        if (((Video) obj).isSupport4K()) {
                            titleText = getString(R.string.uhd_prefix, titleText);
                        }
                    } else if (obj instanceof Show) {
                        if (((Show) obj).isSupport4K()) {
                            titleText = getString(R.string.uhd_prefix, titleText);
                        }
                    }
                    // The event carries the title and description to subscribers such as
                    // BaseShowAssetsFragment.onFooterUpdate.
                    EventBus.getDefault().post(new UpdateAssetsFooterEvent(titleText, obj.getDescription()));
                });
    }

    @Override
    public boolean onElementActionLongPress(@NonNull View view) {
        var item = ((BaseItemsAdapter) adapter).getSelectedItem();
        // The selected item picks the action: a video toggles its favorite state, and anything
        // else redirects to the "profile" navigation.
        if(ObjectType.VIDEO.isTypeFor(item)) {
            addRemoveFavorites((Video) item);
        } else {
            redirectToNav("profile");
        }
        // Always reports the key as handled, including when favorites are disabled.
        return true;
    }

    @Override
    public boolean onActionPlayPause(@NonNull View view) {
        // The parent's play/pause handling runs first; the result returned is the long-press
        // action's.
        super.onActionPlayPause(view);
        return onElementActionLongPress(view);
    }

    private void addRemoveFavorites(Video video) {
        if(favoritesEnabled) {
            // An empty token means no signed-in user, so the add-favorite event is logged and a
            // login alert is shown instead of a change.
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
            } else {
                Timber.d("position: %s", ((BaseItemsAdapter)adapter).getSelectedItemPosition());
                if (video.isFavorite()) {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                    // Removal goes by primary id, while adding passes the whole video.
                    App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
                } else {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                    App.graph().localContentManager().addFavorite(video);
                }
                // Only the selected row is rebound so its favorite state is redrawn.
                adapter.notifyItemChanged(((BaseItemsAdapter)adapter).getSelectedItemPosition());
            }
        }
    }
}
