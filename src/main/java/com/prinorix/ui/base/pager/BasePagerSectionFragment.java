package com.prinorix.ui.base.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.CODESBaseSectionFragment;

/**
 * Section fragment hosting a CODESPagerFragment in R.id.columns_content. groupIndex picks the
 * header item to open, and 0 means nothing is pending.
 */
public class BasePagerSectionFragment extends CODESBaseSectionFragment {

    protected static final String PARAM_GROUP_INDEX = "group_index";

    protected int groupIndex = 0;
    protected int appColor;
    protected int postStatusAttributeColor;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        postStatusAttributeColor = theme.map(Theme::getPostStatusAttributeColor).orElse(0);
        Bundle args = getArguments();
        if (args != null) {
            // Missing key yields 0, which means no group.
            groupIndex = args.getInt(PARAM_GROUP_INDEX);
        }
    }


    /**
     * A non-zero index loads content at once; 0 only stores the value.
     */
    public void setUpPage(int groupIndex) {
        this.groupIndex = groupIndex;
        if (groupIndex != 0) {
            setUpContent();
        }
    }

    protected void setUpContent(String tag) {
        setUpContent(groupIndex, tag, false);
    }

    protected void setUpContent() {
        setUpContent(groupIndex, null, false);
    }

    protected void setUpContent(boolean force) {
        setUpContent(groupIndex, null, force);
    }

    protected void setUpContent(String tag, boolean force) {
        setUpContent(groupIndex, tag, force);
    }

    /**
     * Does nothing if the fragment is not attached. If a pager is already shown and force is
     * false, it is told to select the group instead of being replaced. The pending index is then
     * reset to 0, so the group is applied only once. Sections arrive from requests, so the commit
     * may come after the state was saved, and is then lost if the activity is restored.
     */
    private void setUpContent(int groupIndex, String tag, boolean force) {
        if (isAdded()) {
            Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.columns_content);
            if (!force && currentFragment instanceof CODESPagerFragment) {
                ((CODESPagerFragment) currentFragment).onClickHeaderItem(this.groupIndex);
            } else {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.columns_content, CODESPagerFragment.newInstance(section, groupIndex), tag)
                        .commitAllowingStateLoss();
            }
            this.groupIndex = 0;
        }
    }
}
