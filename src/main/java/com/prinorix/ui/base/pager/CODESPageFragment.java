/*
 * Shows one content Row as a vertical list or a grid, chosen by the row's style, and fills it page
 * by page. The Row comes from the arguments and decides the layout manager, the item decoration,
 * the background and where data comes from: the local content manager for playlist and favorites
 * rows, otherwise the request executor. Results flow through onDataReceived into the adapter,
 * which also tracks whether more pages are needed. While resumed, the fragment listens on the
 * EventBus to keep items current: comment counts, new or deleted posts and comments, and
 * favorites. Pull-to-refresh is limited by a 30-second interval, except on favorites rows, and
 * each accepted refresh makes the next request skip the cache.
 */
package com.prinorix.ui.base.pager;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Post;
import com.prinorix.event.CategorySelectedEvent;
import com.prinorix.event.ClearNotificationsEvent;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.PollChoiceSelectedEvent;
import com.prinorix.event.UpdatedCommentsCountEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.FakeContentHelper;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.playback.fragments.PollFragment;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.ui.social.StatsFragment;
import com.prinorix.ui.utils.CenterItemDecoration;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CODESPageFragment extends BaseListFragment {

    /**
     * Argument key under which newInstance stores the Row and onCreate reads it back.
     */
    private static final String KEY_COLUMN = "key_column";
    /**
     * Minimum interval between pull-to-refresh updates (30 seconds)
     */
    public static final long PULL_TO_REFRESH_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    /**
     * Read from the arguments in onCreate; most later steps call it directly, so the fragment
     * expects to be built through newInstance.
     */
    private Row row;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Pull-to-refresh settings.
     */
    protected boolean socialPullToRefreshEnabled;
    /**
     * Epoch milliseconds of the last refresh that went through; starting at 0 lets the first
     * refresh always pass the interval check.
     */
    private long lastPullToRefreshTime = 0;
    /**
     * Video detail view settings
     */
    protected boolean videoDetailViewEnabled;
    protected boolean bannerEnabled;
    /**
     * One-shot flag set by an accepted refresh and cleared by the next sendRequest, which then
     * turns caching off for that single request.
     */
    private boolean isNeedReload = false;

    /**
     * The Row is stored as a Serializable so the fragment can be rebuilt from its arguments alone.
     */
    public static CODESPageFragment newInstance(Row row) {
        CODESPageFragment fragment = new CODESPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_COLUMN, row);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag falls back to false when no constants or theme are configured.
        socialPullToRefreshEnabled = constants.map(Constants::isSocialPullToRefreshEnabled).orElse(false);
        videoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);
        bannerEnabled = theme.map(Theme::isBannerEnabled).orElse(false);
        Bundle args = getArguments();
        if (args != null) {
            row = (Row) args.getSerializable(KEY_COLUMN);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_column_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateBackground(view);
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefreshLayout);
        // The swipe gesture works only when both the global setting and the row allow it;
        // otherwise the layout is disabled so no refresh can start.
        if (socialPullToRefreshEnabled && row.supportSwipeToRefresh()) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(this);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        // Grid rows get the shared edge margin around the refresh layout.
        if (row.isStyleGrid()) {
            CODESViewUtils.setMargins(swipeRefreshLayout, edgeMarginPx);
        }
        updateRecyclerViewPaddings();
    }

    /**
     * When the grandparent fragment is a PollFragment, the bottom padding grows by the poll choice
     * prompt height plus the edge margin, and clipping is turned off so items can still draw into
     * that padding while scrolling.
     */
    private void updateRecyclerViewPaddings() {
        if (getParentFragment() != null &&  (getParentFragment().getParentFragment() instanceof PollFragment)) {
            recyclerView.setClipToPadding(false);
            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.poll_choice_prompt_height) + edgeMarginPx;
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), paddingBottom);
        }
    }

    /**
     * The background depends on the grandparent fragment: under StatsFragment the stats color is
     * used only if its alpha is above zero, under PollFragment the view stays transparent, and
     * otherwise the theme's app background string is applied when a theme, a context and that
     * string exist.
     */
    private void updateBackground(View v) {
        v.setBackgroundColor(Color.TRANSPARENT);
        int statsCommentBackground = theme.map(Theme::getStatsBackgroundColor).orElse(0);
        Fragment parentFragment = null;
        if (getParentFragment() != null) {
            parentFragment = getParentFragment().getParentFragment();
        }

        if (parentFragment instanceof StatsFragment) {
            if (Color.alpha(statsCommentBackground) > 0) {
                v.setBackgroundColor(statsCommentBackground);
            }
        } else if (parentFragment instanceof PollFragment) {
            return;
        } else {
            theme.ifPresent(t -> {
                if (getContext() == null) {
                    return;
                }
                String background = t.getAppBackground(getContext());
                if (background != null) {
                    Utils.setBackground(getContext(), v, background);
                }
            });
        }
    }

    /**
     * The row is marked as being in a pager before the adapter receives it.
     */
    @Override
    protected void setUpAdapter() {
        super.setUpAdapter();
        if (row != null) {
            row.setIsInPager(true);
        }
        adapter.setRow(row);
    }

    /**
     * Favorites rows always reload. Other rows reload only when the last accepted refresh is over
     * 30 seconds old, e.g. last at 100000 ms: at 120000 the check 100000 < 90000 fails, at 131000
     * the check 100000 < 101000 passes. The spinner is stopped either way.
     */
    @Override
    public void onRefresh() {
        if (row.containsFavorites()) {
            isNeedReload = true;
            super.onRefresh();
        } else if (lastPullToRefreshTime < (System.currentTimeMillis() - PULL_TO_REFRESH_INTERVAL)) {
            lastPullToRefreshTime = System.currentTimeMillis();
            isNeedReload = true;
            super.onRefresh();
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isEnabled()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected RecyclerView.LayoutManager initLayoutManager() {
        // A grid uses one column per item in the format's row count; a list is vertical and is
        // laid out reversed for comment rows.
        if (row.isStyleGrid()) {
            return new GridLayoutManager(getContext(), (row.getFormat().getItemsPerRowCount()));
        } else {
            return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, row.containsComments());
        }
    }

    /**
     * Registering here and unregistering in onPause means events are handled only while the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Leaving a notifications row with badges on broadcasts a clear; because this comes after
        // unregistering, this fragment's own updateNotifications does not receive it.
        if (row.containsNotifications() && SharedPreffUtils.isShowBadgeNotification()) {
            EventBus.getDefault().post(new ClearNotificationsEvent());
        }
    }

    /**
     * Scans every adapter item, and each Post whose primary id matches gets its comment count
     * raised or lowered as the event says, then is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCommentsCount(UpdatedCommentsCountEvent event) {
        Timber.d("Updated Comments");
        String postId = event.getPostId();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CODESContentObject object = adapter.getItem(i);
            if (object instanceof Post && object.getPrimaryId().equals(postId)) {
                ((Post) object).getSocial().updateNumComments(event.isIncrementCount());
                adapter.notifyItemChanged(i);
            }
        }
        adapter.getItem(0);
    }

    /**
     * On additions, comment rows put a new Comment at the top, and other rows take new Posts only
     * when the row inserts user posts. On removals, the item is deleted if the adapter holds it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentChanged(ContentChangedEvent event) {
        if (event.isAdded()) {
            if (row.containsComments()) {
                if (event.getItemObject() instanceof Comment) {
                    Comment comment = Utils.copy((Comment) event.getItemObject());
                    adapter.addFirstItem(comment);
                    recyclerView.smoothScrollToPosition(0);
                }
            } else {
                if (row.isInsertUserPosts()) {
                    Timber.d("onContentChanged: %s, type %s", event.isAdded(), row.getType());
                    if (event.getItemObject() instanceof Post) {
                        Post newPost = Utils.copy((Post) event.getItemObject());
                        if(newPost == null){
                            return;
                        }
                        ThumbnailFormat format = row.getFormat();
                        // A post without packages takes the row's thumbnail format; a post with
                        // packages, in a grid row, has both its own and its first package's format
                        // set to square.
                        if (newPost.getPackages().isEmpty()) {
                            if (!format.equals(newPost.getThumbnailFormat())) {
                                newPost.setThumbnailFormat(format.getValue());
                            }
                        } else {
                            if (row.isStyleGrid()) {
                                newPost.setThumbnailFormat("square");
                                newPost.getPackages().get(0).setThumbnailFormat("square");
                            }
                        }
                        // Grid post rows never receive posts without packages.
                        if (newPost.getPackages().isEmpty() && "grid_posts".equals(row.getType())) {
                            return;
                        }
                        adapter.addFirstItem(newPost);
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }
        } else {
            Timber.d("onContentChanged: %s, type %s", event.isAdded(), row.getType());
            adapter.deleteItemIfExist(event.getItemObject());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNotifications(ClearNotificationsEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Favorites rows reload in full; other rows only update the item with the changed id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesRefresh(FavoritesUpdatedEvent event) {
        if (row.containsFavorites()) {
            onRefresh();
        } else if (adapter != null) {
            adapter.updateItemWithId(event.getFavoritesItemId());
        }
    }

    /**
     * Nothing is requested when there is no row, or when the row is for logged-in users only and
     * no user is logged in.
     */
    @Override
    protected void sendRequest(int startIndex) {
        if (row == null) {
            return;
        }
        if (!row.forAuthenticatedUser() || UserInfoLiveData.isLoggedIn()) {
            RequestExecutor.DataRequestParameters parameters = new RequestExecutor.DataRequestParameters()
                    .setStartIndex(startIndex);
            if (parameters == null) {
                return;
            }
            boolean isPlaylistRequest = row.containsPlaylists();
            boolean isFavoritesRequest = row.containsFavorites();
            // Caching is turned off for rows that opt out of the cache and for the one request
            // after a refresh.
            if (row.notSaveInCache() || isNeedReload) {
                isNeedReload = false;
                parameters.setAllowCaching(false);
            }
            // Without the app graph or its local content manager no source is tried, not even the
            // request executor.
            if (App.graph() == null || App.graph().localContentManager() == null){
                return;
            }
            if (isPlaylistRequest) {
                App.graph().localContentManager().loadPlaylists(row, parameters, this::onDataReceived);
            } else if (isFavoritesRequest) {
                App.graph().localContentManager().loadFavorites(row, parameters, this::onDataReceived);
            } else if (App.graph().requestExecutor() != null) {
                App.graph().requestExecutor().loadDataAsync(row, parameters, this::onDataReceived);
            }
        }
    }

    /**
     * Hides progress, then pops one child back-stack entry if any, so a child screen opened over
     * the list is closed when data arrives. Items are appended, and more loading is asked for
     * while the adapter holds fewer than the total results, e.g. 20 of 50 asks for more and 50 of
     * 50 stops.
     */
    protected void onDataReceived(ContentResponseContainer<CODESObject> objectContainer) {
        try {
            hideProgress();
            if (isAdded()) {
                FragmentManager fm = getChildFragmentManager();
                if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
            }
            DataContent<CODESObject> content = objectContainer.getData();
            if (content == null) {
                return;
            }
            List<CODESObject> list = getProcessedItems(content, this.row);
            Timber.d("onDataReceived: %s", list.size());
            if (!list.isEmpty()) {
                if (Common.DEBUG_POST && Common.DEBUG_SOCIAL) {
                    list = createFakeContent(list);
                }
                adapter.addAllItems(list);
                adapter.setLoadMoreNeeded(!(adapter.size() >= objectContainer.getData().getTotalResults()), this);
                try {
                    adapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    //Recycler View Scrolling
                    Timber.w("Can't notify when Recycler View Scrolling");
                }
            } else {
                Timber.w("list objects for '%s' is empty", this.row.getEndpoint());
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * A favorites-row video clicked outside its info view records its id as a recently watched
     * show; other videos are recorded when the detail view is off or the banner is on. Posts in
     * non-grid rows do nothing, and poll choices are broadcast and not passed on. All other cases
     * fall through to the base handler.
     */
    @Override
    protected void onAdapterItemClicked(View itemView, CODESObject item) {
        if (row.containsFavorites() && item instanceof Video && itemView.getId() != R.id.info) {
            Video itemVideo = (Video) item;
            App.graph().localContentManager().addShowToRecentlyWatched(itemVideo.getId());
        } else if (ObjectType.VIDEO.isTypeFor(item) && (!videoDetailViewEnabled || bannerEnabled)) {
            Video itemVideo = (Video) item;
            App.graph().localContentManager().addToRecentlyWatched(itemVideo);
        } else if (ObjectType.POST.isTypeFor(item) && !row.isStyleGrid()) {
            return;
        } else if (ObjectType.CUE_PACKAGE_POLL_CHOICE.isTypeFor(item)) {
            EventBus.getDefault().post(new PollChoiceSelectedEvent((PollChoice) item));
            return;
        }
        super.onAdapterItemClicked(itemView, item);
    }

    /**
     * Keeps only CODESContentObject items, turning each into a post item; the log reports the size
     * of the source list.
     */
    private List<CODESObject> createFakeContent(List<CODESObject> sourceList) {
        List<CODESObject> list = new ArrayList<>();
        CODESContentObject src;
        for (CODESObject o : sourceList) {
            if (o instanceof CODESContentObject) {
                src = (CODESContentObject) o;
                list.add(FakeContentHelper.createPostItem(src));
            }
        }
        Timber.d("added %1$d items", sourceList.size());
        return list;
    }

    /**
     * The grid decoration gets the screen width minus both edge margins, e.g. 1080 px with a 16 px
     * margin gives 1048.
     */
    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        if (row.isStyleGrid()) {
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - edgeMarginPx * 2;
            return new CenterItemDecoration((row.getFormat().getItemsPerRowCount()), screenWidth);
        } else {
            return new DefaultSpaceItemDecoration(LinearLayoutManager.VERTICAL);
        }
    }

    @Override
    protected void openInfo(CODESObject item) {
        // Intentionally does nothing.
    }

    /**
     * A category chosen in the "categories" section is broadcast and the section's back stack is
     * popped instead of opening it.
     */
    @Override
    protected void openObject(CODESContentObject item) {
        if ((ObjectType.CATEGORY.isTypeFor(item) && "categories".equalsIgnoreCase(row.getSection()))) {
            EventBus.getDefault().post(new CategorySelectedEvent((CODESCategory) item));
            popBackStackInCurrentSection();
        } else {
            super.openObject(item);
        }
    }

    /**
     * A list scrolled away from the top goes back to the first item; an empty list or one already
     * at the top starts a refresh instead.
     */
    public void scrollToTopOrRefresh() {
        if (recyclerView != null
                && recyclerView.getChildCount() > 0
                && recyclerView.computeVerticalScrollOffset() > 0) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            onRefresh();
        }
    }
}
