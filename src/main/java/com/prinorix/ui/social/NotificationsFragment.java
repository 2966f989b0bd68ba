/*
 * Shows the "notifications" section from configuration in a pager. onCreate takes the section and
 * its title, and onViewCreated updates the toolbar and builds the content.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;

public class NotificationsFragment extends BasePagerSectionFragment {

    public NotificationsFragment() {
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If configuration has no "notifications" section, section and title stay as the base
        // class left them, and setUpContent is still called.
        ConfigurationManager.getSection("notifications")
                .ifPresent(section -> {
                    this.section = section;
                    title = section.getTitle();
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_column_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onUpdateToolBar();

        setUpContent();
    }
}
