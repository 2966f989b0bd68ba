/*
 * Search page over a section. The section present at creation is kept as originalSection. Each
 * non-empty key triggers an API search whose result replaces the current section and refreshes the
 * pager, and an empty key restores the original section. Text from SearchViewLayout reaches
 * onSearch, which searches only when the text differs from the current key. Results go to an
 * existing child CODESPagerFragment tagged SEARCH_TAG when one exists; otherwise a new tagged
 * pager is set up.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Section;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.ui.base.pager.CODESPagerFragment;
import com.prinorix.ui.search.SearchViewLayout;
import com.prinorix.utils.Utils;

import java8.util.Optional;

import timber.log.Timber;

public class SearchSectionPageFragment extends BasePagerSectionFragment implements SearchViewLayout.SearchListener {

    private static final String TAG = SearchSectionPageFragment.class.getSimpleName();
    private static final String SEARCH_TAG = TAG + "_SEARCH";

    private static final String PARAM_KEY = "param_key";
    private static final String PARAM_FILTER = "param_filter";

    private SearchViewLayout searchViewLayout;

    private Optional<Section> originalSection = Optional.empty();
    private String key;
    private String filter;

    public SearchSectionPageFragment() {
    }

    /**
     * Writes the section and group index under literal keys rather than PARAM_KEY and
     * PARAM_FILTER, so key and filter stay null here and the first search call restores the
     * original section.
     */
    public static SearchSectionPageFragment newInstance(Section section, int groupIndex) {
        SearchSectionPageFragment searchSectionFragment = new SearchSectionPageFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        bundle.putInt("group_index", groupIndex);

        searchSectionFragment.setArguments(bundle);

        return searchSectionFragment;
    }

    public static SearchSectionPageFragment newInstance(String key, String filter) {
        Timber.d("open Search Fragment: key %s, %s", key, filter);

        SearchSectionPageFragment searchSectionFragment = new SearchSectionPageFragment();

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_KEY, key);
        bundle.putString(PARAM_FILTER, filter);

        searchSectionFragment.setArguments(bundle);

        return searchSectionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            key = getArguments().getString(PARAM_KEY);
            filter = getArguments().getString(PARAM_FILTER);
        }

        // Taken after super.onCreate, so it snapshots whatever section the base class prepared; a
        // null section gives an empty Optional, and empty keys then leave the content alone.
        originalSection = Optional.ofNullable(section);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_column_search_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onUpdateToolBar();
        // Content is built from the current section before the first search runs, so the page
        // shows something while a request is pending.
        setUpContent();

        searchViewLayout = view.findViewById(R.id.searchView);
        searchViewLayout.setOnSearchListener(this);
        // Dark text means a light background, so the black icons are used.
        if (Utils.isDark(textColor)) {
            searchViewLayout.setCloseImageResource(R.drawable.ic_close_black_24dp);
            searchViewLayout.setSearchImageResource(R.drawable.ic_search_black_24dp);
        }
        // Prefills the field with the starting key; search() then runs immediately with that key.
        searchViewLayout.setEditText(key);
        search();
    }

    @Override
    public void onSearch(String text) {
        // Repeating the same text sends no new request. With key null, empty text still counts as
        // new: key becomes "" and the original section is restored.
        if (!text.equals(key)) {
            key = text;
            search();
        }
    }

    private void search() {
        if (!TextUtils.isEmpty(key)) {
            showProgress();
            // The current section's getSection() value goes with the key and filter, and after an
            // earlier search that value comes from the last result.
            App.graph().apiClient().getSearchSection(key, filter, section.getSection(), this::onSearchResult);
        } else {
            originalSection.ifPresent(this::onSectionUpdated);
        }
    }

    /**
     * A DataRequestException is logged and ignored, leaving the previous content in place, and
     * progress is hidden in every case.
     */
    private void onSearchResult(ResponseContainer<SectionContent> response) {
        try {
            onSectionUpdated(response.getData());
        } catch (DataRequestException ignore) {
            ignore.printStackTrace();
        } finally {
            hideProgress();
        }
    }

    /**
     * The new section replaces the old one, then the title, toolbar and pager content are
     * refreshed from it in that order.
     */
    private void onSectionUpdated(Section section) {
        this.section = section;
        title = this.section.getTitle();
        onUpdateToolBar();

        updateContent();
    }

    private void updateContent() {
        // The result can arrive after the fragment is detached, and getChildFragmentManager cannot
        // be used then, so the update is dropped.
        if (isAdded()) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(SEARCH_TAG);
            if (fragment instanceof CODESPagerFragment) {
                ((CODESPagerFragment) fragment).updateContent(section);
            } else {
                // The pager is created under SEARCH_TAG so that later results find it and update
                // it in place instead of replacing it.
                this.setUpContent(SEARCH_TAG, true);
            }
        }
    }
}
