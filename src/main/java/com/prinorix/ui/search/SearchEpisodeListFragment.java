/*
 * A search result row for videos of one type. SearchFragment creates it with "non_episode",
 * "episode" or "linear". Two flags read from constants in onCreate choose the adapter and allow a
 * favourite toggle on long press, and play/pause runs the same toggle. Opening info shows an
 * episode description in a child fragment. The captions and audio-track actions are reported as
 * not handled.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.rows.EpisodeDescriptionFragment;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;

import timber.log.Timber;

public class SearchEpisodeListFragment extends BaseSearchListFragment {
    /**
     * Both flags default to false when constants is empty.
     */
    protected boolean videoDetailViewEnabled;
    protected boolean favoritesEnabled;

    public SearchEpisodeListFragment() {

    }
    public static SearchEpisodeListFragment newInstance(String title, String searchKey,  String type) {
        SearchEpisodeListFragment fragment = new SearchEpisodeListFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_KEY, searchKey);
        args.putString(PARAM_VIDEO_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);
        favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
    }

    @Override
    protected void openInfo(CODESObject item) {
        // The description replaces the content of layoutRow and is added to the back stack, so
        // Back returns to the list. The item is cast to Video, so this path expects video items.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layoutRow, EpisodeDescriptionFragment.newInstance((Video) item))
                .addToBackStack(null).commit();
    }



    @Override
    public void showLoginAlert(int messageResId, int analyticsEventResId) {
        DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialog, which) -> {
            AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
            redirectToNav("loginregister");
        });
    }

    @Override
    protected void sendRequest(int offset) {
        if (App.graph().apiClient() != null) {
            // The request starts at the offset passed in. Unlike books
            // and games, this has no null check on key.
            App.graph().apiClient().searchEpisode(key, videoType, offset, this::onDataReceived);
        }
    }

    @Override
    protected void setUpAdapter() {
        // generalShowDetails wins, then videoDetailViewEnabled, then the base adapter. In the
        // first two branches the row is only attached when onDataReceived calls setRow.
        if (generalShowDetails) {
            adapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                    .showDetailsBellow(true)
                    .wideScreenMode(true)
                    .isInAssets(false).build());
        } else {
            if (videoDetailViewEnabled) {
                adapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                        .showVideoDetails(videoDetailViewEnabled)
                        .wideScreenMode(true)
                        .isInAssets(false).build());
            } else {
                super.setUpAdapter();
            }
        }
    }




    @Override
    public boolean onElementActionLongPress(View view) {
        // The base long-press handling runs first. Its return value is ignored in favour of the
        // favourite result below.
        super.onElementActionLongPress(view);
        if (favoritesEnabled) {
            Video video = (Video) ((BaseItemsAdapter)adapter).getSelectedItem();
            // An empty token means no signed-in user. In that case the long press only logs and
            // shows the login alert, and favourites are left unchanged.
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                showLoginAlert(R.string.favorite_mark_description, R.string.event_favorite);
            } else {
                Timber.d("position: %s", ((BaseItemsAdapter)adapter).getSelectedItemPosition());
                // Toggles the favourite based on the video's current flag: removal uses the
                // primary id, while adding passes the whole video.
                if (video.isFavorite()) {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                    App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
                } else {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                    App.graph().localContentManager().addFavorite(video);
                    // The explanatory popup appears on the first add only. After that it is
                    // switched off in the shared preferences.
                    if (SharedPreffUtils.isEnableFavoritesPopup()) {
                        DialogUtils.showAlert(getActivity(), R.string.favorite_adding_title, R.string.favorite_adding_description);
                        SharedPreffUtils.disableFavoritesPopup();
                    }
                }
                // Redraws only the selected item so it can reflect the new favourite state.
                adapter.notifyItemChanged(((BaseItemsAdapter)adapter).getSelectedItemPosition());
            }
            // The press is consumed whenever favourites are enabled, including when the login
            // alert was shown instead.
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionPlayPause(View view) {
        // Play/pause runs its base handling and then acts as a favourite toggle, returning that
        // result.
        super.onActionPlayPause(view);
        return onElementActionLongPress(view);
    }
    @Override
    public boolean onCaptionsPressed(View view) {
        //captions disabled
        return false;
    }

    @Override
    public boolean onAudioTrackPressed(View view) {
        //audio track disabled
        return false;
    }
}
