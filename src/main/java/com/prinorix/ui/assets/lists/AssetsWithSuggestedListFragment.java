/*
 * Shows an asset list together with a horizontal row of suggested items, reusing the parent list's
 * loading and adding a second adapter for the suggestions. newInstance picks a TV or non-TV
 * instance and stores the optional group map in the arguments. View creation inflates a layout
 * holding both lists, lets the parent set up the main list and start loading, then styles the
 * suggested title and wires the suggested row. Show and collection parents are fetched through
 * dedicated API calls whose responses fill both the main list, via the parent's handler, and the
 * suggested row; other parent types use the parent's request logic.
 */
package com.prinorix.ui.assets.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.ShowAssetsContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.FontManager;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class AssetsWithSuggestedListFragment extends AssetsListFragment {

    //======================================================================
    // Fields
    //======================================================================

    //recycler View Adapter
    protected AbstractRecyclerItemsAdapter suggestAdapter;

    //======================================================================
    // Constructors
    //======================================================================

    public AssetsWithSuggestedListFragment() {
    }

    /**
     * Returns the TV subclass when Common.isTV() is true, otherwise this class; an arguments
     * bundle is always set, and "param_group" is only present in it when a non-null map was
     * passed.
     */
    public static AssetsWithSuggestedListFragment newInstance(HashMap<String, String> groupHashMap) {
        AssetsWithSuggestedListFragment fragment = Common.isTV() ?
                new TVAssetsWithSuggestedListFragment() : new AssetsWithSuggestedListFragment();
        Bundle args = new Bundle();
        if (Objects.nonNull(groupHashMap)) {
            args.putSerializable("param_group", groupHashMap);
        }
        fragment.setArguments(args);
        return fragment;
    }

    //======================================================================
    // Base class Methods
    //======================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain both itemsRecyclerView, looked up by the parent, and
        // suggestedRecyclerView, looked up below.
        return inflater.inflate(R.layout.fragment_list_with_suggested, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent call creates the main adapter and recycler view and starts the first load
        // through onRefresh; the suggested adapter is created next, before
        // setUpSuggestRecyclerView attaches it.
        super.onViewCreated(view, savedInstanceState);

        setUpSuggestAdapter();
        setUpSuggestRecyclerView(view);

        setUpSuggestedTitle(view);
    }

    //======================================================================
    // Initialization Methods
    //======================================================================

    private void setUpSuggestedTitle(@NonNull View root) {
        FontManager.Font navTitle = App.graph().fontManager().getNavTitleFont();
        TextView suggestedTitle = root.findViewById(R.id.suggestedTitle);
        // For playlist parents the title text is blanked, but the styling below is still applied
        // to the empty view.
        if (parentObjType == ObjectType.PLAYLIST && Objects.nonNull(suggestedTitle)) {
            suggestedTitle.setText("");
        }
        if (Objects.nonNull(suggestedTitle)) {
            suggestedTitle.setTypeface(navTitle.getTypeFace());
            suggestedTitle.setTextSize(navTitle.getSize());
            suggestedTitle.setTextColor(navTitle.getColor());
            // Horizontal padding is twice the edge margin: with edgeMarginPx of 12 the title gets
            // 24 px left and right and 12 px top and bottom.
            suggestedTitle.setPadding(edgeMarginPx * 2, edgeMarginPx, edgeMarginPx * 2, edgeMarginPx);
            ConfigurationManager.setShadowLayer(suggestedTitle);
        }
    }

    protected void setUpSuggestAdapter() {
        // The suggested row always uses wide-screen, in-assets mode, and shows details below items
        // when either the assets-level or the general theme flag is on.
        suggestAdapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                .wideScreenMode(true)
                .isInAssets(true)
                .showDetailsBellow(
                        assetsShowDetails || generalShowDetails)
                .build());
    }

    private void setUpSuggestRecyclerView(@NonNull View root) {
        RecyclerView suggestRecyclerView = root.findViewById(R.id.suggestedRecyclerView);
        suggestRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,
                false));
        suggestRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Spacing here uses the full edge margin, whereas the main list's default decoration uses
        // half of it.
        suggestRecyclerView.addItemDecoration(new DefaultSpaceItemDecoration(edgeMarginPx));
        suggestRecyclerView.setAdapter(suggestAdapter);
    }

    //======================================================================
    // Data Loading Methods
    //======================================================================

    @Override
    protected void sendRequest(int skipCount) {
        // Falls back to 0 when no constants are configured; the value is passed as the suggestion
        // limit to both dedicated API calls.
        int maxItems = constants
                .map(Constants::getAssetsSuggestionMax)
                .orElse(0);
        // Without an API client or a known parent type no request is made, so the list stays as
        // onRefresh left it.
        if (App.graph().apiClient() == null || parentObjType == null) {
            return;
        }
        switch (parentObjType) {
            // Both dedicated cases route responses to onShowAssetsLoaded; skipCount is 0 from
            // onRefresh or the current adapter size from onLoadMore.
            case SHOW:
                App.graph().apiClient().getEpisodesForShow(parentId, "show", group, skipCount,
                        parentCategory, maxItems, this::onShowAssetsLoaded);
                break;
            case COLLECTION:
                App.graph().apiClient().getCollectionAssets(parentId, "collection", group, skipCount, parentCategory
                        , maxItems, this::onShowAssetsLoaded);
                break;
            default:
                // Any other parent type goes through the parent's request logic and its own
                // callbacks.
                super.sendRequest(skipCount);
        }
    }

    @Override
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssetsContent> response) {
        // The parent fills the main list first; if reading the data then throws
        // DataRequestException, the error is logged and the suggested row is left as it was.
        super.onShowAssetsLoaded(response);
        try {
            fillSuggestAdapter(response.getData().getSuggested());
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    //======================================================================
    // Adapters supply Methods
    //======================================================================

    private void fillSuggestAdapter(@NonNull List<CODESContentObject> assets) {
        // An empty suggestion list keeps the current row untouched; a non-empty one replaces its
        // contents entirely, so 3 new suggestions replace 5 earlier ones rather than adding to
        // them.
        if (assets.size() > 0) {
            suggestAdapter.clear();
            suggestAdapter.addAllItems(assets);
            suggestAdapter.notifyDataSetChanged();
        }
    }

}
