/*
 * Lists the user's playlists inside the add-to-playlist overlay and adds the parent content to
 * whichever playlist is tapped. onCreate keeps only the parent's id. setUpAdapter installs a
 * PlaylistItemsAdapter whose click handler sends the add request. sendRequest loads playlists, and
 * onPlaylistsLoaded puts them in the adapter. When the server confirms an addition, the activity's
 * fragment back stack is popped.
 */
package com.prinorix.ui.playlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.utils.DialogUtils;

import java.util.List;

import timber.log.Timber;

public class PlaylistListFragment extends BaseListFragment {
    private static final String PARAM_OBJECT = "param_object";
    /**
     * Stays null when the arguments or the object are missing, and is then passed as is to the add
     * request.
     */
    private String parentId;

    public static PlaylistListFragment newInstance(CODESContentObject parentObject ) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, parentObject);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }
        CODESContentObject parentObject = (CODESContentObject)getArguments().getSerializable(PARAM_OBJECT);

        if(parentObject != null) {
            parentId = parentObject.getId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }


    @Override
    protected void openInfo(CODESObject object) {
        //  no logic
    }

    @Override
    protected void setUpAdapter() {
        // Casts to CODESContentObject, and addToPlayList then to CODESPlaylist, which holds
        // because the adapter only accepts PLAYLIST items.
        PlaylistItemsAdapter.OnClickListener onClickListener = (view, object) -> {
            Timber.d("OnClick");
            addToPlayList((CODESContentObject)object);
        };
        adapter = new PlaylistItemsAdapter(onClickListener);
    }

    private void onEpisodeAddedToPlaylist(ResponseContainer<BooleanContent> container) {
        try {
            boolean result = container.getData().getValue();
            FragmentActivity activity = getActivity();

            // The back stack is popped only when the server returns true and the activity is still
            // attached.
            if(result && activity != null && activity.getSupportFragmentManager() != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
            // The response can arrive after the fragment has been detached, so the toast is
            // skipped then.
            if (isAdded()) {
                DialogUtils.showShortToast(getActivity(), e.getMessage());
            }
        }
    }

    private void addToPlayList(CODESContentObject playlistObject) {
        CODESPlaylist playlist = (CODESPlaylist)playlistObject;
                // Passes the playlist id, the literal "playlist" and the parent id, and the
                // response is delivered to onEpisodeAddedToPlaylist.
                App.graph().apiClient().addContentToPlaylist(playlist.getId(),
                "playlist", parentId,
                        this::onEpisodeAddedToPlaylist);
    }

    @Override
    protected void sendRequest(int page) {
        // Requests the playlist list, with the result delivered to onPlaylistsLoaded.
        App.graph().apiClient().getPlaylists(0, this::onPlaylistsLoaded);
    }

    /**
     * The list is cleared before new items are added, so repeated loads don't duplicate entries.
     * On error the progress indicator is hidden and the error message is shown.
     */
    private void onPlaylistsLoaded(ContentResponseContainer<CODESPlaylist> container) {
        try {
            List<CODESPlaylist> playlists = container.getData().getObjects();
            adapter.clear();
            adapter.addAllItems(playlists);
            // A full refresh is signalled because the whole content was replaced.
            adapter.notifyDataSetChanged();
            hideProgress();
        } catch (DataRequestException e) {
            Timber.e(e);
            hideProgress();
            if (isAdded()) {
                DialogUtils.showShortToast(getActivity(), e.getMessage());
            }
        }
    }
}
