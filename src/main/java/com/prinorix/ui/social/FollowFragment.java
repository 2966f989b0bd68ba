/*
 * Shows one user's followers or following list using the "followers_info" section from
 * configuration. onCreate reads the arguments, titles that section for the chosen display type and
 * writes the user's primary id into each row's parameters. onViewCreated then applies the theme
 * background, pushes the section title to the toolbar and hosts a pager child fragment built on
 * the section. The display type also decides which pager page the child opens on.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prinorix.R;
import com.prinorix.entity.UserInfo;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.base.CODESBaseSectionFragment;
import com.prinorix.ui.base.pager.CODESPagerFragment;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

public class FollowFragment extends CODESBaseSectionFragment {

    /**
     * The bundle keys written by newInstance and read back in onCreate; the two must stay in step.
     */
    private static final String KEY_DISPLAY_TYPE = "key_display_type";
    private static final String KEY_USER_INFO = "key_user_info";

    /**
     * Keeps this default only when the fragment has no arguments bundle at all.
     */
    private DisplayType displayType = DisplayType.FOLLOWERS;
    private UserInfo userInfo;

    public FollowFragment() {
    }

    /**
     * Puts the user and type into the arguments so that they are still there when the framework
     * recreates the fragment through the empty constructor.
     */
    public static FollowFragment newInstance(UserInfo userInfo, DisplayType type) {
        FollowFragment fragment = new FollowFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DISPLAY_TYPE, type);
        args.putSerializable(KEY_USER_INFO, userInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            displayType = (DisplayType) arguments.getSerializable(KEY_DISPLAY_TYPE);
            userInfo = (UserInfo) arguments.getSerializable(KEY_USER_INFO);
        }

        // The title and the row parameters are set on the returned section object itself, and that
        // object becomes this fragment's section.
        ConfigurationManager.getSection("followers_info")
                .ifPresent(section -> {
                    this.section = section;
                    // getTitle reads string resources, which works here because the fragment is
                    // already attached during onCreate.
                    this.section.setTitle(getTitle());

                    // The id is written only when there is a user with a primary id and the
                    // section has rows; otherwise the rows keep their configured parameters.
                    if (userInfo != null && userInfo.getPrimaryId() != null &&
                            this.section.getItems() != null) {
                        for (Row row : this.section.getItems()) {
                            // Rows without a parameters object are skipped rather than given a new
                            // one.
                            if (row.getParameters() != null) {
                                row.getParameters().put("id", userInfo.getPrimaryId());
                            }
                        }
                    }

                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_column_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        theme.ifPresent(theme -> {
            if (getContext() != null) {
                String appBackground = theme.getAppBackground(getContext());
                if (appBackground != null) {
                    Utils.setBackground(getContext(), view, appBackground);
                }
            }
        });

        // If "followers_info" was not found in onCreate, section is still unset here and there is
        // no content to show.
        if (section == null) {
            return;
        }
        // This is the title set from getTitle in onCreate, now passed to the toolbar.
        title = section.getTitle();
        onUpdateToolBar();

        setUpContent(section);
    }

    private String getTitle() {
        // Maps FOLLOWERS to the capitalized "followers" string and FOLLOWING to the capitalized
        // "following" string; the empty string is returned only if neither case matches.
        switch (displayType) {
            case FOLLOWERS: {
                return StringUtils.capitalize(getString(R.string.followers));
            }
            case FOLLOWING: {
                return StringUtils.capitalize(getString(R.string.following));
            }
        }
        return "";
    }

    private void setUpContent(Section section) {
        Fragment fragment =
                CODESPagerFragment.newInstance(section, displayType == DisplayType.FOLLOWING ? 1 : 0);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace clears whatever already sits in columns_content, so running this again after a
        // view recreation does not stack a second pager.
        ft.replace(R.id.columns_content, fragment).commit();
    }

    public enum DisplayType {
        FOLLOWERS, FOLLOWING
    }
}
