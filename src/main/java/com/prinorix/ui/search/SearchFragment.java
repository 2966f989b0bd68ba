/*
 * A search screen that hosts up to seven result rows: videos, shows, episodes, games, books,
 * stations and channels. onCreate picks a TV or touch strategy, which builds the view and reports
 * queries back through search(). Each query rebuilds the rows allowed by the filter. All of them
 * share one completion listener, which tracks whether any row found results and shows the empty
 * message after a delay. An initial key from the arguments is searched on the first resume.
 * Between resume and pause the fragment listens on the EventBus to pass footer updates to the TV
 * strategy.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.utils.FontManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class SearchFragment extends BaseToolsFragment implements TvSearchStrategy.TvSearchStrategyListener {

    public static final String TAG = "SearchFragment";
    private static final String PARAM_KEY = "param_key";
    private static final String PARAM_FILTER = "param_filter";

    /**
     * Set in onCreate when the arguments contain a non-empty key. onResume clears it after the
     * first search so later resumes do not repeat it.
     */
    private boolean shouldSearch = false;
    private String key;
    private boolean searchDisableStaticBack;
    ImageView staticBack;
    TextView emptyView;
    private String filter;
    /**
     * Reset to false for each new query. Once any row reports results it stays true until the next
     * query, and hasResults() returns it.
     */
    private boolean hasSearchResults = false;
    private Timer emptyResultsTimer = null;
    /**
     * Each row reports after every page. Trace for reports false, false, true: the first schedules
     * the empty-view timer, the second cancels and reschedules it, and the third cancels it and
     * hides the view. A later false cannot clear the flag because of the guard below.
     */
    private OnSearchCompletedListener searchCompletedListener = statusNewResults -> {

        if (!hasSearchResults) {
            hasSearchResults = statusNewResults;
        }
        if (emptyResultsTimer != null) {
            emptyResultsTimer.cancel();
            emptyResultsTimer = null;
        }

        if (!hasSearchResults) {
            // The TimerTask runs on the Timer's own thread, which is why showEmptyView posts to
            // the UI thread.
            emptyResultsTimer = new Timer();
            emptyResultsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showEmptyView();
                }
            }, 2000);
        } else {
            hideEmptyView();
        }
    };
    private SearchStrategy searchStrategy;

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance(String searchKey, String filter) {
        Timber.d("open Search Fragment: key %s, %s", searchKey, filter);
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KEY, searchKey);
        args.putString(PARAM_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when no theme is available. The same theme flag also chooses
        // DefaultSearchStrategy's background colour.
        searchDisableStaticBack = theme.map(Theme::getSearchDisableStaticBack).orElse(false);
        if (getArguments() != null) {
            key = getArguments().getString(PARAM_KEY);
            if (key != null && key.length() > 0) {
                shouldSearch = true;
            }
            filter = getArguments().getString(PARAM_FILTER);
        }

        // Both strategies receive !shouldSearch as showKeyboard, so the keyboard is requested only
        // when there is no initial key. The touch strategy gets an anonymous listener that
        // forwards toolbar updates and queries.
        if (Common.isTV()) {
            searchStrategy = new TvSearchStrategy(this, !shouldSearch, key);
        } else {
            searchStrategy = new DefaultSearchStrategy(new DefaultSearchStrategy.SearchStrategyListener(){
                @Override
                public void onUpdateToolbar(View toolbar) {
                    updateToolBar(toolbar);
                }

                @Override
                public void onSearch(String key) {
                    SearchFragment.this.search(key);
                }
            }, !shouldSearch, key);
        }
    }

    /**
     * Stores the query and rebuilds every row. updateLists reads getView(), so this needs the view
     * to exist.
     */
    private void search(String key){
        this.key = key;
        updateLists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = searchStrategy.onCreateView(inflater, container, savedInstanceState);
        title = getString(R.string.search);
        staticBack = view.findViewById(R.id.preBlurredBackground);
        // Hides the pre-blurred background image when the theme turns off the static background.
        if (searchDisableStaticBack) {
            staticBack.setVisibility(View.GONE);
        }

        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setText(R.string.no_content_search);
        applyFont(emptyView, App.graph().fontManager().getPrimaryFont());

        // Runs for the whole view even though DefaultSearchStrategy has already called it through
        // onUpdateToolbar.
        updateToolBar(view);
        // Lets the TV strategy place focus. The touch strategy ignores this call.
        searchStrategy.updateFocus();

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so footer events arrive only while
        // the screen is resumed.
        EventBus.getDefault().register(this);
        // The initial search runs here rather than in onCreate because updateLists needs the view
        // created in onCreateView.
        if (shouldSearch && key != null && key.length() > 0) {
            shouldSearch = false;
            search(key);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFooterUpdate(UpdateFooterEvent updateFooterEvent){
        // Only the TV strategy has a footer. For the touch strategy the event is ignored.
        if (searchStrategy instanceof TvSearchStrategy){
            ((TvSearchStrategy)searchStrategy).updateFooter(updateFooterEvent);
        }
    }

    /**
     * The filter is comma-separated and lowercased. For example, "Show,Episode" becomes
     * ["show","episode"], which keeps only the shows and episodes rows. A null filter leaves the
     * list empty, and that enables every row.
     */
    private void updateLists(){
        // Clearing the flag and the empty message first makes each query's results judged on their
        // own.
        hasSearchResults = false;
        hideEmptyView();
        List<String> filterList = new ArrayList<>();

        if (filter != null)
            filterList = Arrays.asList(filter.toLowerCase().split(","));

        View container = getView().findViewById(R.id.container_non_episodes);
        if (filterList.isEmpty() || filterList.contains("non_episode")) {
            container.setVisibility(View.VISIBLE);
            // The video-type strings "non_episode", "episode" and "linear" select which videos
            // SearchEpisodeListFragment requests.
            SearchEpisodeListFragment nonEpisode = SearchEpisodeListFragment.newInstance("Videos", key, "non_episode");
            // The listener is set on the field before the commit so the row can report from
            // onDataReceived.
            nonEpisode.searchCompletedListener = searchCompletedListener;
            // replace drops the previous row in this container, so each new query starts that row
            // from the first page.
            getChildFragmentManager().beginTransaction().replace(R.id.container_non_episodes, nonEpisode).commit();
        } else {
            container.setVisibility(View.GONE);
        }

        container = getView().findViewById(R.id.container_shows);
        if (filterList.isEmpty() || filterList.contains("show")) {
            container.setVisibility(View.VISIBLE);
            SearchShowListFragment showFragment = SearchShowListFragment.newInstance(getString(R.string.shows), key);
            showFragment.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_shows, showFragment).commit();
        } else {
            container.setVisibility(View.GONE);
        }

        // Same pattern as above: show the container and replace its row when allowed, otherwise
        // hide the container.
        container = getView().findViewById(R.id.container_episodes);
        if (filterList.isEmpty() || filterList.contains("episode")) {
            container.setVisibility(View.VISIBLE);
            SearchEpisodeListFragment episodesFragment = SearchEpisodeListFragment.newInstance(getString(R.string.episodes), key, "episode");
            episodesFragment.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_episodes, episodesFragment).commit();
        } else {
            container.setVisibility(View.GONE);
        }


        container = getView().findViewById(R.id.container_games);
        if (filterList.isEmpty() || filterList.contains("game")) {
            container.setVisibility(View.VISIBLE);
            SearchGameListFragment gameFragment = SearchGameListFragment.newInstance(getString(R.string.games), key);
            gameFragment.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_games, gameFragment).commit();
        } else {
            container.setVisibility(View.GONE);
        }


        container = getView().findViewById(R.id.container_books);
        if (filterList.isEmpty() || filterList.contains("book")) {
            container.setVisibility(View.VISIBLE);
            SearchBooksListFragment bookFragment = SearchBooksListFragment.newInstance(getString(R.string.books), key);
            bookFragment.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_books, bookFragment).commit();
        } else {
            container.setVisibility(View.GONE);
        }

        container = getView().findViewById(R.id.container_stations);
        if (filterList.isEmpty() || filterList.contains("station")) {
            container.setVisibility(View.VISIBLE);
            SearchStationsListFragment stationsFragment = SearchStationsListFragment.newInstance(getString(R.string.stations), key);
            stationsFragment.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_stations, stationsFragment).commit();
        } else {
            container.setVisibility(View.GONE);
        }

        container = getView().findViewById(R.id.container_channels);
        if (filterList.isEmpty() || filterList.contains("linear")) {
            container.setVisibility(View.VISIBLE);
            SearchEpisodeListFragment linear = SearchEpisodeListFragment.newInstance("Channels", key, "linear");
            linear.searchCompletedListener = searchCompletedListener;
            getChildFragmentManager().beginTransaction().replace(R.id.container_channels, linear).commit();
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private void applyFont(TextView view, FontManager.Font font) {
        view.setTypeface(font.getTypeFace());
        view.setTextSize(font.getSize());
        view.setTextColor(textColor);
        ConfigurationManager.setShadowLayer(view);
    }

    private void showEmptyView() {
        // Both checks matter because the timer can fire after the fragment has left its activity.
        if (emptyView != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> emptyView.setVisibility(View.VISIBLE));
        }
    }

    private void hideEmptyView() {
        if (emptyView != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> emptyView.setVisibility(View.GONE));
        }
    }


    @Override
    public void onSearch(String key) {
        search(key);
    }

    @Override
    public boolean hasResults() {
        return hasSearchResults;
    }

    /**
     * Rows call this with true when a page had items, and with false for an empty or failed page.
     */
    public interface OnSearchCompletedListener {
        void onSearchCompleted(boolean statusNewResults);
    }

}
