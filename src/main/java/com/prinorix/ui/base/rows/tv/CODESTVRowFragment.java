/*
 * Adapts a content row for TV and remote-control use. It insets the header and item list by the
 * overscan margin, and on TV shows progress only on the first row. After data arrives it posts
 * events that refresh the footer. Long press and play/pause map to one action that depends on
 * context: follow the current linear video or an inline link, toggle a video favorite, or navigate
 * to the now-playing or profile screen. Favorite toggling requires the favorites feature to be
 * enabled and a login token to be present.
 */
package com.prinorix.ui.base.rows.tv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.InlineText;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.radio.RadioHolder;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.utils.CODESViewUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CODESTVRowFragment extends CODESRowFragment {

	protected boolean favoritesEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once at creation; it defaults to false when no constants are available, which turns
		// favorite toggling off.
		this.favoritesEnabled = this.constants.map(Constants::isFavoritesEnabled).orElse(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CODESViewUtils.setMarginStart(rowHeaderView, getResources().getDimensionPixelOffset(R.dimen.overscan_inset));
		// The list itself takes no focus, so focus is handled per item and through the key
		// callbacks below.
		recyclerView.setFocusable(false);
	}

	@Override
	protected int getLeftTitleMargin() {
		/* Rows with an image get the edge margin before the title. */
		return (row.getImage().isPresent()) ? edgeMarginPx : 0;
	}

	@Override
	protected void setUpRecyclerView(RecyclerView recyclerView) {
		super.setUpRecyclerView(recyclerView);

		// Only the start padding is replaced with the overscan inset; the other three sides keep
		// their current values.
		recyclerView.setPadding(
				getResources().getDimensionPixelOffset(R.dimen.overscan_inset),
				recyclerView.getPaddingTop(),
				recyclerView.getPaddingRight(),
				recyclerView.getPaddingBottom()
		);
		// With clipping off, items scroll through the inset area instead of being cut off at it.
		recyclerView.setClipToPadding(false);
	}

	@Override
	protected void showProgress() {
		// Outside TV every row shows its progress bar; on TV only the row at index 0 does.
		if (rowIndex != 0 && Common.isTV()) {
			/* On TV only the first row shows progress. */
			CODESViewUtils.setVisibility(progressBar, View.GONE);
		} else {
			CODESViewUtils.setVisibility(progressBar, View.VISIBLE);
		}
	}

	@Override
	protected void onDataReceived(ContentResponseContainer<CODESObject> container) {
		super.onDataReceived(container);
		// Other listeners hear of new data before the selection refresh runs; the refresh is
		// skipped when the view no longer exists.
		EventBus.getDefault().post(new RowsDataUpdatedEvent());
		/* As data has changed, refresh the selected view. */
		if (getView() != null)
			updateSelectedView(getView().isFocused());
	}

	/**
	 * Posts a footer update for the currently selected item.
	 */
	@Override
	public void updateParentFooter() {
		Timber.d("Update Parent Footer");
		// Nothing is posted unless the adapter is a `BaseItemsAdapter` with a selected item. The
		// footer also learns whether this row holds favorites.
		Optional.ofNullable(adapter)
				.filter(a -> a instanceof BaseItemsAdapter)
				.map(a -> (BaseItemsAdapter) a)
				.map(BaseItemsAdapter::getSelectedItem)
				.ifPresent(item -> EventBus.getDefault().post(new UpdateFooterEvent(item, row.containsFavorites())));
	}

	
	/**
	 * Handle controller long press on the selected item.
	 */
	@Override
	public boolean onElementActionLongPress(View v) {
		// The result is always true, so the press is consumed on every path, including when no
		// item is selected.
		CODESContentObject item = ((BaseItemsAdapter) adapter).getSelectedItem();
		if (item == null) return true;

		Optional<CODESContentObject> nowPlaying = PlayingContentLiveData.instance().getItem();

		// Matched without regard to case, so "Favorites" also counts; a missing row or type counts
		// as not a favorites row.
		boolean isFavoritesRow = row != null && row.getType() != null && row.getType().equalsIgnoreCase("favorites");

		// Outside a favorites row, linear video playback takes priority over the item's own type.
		if (ConfigurationManager.isLinearVideo(nowPlaying) && !isFavoritesRow) {
			/* Route to the inline text action if present, otherwise to the playing content */
			if (item.getInlineText() != null && item.getInlineText().isPresent()) {
				InlineText inlineText = item.getInlineText().get();
				if (inlineText.getAction() != null && inlineText.getAction().getLink() != null
						&& inlineText.getAction().getText() != null) {
					// An inline action is followed only when it has both a link and a text;
					// otherwise control falls through to the playing content.
					RoutingManager.route(inlineText.getAction().getLink());
					return true;
				}
			}

			if (nowPlaying != null && nowPlaying.isPresent()) {
				RoutingManager.route(nowPlaying.get());
			}
		} else if (ObjectType.VIDEO.isTypeFor(item)) {
			/* Toggle favorite for videos. */
			addRemoveFavorites((Video) item);
		} else {
			/* Show the now playing screen if a track is playing, otherwise the profile screen. */
			String screenToNavigate = (RadioHolder.getCurrentTrack() == null) ? "profile" : "nowplaying";
			// Items that are not videos, or videos when linear video is not playing, go to
			// "nowplaying" while a radio track is current and to "profile" otherwise.
			redirectToNav(screenToNavigate);
		}

		return true;
	}

	/**
	 * Handle controller play/pause button the same as a long press.
	 */
	@Override
	public boolean onActionPlayPause(View v) {
		super.onActionPlayPause(v);
		// Play/pause runs the base handling first, ignores its result, and then behaves exactly
		// like a long press.
		return onElementActionLongPress(v);
	}

	private void addRemoveFavorites(Video video) {
		if (favoritesEnabled) {
			// When favorites are enabled, an empty or null token is treated as logged out, so a
			// login alert is shown instead of changing favorites.
			if (TextUtils.isEmpty(App.getInstance().getToken())) {
				/* Track the attempt while logged out. */
				AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);

				/* Show favorite login alert */
				showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
			} else {

				Timber.d("position: %s", ((BaseItemsAdapter) adapter).getSelectedItemPosition());

				if(video.isFavorite()) {
					AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
					// An existing favorite is removed by its primary id, while adding passes the
					// whole video.
					App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
				} else {
					AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
					App.graph().localContentManager().addFavorite(video);
				}

				// Only the selected item is rebound so its favorite state is redrawn.
				adapter.notifyItemChanged(((BaseItemsAdapter) adapter).getSelectedItemPosition());
			}
		}
	}

}
