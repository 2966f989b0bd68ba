/*
 * Shows one row of search results for a single content type inside the search screen. onCreate
 * reads the title, search key and optional video type from the arguments and creates a Row tagged
 * "search". onViewCreated finds the header and sets up a title that starts hidden. Subclasses
 * implement sendRequest(offset) and pass each response to onDataReceived. That method appends the
 * items, turns paging on or off, shows or hides the row, and reports success or failure to
 * searchCompletedListener. SearchFragment assigns that listener before committing the row.
 */
package com.prinorix.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESObject;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;

import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

abstract public class BaseSearchListFragment extends TvListFragment {
    /**
     * Argument keys shared by the subclasses' newInstance factories, so both sides read and write
     * the same Bundle entries.
     */
    protected static final String PARAM_TITLE = "param_title";
    protected static final String PARAM_KEY = "param_key";
    protected static final String PARAM_VIDEO_TYPE = "param_video_type";

    private String title;
    protected String key;
    protected String videoType;
    private TextView tvTitle;
    protected Row row;
    protected int homeRowTitleColor;
    protected View rowHeaderView;
    /**
     * May be null. Every call site checks it before reporting a search outcome.
     */
    protected SearchFragment.OnSearchCompletedListener searchCompletedListener;

    public BaseSearchListFragment() {

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // theme is an inherited Optional. If no theme is present the colour is 0, but setUpTitle
        // then uses white instead.
        homeRowTitleColor = theme.map(Theme::getHomeRowTitleColor).orElse(0);
        if (getArguments() != null) {
            title = getArguments().getString(PARAM_TITLE);
            key = getArguments().getString(PARAM_KEY);
            // videoType is only assigned when the argument exists. Rows built without a type, such
            // as books or games, leave it null.
            if (getArguments().getString(PARAM_VIDEO_TYPE) != null)
                videoType = getArguments().getString(PARAM_VIDEO_TYPE);
        }
        // A fresh Row is created for every fragment instance. It is attached to the adapter in
        // setUpAdapter and again before each batch of items in onDataReceived.
        row = new Row();
        row.setSection("search");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressWarnings("ConstantConditions") View view = inflater.inflate(R.layout.fragment_row_list, container, false);
        return view;
    }

    @Override
    protected boolean isAssetsList() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rowHeaderView = view.findViewById(R.id.layoutRowHeader);
        setUpTitle(view);
    }

    @Override
    public void updateParentFooter() {
        // Posts a footer event only when the adapter is a BaseItemsAdapter and has a selected
        // item, because Optional.map drops a null selection. SearchFragment forwards the event to
        // the TV strategy while it is resumed.
        Optional.ofNullable(adapter).filter(a -> a instanceof BaseItemsAdapter)
                .map(a-> (BaseItemsAdapter) a)
                .map(BaseItemsAdapter::getSelectedItem)
                .ifPresent(o-> EventBus.getDefault().post(new UpdateFooterEvent(o)));
    }

    @SuppressWarnings("ConstantConditions")
    private void setUpTitle(View view) {
        FontManager.Font font = App.graph().fontManager().getNavTitleFont();

        tvTitle = view.findViewById(R.id.row_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
            tvTitle.setTypeface(font.getTypeFace());
            tvTitle.setTextSize(font.getSize());
            // White is used on TV or when no theme is available. Otherwise the theme's home row
            // title colour is used.
            if (theme == null || !theme.isPresent() || Common.isTV()){
                tvTitle.setTextColor(Color.WHITE);
            }else {
                tvTitle.setTextColor(homeRowTitleColor);
            }
            tvTitle.setPadding(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
            ConfigurationManager.setShadowLayer(tvTitle);
            // The title stays hidden until onDataReceived gets a non-empty page, so rows with no
            // results show no heading.
            tvTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setUpAdapter() {
        // generalShowDetails takes precedence. Otherwise the base TvListFragment adapter is used.
        if (generalShowDetails) {
            adapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                    .showDetailsBellow(true)
                    .wideScreenMode(true)
                    .isInAssets(false).build());
        } else {
            super.setUpAdapter();
        }
        // Both branches leave adapter non-null, so the row can be attached here.
        adapter.setRow(row);
    }

    /**
     * When empty, both the header and the whole fragment view are hidden. When not empty, both are
     * shown. It does nothing once the view is gone.
     */
    protected void checkEmptyResult(boolean isEmpty) {
        if (getView() != null) {
            CODESViewUtils.setVisibility(rowHeaderView, isEmpty ? View.GONE : View.VISIBLE);
            CODESViewUtils.setVisibility(getView(), !isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLoginAlert(int messageResId, int analyticsEventResId) {
        DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialog, which) -> {
            AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
            redirectToNav("loginregister");
        });
    }

    /**
     * Does nothing for generic search rows. SearchEpisodeListFragment overrides it to open a
     * description.
     */
    @Override
    protected void openInfo(CODESObject item) {}

    /**
     * Called once per page from sendRequest. A non-empty page returns early after reporting true.
     * An empty page, or a DataRequestException from getData, falls through to hide the row and
     * report false.
     */
    protected void onDataReceived(ContentResponseContainer<? extends CODESObject> response){
        try {
            hideProgress();
            List<? extends CODESObject > episodes = response.getData().getObjects();
            if (episodes.size() > 0) {
                CODESViewUtils.setVisibility(getView(), View.VISIBLE);
                CODESViewUtils.setVisibility(tvTitle, View.VISIBLE);

                adapter.setRow(row);
                adapter.addAllItems(episodes);
                // Paging stays on while fewer items are loaded than the server's total. For
                // example, 20 loaded of 45 enables load-more; 45 of 45 disables it.
                adapter.setLoadMoreNeeded(adapter.size() < response.getData().getTotalResults(), this);
                adapter.notifyDataSetChanged();
                // Right after adding a non-empty page the size is above zero, so this normally
                // makes the header and view visible.
                checkEmptyResult(adapter.size() == 0);
                if (searchCompletedListener != null)
                    searchCompletedListener.onSearchCompleted(true);
                return;
            }else{
                Timber.w("list objects for search show is empty");
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
        // Reached for an empty page or a failed response. A later empty page hides a row that
        // earlier pages had already filled.
        CODESViewUtils.setVisibility(getView(), View.GONE);
        checkEmptyResult(true);
        if (searchCompletedListener != null)
            searchCompletedListener.onSearchCompleted(false);
    }
}
