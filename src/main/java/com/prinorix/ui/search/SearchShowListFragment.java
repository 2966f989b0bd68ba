/*
 * Pages through show search results. newInstance stores a title and key as arguments. sendRequest
 * passes each requested offset to the API client's show search, and results flow to
 * onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchShowListFragment extends BaseSearchListFragment {

    public static SearchShowListFragment newInstance(String title, String key) {
        SearchShowListFragment fragment = new SearchShowListFragment();

        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void sendRequest(int offset) {
        // With no API client or a null key, nothing is sent and onDataReceived never fires.
        if (App.graph().apiClient() != null && key != null) {
            // The offset is sent so that each call asks for the page starting there.
            App.graph().apiClient().searchShow(key, offset, this::onDataReceived);
        }
    }
}
