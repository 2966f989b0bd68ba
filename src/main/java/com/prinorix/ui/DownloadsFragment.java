/*
 * Shows downloaded episodes and rebuilds the list from the downloads manager whenever the screen
 * resumes, an item is deleted or retried, or the manager reports an update. The fragment listens
 * for download updates only between onResume and onPause. A click on a row routes through
 * RoutingManager. Delete and retry go through the downloads manager and refresh the list in its
 * completion callback.
 */
package com.prinorix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.storage.DownloadsListener;
import com.prinorix.ui.adapter.DownloadsItemsAdapter;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.utils.DownloadsItemDecoration;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

public class DownloadsFragment extends BaseToolsFragment implements DownloadsListener {

    public static final String TAG = "DownloadsFragment";

    protected DownloadsItemsAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        title = getString(R.string.downloads);
        updateToolBar(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new DownloadsItemsAdapter(new DownloadsItemsAdapter.OnClickListener() {
            @Override
            public void onClickObject(CODESContentObject object) {
                RoutingManager.route(object);
            }

            @Override
            public void onDeleteObject(Video video) {
                // Refreshing in the removal's completion callback means the rebuilt list no longer
                // contains the removed video.
                App.graph().downloadsManager().removeDownload(video, () -> refreshListItems());
            }

            @Override
            public void onRetryDownload(Video video) {
                // Retry removes the download first and starts a fresh startEpisodeDownload only
                // after the removal completes.
                App.graph().downloadsManager().removeDownload(video, () -> {
                    App.graph().downloadsManager().startEpisodeDownload(video);
                    refreshListItems();
                });
            }
        });
        setUpRecyclerView(view);
    }

    @Override
    public void onDestroyView() {
        // Detaching lets the RecyclerView drop its reference to the adapter, since the fragment's
        // adapter field outlives the view.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Full rebuild: clear, re-add every downloaded episode, then notifyDataSetChanged; with the
     * item animator set to null, no change animation runs.
     */
    private void refreshListItems() {
        adapter.clear();
        adapter.addAllItems(App.graph().downloadsManager().getDownloadedEpisodes());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ivLeft view is shown only while online.
        CODESViewUtils.setVisibility(getView(), R.id.ivLeft, RequestHelper.isOnline()
                ? View.VISIBLE : View.GONE);
        refreshListItems();
        // Paired with unregisterStatusListener in onPause, so updates arrive only while resumed.
        App.graph().downloadsManager().registerStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.graph().downloadsManager().unregisterStatusListener(this);
    }

    private void setUpRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.itemsRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(getItemDecoration());

        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(0, edgeMarginPx, 0, 0);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        if (Common.isTV()) {
            // TV gets a 1 dp spacing; elsewhere it is half the edge margin by integer division, so
            // 33 px becomes 16 px.
            return new DownloadsItemDecoration(Utils.convertDpToPixels(1.0f));
        } else {
            return new DownloadsItemDecoration((edgeMarginPx / 2));
        }
    }

    @Override
    public void onDownloadsUpdated() {
        // Skips the refresh while no adapter exists yet.
        if (null != adapter) {
            refreshListItems();
        }
    }
}
