/*
 * Pages through station search results. newInstance stores a title and key as arguments.
 * sendRequest passes each offset to the API client's station search, handing results to
 * onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchStationsListFragment extends BaseSearchListFragment {

    public static SearchStationsListFragment newInstance(String title, String key) {
        SearchStationsListFragment fragment = new SearchStationsListFragment();

        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int offset) {
        // The graph, the client and the key must all be non-null, or no request is made.
        if (App.graph() != null && App.graph().apiClient() != null && key != null) {
            // The offset is sent so that each call asks for the page starting there.
            App.graph().apiClient().searchStation(key, offset, this::onDataReceived);
        }
    }
}
