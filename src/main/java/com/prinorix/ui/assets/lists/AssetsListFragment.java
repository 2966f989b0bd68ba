/*
 * Lists the assets of a parent show, collection or playlist, optionally narrowed by a group map
 * passed in the arguments. onAttach takes the parent object from an enclosing
 * BaseShowAssetsFragment before onCreate derives the parent id, type and category from it.
 * sendRequest then picks the API call by parent type, and each load callback feeds fillAdapter,
 * which appends items and keeps load-more on while fewer than the total are shown. While resumed,
 * the fragment listens on EventBus for playlist updates and refreshes. Removing a playlist item
 * posts such an event, so the list reloads after each removal.
 */
package com.prinorix.ui.assets.lists;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ApiClient;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.PlaylistOperationResponse;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.content.ExtendedPlaylistContent;
import com.prinorix.network.content.ShowAssetsContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.assets.show.BaseShowAssetsFragment;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.ui.base.rows.EpisodeDescriptionFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class AssetsListFragment extends TvListFragment {

    protected static final String PARAM_GROUP = "param_group";
    private boolean forceUppercaseRowTitles;
    protected boolean assetsShowDetails;
    protected boolean contentDetailsDisableSubtitle;
    protected boolean generalShowMinimalDetails;
    protected int assetsGroupBackgroundColor;
    protected int assetsBackgroundColor;

    /**
     * Set in onCreate from the parent object, or SHOW when that yields nothing; null only when
     * there were no arguments.
     */
    protected ObjectType parentObjType;
    protected String parentId;
    protected CODESContentObject parentObject;
    /**
     * The category sent with show and collection requests; it stays "All" when there is no parent
     * object.
     */
    protected String parentCategory = "All";
    /**
     * Null when no group was passed. It is forwarded as-is to every request.
     */
    protected HashMap<String, String> group = null;

    public static AssetsListFragment newInstance (HashMap<String, String> group) {
        // On TV a TVAssetsListFragment is returned instead. The group is stored only when
        // non-null, so onCreate then reads null.
        AssetsListFragment fragment = Common.isTV() ? new TVAssetsListFragment() : new AssetsListFragment();

        Bundle args = new Bundle();
        if (group != null)
            args.putSerializable(PARAM_GROUP, group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach (@NonNull Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate, so parentObject is ready there. It stays null unless the
        // parent fragment is a BaseShowAssetsFragment.
        if (getParentFragment() instanceof BaseShowAssetsFragment)
            parentObject = ((BaseShowAssetsFragment) getParentFragment()).getObject();
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetsShowDetails = theme.map(Theme::isAssetsShowDetails).orElse(false);
        contentDetailsDisableSubtitle = theme.map(Theme::isContentDetailsDisableSubtitle).orElse(false);
        generalShowMinimalDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
        assetsBackgroundColor = theme.map(Theme::getAssetsBackgroundColor).orElse(0);
        assetsGroupBackgroundColor = theme.map(Theme::getAssetsGroupBackgroundColor).orElse(0);

        forceUppercaseRowTitles = theme.map(Theme::isForceUppercaseRowTitles).orElse(false);

        // newInstance always sets arguments. Without them, parentObjType stays null and
        // sendRequest makes no request.
        if (getArguments() == null)
            return;

        //noinspection unchecked
        group = (HashMap<String, String>) getArguments().getSerializable(PARAM_GROUP);

        if (parentObject != null) {
            parentId = parentObject.getId();
            parentObjType = parentObject.getType();
            parentCategory = parentObject.getCategory();
        }

        // A parent with no type, or no parent at all, is treated as a show.
        if (parentObjType == null)
            parentObjType = ObjectType.SHOW;
    }

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView rowTitle = view.findViewById(R.id.row_title);

        if (rowTitle != null) {
            // The row title comes from "group_title"; a missing group, a missing key or an empty
            // title hides the row.
            String title = group != null ? group.get("group_title") : "";

            if (TextUtils.isEmpty(title))
                rowTitle.setVisibility(View.GONE);
            else {
                FontManager.Font assetsLabel = App.graph().fontManager().getNavTitleFont();

                if (title != null)
                    title = forceUppercaseRowTitles ? title.toUpperCase() : title;

                rowTitle.setText(title);
                rowTitle.setTypeface(assetsLabel.getTypeFace());
                rowTitle.setTextSize(assetsLabel.getSize());
                rowTitle.setTextColor(textColor);

                // A zero margin falls back to 1, which halves to 0. With edgeMarginPx = 32: tm =
                // 16, left padding 64 on phone (the overscan inset on TV), top 24.
                final int edge = edgeMarginPx != 0 ? edgeMarginPx : 1;
                final int tm = edge / 2;
                final int lm = Common.isTV() ? getResources().getDimensionPixelOffset(R.dimen.overscan_inset) : tm * 4;

                rowTitle.setPadding(lm, (int) (tm * 1.5), tm, 0);

                ConfigurationManager.setShadowLayer(rowTitle);
            }
        }

        // Show and playlist lists use the group background; collections and any other type use the
        // plain assets background.
        if (parentObjType == ObjectType.SHOW || parentObjType == ObjectType.PLAYLIST)
            view.setBackgroundColor(assetsGroupBackgroundColor);
        else
            view.setBackgroundColor(assetsBackgroundColor);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Registration is paired with unregistering in onPause. EventBus throws if a subscriber is
        // registered twice, so the pair must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause () {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so onRefresh can touch views directly. This includes events
     * this fragment posts itself after a removal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedPlaylist (PlaylistUpdatedEvent event) {
        Timber.d("onUpdatedPlaylist");
        onRefresh();
    }

    @Override
    protected void openObject (CODESContentObject object) {
        Timber.d("openObject");
        // The parent is recorded as recently watched before the item is opened.
        addToRecentlyWatched();
        super.openObject(object);
    }

    private void addToRecentlyWatched () {
        Timber.d("add to recently watched");
        // Only a parent that is a RecentlyViewedItem is recorded; others are skipped.
        if (parentObject instanceof RecentlyViewedItem) {
            Timber.d("added to recently watched: %s", parentObject);
            App.graph().localContentManager().addToRecentlyWatched((RecentlyViewedItem) parentObject);
        }
    }

    @Override
    protected void setUpAdapter () {
        // The detailed adapter is used when either details flag is on. It is told this is an
        // assets list, which turns on wide-screen mode.
        if (assetsShowDetails || generalShowDetails)
            adapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                    .wideScreenMode(isAssetsList())
                    .showDetailsBellow(assetsShowDetails)
                    .isInAssets(isAssetsList())
                    .build());
        else
            super.setUpAdapter();
    }

    @Override
    public void onClickObject (View view, CODESContentObject object) {
        Timber.d("OnClick");

        switch (view.getId()) {
            case R.id.addToPlayListBtn:
                // Inside a playlist this button removes the item. Elsewhere it opens the object
                // through super.openObject, which skips the recently-watched step.
                if (parentObjType == ObjectType.PLAYLIST)
                    removeFromPlayList((Video) object);
                else
                    super.openObject(object);

                break;

            case R.id.info:
                openInfo(object);
                break;

            default:
                // Videos go through the premium check before opening; other types open directly.
                if (object.getType() == ObjectType.VIDEO)
                    checkIsPremiumAndOpen((Video) object);
                else
                    openObject(object);

                break;
        }
    }

    @Override
    public void updateParentFooter () { }

    @Override
    public void showLoginAlert (int messageResId, int analyticsEventResId) {
        super.showLoginAlert(messageResId, analyticsEventResId);
        // The base alert runs first, then this fragment's own login dialog.
        showLoginAlertDialog(messageResId, analyticsEventResId);
    }

    public void showOpenDownloadsDialog () {
        DialogUtils.showAlert(getActivity(),
                              R.string.download_adding_title,
                              R.string.download_adding_description,
                              R.string.ok,
                              null,
                              R.string.open_downloads,
                              (dialog, which) -> RoutingManager.routeToNav("downloads"));
    }

    private void removeFromPlayList (CODESContentObject objectToRemove) {
        Timber.d("Remove %s from playList", objectToRemove.getName());

        // parentId is used as the playlist id. The reply arrives in onContentRemovedFromPlaylist.
        App.graph().apiClient()
                .removeContentFromPlaylist(parentId,
                                           objectToRemove.getParentType(),
                                           objectToRemove.getPrimaryId(),
                                           this::onContentRemovedFromPlaylist);
    }

    @MainThread
    private void onContentRemovedFromPlaylist (ResponseContainer<PlaylistOperationResponse> optionsResponse) {
        try {
            PlaylistOperationResponse response = optionsResponse.getData();

            // When the server reports the playlist should be deleted, the local copy is removed
            // and the enclosing screen is popped.
            if (response.shouldDeletePlaylist()) {
                App.graph().localContentManager().deletePlaylist(parentId);

                closeParentFragment();
            }

            Timber.d("POST PlaylistUpdatedEvent");
            // The update event is posted in both cases, so any resumed list showing this playlist
            // refreshes.
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_ELEMENT_DELETED));
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    private void closeParentFragment () {
        Fragment parent = getParentFragment();
        // The back stack is popped only while the parent is still attached.
        if (parent != null && parent.isAdded())
            getParentFragment().getParentFragmentManager().popBackStack();
    }

    public void showLoginAlertDialog (int messageResId, int analyticsEventResId) {
        // Confirming the dialog logs the analytics event and routes to the login/register screen.
        DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialogInterface, i) -> {
            AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
            redirectToNav("loginregister");
        });
    }

    @Override
    protected void openInfo (CODESObject object) {
        // The object must be a Video. In a playlist the playlist id is also handed to the
        // description screen.
        EpisodeDescriptionFragment f = (parentObjType == ObjectType.PLAYLIST)
                ? EpisodeDescriptionFragment.newInstance((Video) object, parentId)
                : EpisodeDescriptionFragment.newInstance((Video) object);

        // The description replaces the list container and goes on the child back stack, so Back
        // returns to the list.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.layoutListContainer, f)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void sendRequest (int page) {
        ApiClient client = App.graph().apiClient();

        // Without a client or a parent type, no request is sent and the list stays as it is.
        if (client == null || parentObjType == null)
            return;

        // Only show, collection and playlist parents load anything; other types fall through with
        // no request.
        switch (parentObjType) {
            case SHOW:
                client.getEpisodesForShow(parentId, "show", group, page, parentCategory, 0, this::onShowAssetsLoaded);
                break;

            case COLLECTION:
                client.getCollectionAssets(parentId,"collection", group, page, parentCategory, 0, this::onShowAssetsLoaded);
                break;

            case PLAYLIST:
                client.getPlaylistItems(parentId, "playlist", group, page, this::onPlaylistLoaded);
                break;
        }
    }

    @MainThread
    protected void onShowAssetsLoaded (ResponseContainer<ShowAssetsContent> optionsResponse) {
        try {
            // getData throws DataRequestException on a failed response. The catch then hides the
            // spinner, because fillAdapter never ran.
            ShowAssetsContent data = optionsResponse.getData();
            fillAdapter(data.getObjects(), data.getTotalResults());
        } catch (DataRequestException e) {
            Timber.e(e);
            hideProgress();
        }
    }

    @MainThread
    @SuppressWarnings("unchecked")
    protected void onPlaylistLoaded (ResponseContainer<ExtendedPlaylistContent> optionsResponse) {
        try {
            ExtendedPlaylistContent data = optionsResponse.getData();
            fillAdapter(data.getObjects(), data.getTotalResults());

            // A playlist load also pushes the playlist's header data to a parent that implements
            // OnUpdateInfoListener.
            if (getParentFragment() != null &&
                    getParentFragment() instanceof OnUpdateInfoListener)
                ((OnUpdateInfoListener) getParentFragment()).updateHeaderData(data.getPlaylist());
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    @MainThread
    protected void onContentLoaded (ContentResponseContainer<CODESObject> response) {
        try {
            DataContent<CODESObject> data = response.getData();
            fillAdapter(data.getObjects(), data.getTotalResults());
        } catch (DataRequestException exp) {
            Timber.e(exp);
        }
    }

    private void fillAdapter (List<? extends CODESObject> list, int totalResults) {
        // The spinner is hidden first, whether or not the page has items.
        hideProgress();
        // An empty page hides the whole fragment on phones. On TV the view keeps its visibility.
        if (list.size() > 0) {
            CODESViewUtils.setVisibility(getView(), View.VISIBLE);

            if (parentObjType == ObjectType.SHOW) {
                // For shows, only VIDEO objects are added, one at a time; other types in the page
                // are dropped.
                StreamSupport.stream(list)
                        .filter(elem -> elem.getType() == ObjectType.VIDEO)
                        .map(elem -> (Video) elem)
                        .forEach(adapter::addItem);
            } else {
                if (parentObjType == ObjectType.PLAYLIST)
                    StreamSupport.stream(list).forEach(o -> ((Video) o).setAddedToPlaylist(true));

                adapter.addAllItems((Collection) list);
            }

            // Load-more stays on while fewer items are shown than the server total. With 45
            // results in pages of 20: 20 < 45 and 40 < 45 keep it on, then 45 < 45 turns it off.
            adapter.setLoadMoreNeeded(adapter.size() < totalResults, this);
            adapter.notifyDataSetChanged();
        } else if (!Common.isTV())
            CODESViewUtils.setVisibility(getView(), View.GONE);
    }

    @Override
    protected boolean isAssetsList () {
        // Marks this as an assets list, which selects wide-screen mode and the in-assets flag in
        // the detailed adapter.
        return true;
    }
}
