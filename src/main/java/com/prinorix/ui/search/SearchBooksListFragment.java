/*
 * A search result row for books. newInstance stores the title and key. sendRequest asks the API
 * client's searchBook for the page at the given offset and hands the reply to onDataReceived. No
 * request is sent when the graph, the client or the key is null.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchBooksListFragment extends BaseSearchListFragment {


    public SearchBooksListFragment() {

    }

    public static SearchBooksListFragment newInstance(String title, String searchKey) {
        SearchBooksListFragment fragment = new SearchBooksListFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_KEY, searchKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int offset) {
        if (App.graph() != null && App.graph().apiClient() != null && key != null) {
            // The offset is sent so that each call asks for the page starting there.
            App.graph().apiClient().searchBook(key, offset, this::onDataReceived);
        }
    }

}
