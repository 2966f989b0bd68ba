/*
 * Shows the current user's stats section. It uses the section it already has, or else requests one
 * from the API for the user's primary ID. The response callback stores the section, sets the
 * toolbar title from it and builds the content only when the section has items. A progress
 * indicator is shown before the request and hidden in a finally block after the response.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.utils.Utils;

public class StatsFragment extends BasePagerSectionFragment {
    /**
     * Holds 0 when no theme is present.
     */
    protected int menuBackgroundColor;

    public static StatsFragment newInstance() {
        StatsFragment fragment = new StatsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuBackgroundColor = theme.map(Theme::getMenuBackgroundColor).orElse(0);

        // The event is logged on every onCreate, including when the fragment is recreated.
        AnalyticsManager.logEvent(R.string.event_user_stats_loaded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title must be set before onUpdateToolBar so the toolbar shows the section title.
        if (section != null) {
            title = section.getTitle();
        }

        onUpdateToolBar();

        theme.ifPresent(theme -> {
            if (getContext() != null) {
                String background = theme.getAppBackground(getContext());
                if (background != null) {
                    Utils.setBackground(getContext(), view, background);
                }
            }
        });

        // A section already present is shown at once; the network request is made only when none
        // is set.
        if (section == null) {
            sendRequest();
        } else {
            setUpContent();
        }
    }

    private void sendRequest() {
        showProgress();

        // The request is sent only when user info is available; onDataReceived is the callback.
        UserInfoLiveData.instance().getUserInfo().ifPresent(userInfo -> App.graph().apiClient().getUserStatsSection(
                userInfo.getPrimaryId(),
                this::onDataReceived));
    }

    private void onDataReceived(ResponseContainer<SectionContent> data) {
        try {
            // getData can throw DataRequestException. The error is printed, and the finally block
            // still hides the progress indicator.
            Section section = data.getData();
            if (section != null) {
                this.section = section;
                title = section.getTitle();
                onUpdateToolBar();

                // An empty or null item list still sets the title, but no content is built.
                if (section.getItems() != null && !section.getItems().isEmpty()) {
                    setUpContent();
                }
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        } finally {
            hideProgress();
        }
    }
}
