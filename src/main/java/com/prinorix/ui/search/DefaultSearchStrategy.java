/*
 * Builds the non-TV search view from search_fragment and lets the listener adjust the toolbar.
 * Typed queries from SearchViewLayout go back to the listener through onSearch. It can also open
 * the keyboard and pre-fill the field with the initial key.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

public class DefaultSearchStrategy implements SearchStrategy, SearchViewLayout.SearchListener {

    private boolean showKeyboard;
    private String key;
    private SearchViewLayout searchView;
    private SearchStrategyListener listener;

    public DefaultSearchStrategy(SearchStrategyListener listener, boolean showKeyboard, String key) {
        this.listener = listener;
        this.showKeyboard = showKeyboard;
        this.key = key;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        if (listener != null) {
            listener.onUpdateToolbar(view);
        }
        searchView = view.findViewById(R.id.searchView);
        // When the theme's flag is true, the background is opaque light grey (0xFFefefef). When
        // the flag is false or no theme exists, it is 0, which is transparent.
        searchView.setBackgroundColor(ConfigurationManager.getTheme().map(Theme::getSearchDisableStaticBack).map(v->v?0xFFefefef:0).orElse(0));
        searchView.setOnSearchListener(this);

        // SearchFragment passes showKeyboard as true only when it has no initial key to search. TV
        // never opens the keyboard here.
        if (!Common.isTV() && showKeyboard) {
            Utils.showKeyboard(searchView);
        }

        // Only a non-empty key that Common.isNumeric rejects is shown in the field. A numeric key
        // is not written into the search text.
        if (key != null && key.length() > 0 && !Common.isNumeric(key))
            searchView.setEditText(key);
        return view;
    }

    @Override
    public void updateFocus() {

    }

    @Override
    public void onSearch(String query) {
        if (listener != null) {
            listener.onSearch(query);
        }
    }


    public interface SearchStrategyListener {
        void onUpdateToolbar(View view);
        void onSearch(String key);
    }
}
