/*
 * Supplies the pages of the portrait header pager: the playing video in the middle slot, with
 * image pages for previous and next content on either side. When single-channel mode is on, it
 * supplies only the video page. Instantiated fragments are tracked by position so callers can
 * reach the live instance.
 */
package com.prinorix.playback.header;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.playback.PlaybackFragment;

public class HeaderPagerAdapter extends FragmentStatePagerAdapter {
    public static final int POSITION_PREVIOUS = 0;
    public static final int POSITION_VIDEO;
    public static final int POSITION_NEXT = 2;

    /**
     * Read once when the class loads, so the page layout stays fixed for the life of the process.
     */
    public static final boolean singleChannelEnabled = VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled();

    private static final int COUNT_ITEMS;
    static {
        // In single-channel mode the video takes slot 0, equal to POSITION_PREVIOUS, and with a
        // count of 1 no image page is ever created.
        POSITION_VIDEO = singleChannelEnabled ? POSITION_PREVIOUS : 1;
        COUNT_ITEMS = singleChannelEnabled ? 1 : 3;
    }

    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private final Video video;

    HeaderPagerAdapter(@NonNull FragmentManager fm, @NonNull  Video video) {
        // Only the current page's fragment is resumed; the other pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.video = video;
    }

    @Override
    public Fragment getItem(int position) {
        if(position == POSITION_VIDEO) {
            return PlaybackFragment.newInstance(video, 0);
        }else{
            return HeaderPageImageFragment.newInstance(position);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the returned fragment, which can be a restored instance rather than a new one
        // from getItem.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    Fragment getInstanceFragment(int position) {
        // Returns null for a position that is not currently instantiated.
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return COUNT_ITEMS;
    }

}
