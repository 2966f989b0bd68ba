/*
 * Shows search results as rows of a section. The search key and filter are passed as fragment
 * arguments and read back in onCreate. When the view is created, the key is placed in a
 * SearchViewLayout and the first search runs. Each later search comes through onSearch; every
 * search clears the rows, shows progress and asks the API client for a search section. The
 * callback swaps in the returned section, retitles the toolbar and redraws the rows, using the
 * section, title and textColor fields it inherits.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Nav;
import com.prinorix.manager.configuration.Section;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.CODESBaseSectionFragment;
import com.prinorix.utils.Utils;

import java8.util.Optional;

import timber.log.Timber;

public class SearchSectionRowsFragment extends CODESBaseSectionFragment implements SearchViewLayout.SearchListener {

    private static final String PARAM_KEY = "param_key";
    private static final String PARAM_FILTER = "param_filter";

    private String key;
    private String filter;

    private SearchViewLayout searchViewLayout;

    /**
     * Both values go into the argument Bundle under the same keys onCreate reads, so they survive
     * the fragment being recreated; either may be null.
     */
    public static SearchSectionRowsFragment newInstance(String key, String filter) {

        Timber.d("open Search Fragment: key %s, %s", key, filter);

        SearchSectionRowsFragment fragment = new SearchSectionRowsFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_KEY, key);
        args.putString(PARAM_FILTER, filter);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, key stays null and search() returns at once, so no request is ever
        // sent.
        if (getArguments() != null) {
            key = getArguments().getString(PARAM_KEY);
            filter = getArguments().getString(PARAM_FILTER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_row_search_section, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A placeholder Section with an empty Nav keeps section non-null until the first result
        // replaces it.
        section = new Section();
        section.setNav(new Nav());
        title = getString(R.string.search);

        onUpdateToolBar();

        searchViewLayout = view.findViewById(R.id.searchView);
        searchViewLayout.setOnSearchListener(this);

        // For dark text colours, black icons replace the platform icons that SearchViewLayout sets
        // by default.
        if (Utils.isDark(textColor)) {
            searchViewLayout.setCloseImageResource(R.drawable.ic_close_black_24dp);
            searchViewLayout.setSearchImageResource(R.drawable.ic_search_black_24dp);
        }

        // Setting the text fires the field's text watcher, so the close button appears when the
        // key is non-empty.
        searchViewLayout.setEditText(key);
        search();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchViewLayout.requestFocus();
    }

    @Override
    public void onSearch(String data) {
        // SearchViewLayout calls this on the keyboard's search action and when the field loses
        // focus while empty. An empty string still overwrites key, but search() then does nothing.
        key = data;
        search();
    }

    private void search() {
        // Null or empty keys return before progress is shown, so the rows already on screen stay.
        if (TextUtils.isEmpty(key)) return;

        showProgress();

        clearRows();

        // After a first result, the returned section's name goes with the next query. If section
        // or its name is null, "search" is sent instead.
        String sectionName = Optional.ofNullable(section).map(Section::getSection).orElse("search");

        App.graph().apiClient().getSearchSection(key, filter, sectionName, this::onSearchResult);
    }

    /**
     * getData may throw DataRequestException; then the old section and title stay but the rows
     * were already cleared. The finally block hides progress on both paths.
     */
    private void onSearchResult(@Nullable ResponseContainer<SectionContent> response) {
        try {
            section = response.getData();
            title = section.getTitle();
            onUpdateToolBar();
            updateRows();
        } catch (DataRequestException e) {
            e.printStackTrace();
        } finally {
            hideProgress();
        }
    }
}
