/*
 * Builds the portrait header, where a ViewPager holds the playing video between previous and next
 * preview pages. The pager stays hidden until a header tap creates a HeaderPagerAdapter, and
 * stopVideo drops it and brings the thumbnail button back. Swiping to a side page fades the pager
 * out and then routes to the next or previous item. Every segments update snaps the pager back to
 * the video page.
 */
package com.prinorix.playback.header;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.prinorix.R;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.utils.AnimationUtils;

public class PortraitHeaderFragment extends VideoHeaderFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private HeaderPagerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_portrait_video_header, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.pager_video);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.GONE);

        if(getActivity() != null) {
            VideoSegmentsLiveData.instance()
                    .observe(getActivity(), segmentsData -> {
                        // onPageSelected ignores the video page, so this reset never routes.
                        viewPager.setCurrentItem(HeaderPagerAdapter.POSITION_VIDEO,false);
                    });
        }
    }

    public void onDestroyView() {
        if(viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroyView();
    }

    private void setAdapter(){
        viewPager.setAdapter(adapter);
        // With a null adapter, the pager is hidden and the header button shown. A real adapter
        // always has more pages than the video slot's index: 3 > 1, or 1 > 0 in single-channel
        // mode.
        if(adapter != null && adapter.getCount() > HeaderPagerAdapter.POSITION_VIDEO){
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(HeaderPagerAdapter.POSITION_VIDEO);
            headerButton.setVisibility(View.GONE);
        }else{
            viewPager.setVisibility(View.GONE);
            headerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopVideo() {
        super.stopVideo();
        // Clearing the adapter before setAdapter tears down the pager's pages and restores the
        // thumbnail button.
        adapter = null;
        setAdapter();
    }

    @Override
    public void animateVisibility(boolean isShown) {
        if(isShown && viewPager.getAlpha() != 1) {
            AnimationUtils.setAlphaAnimation(viewPager, 1, 0, null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Side pages fade the pager and route only once the animation ends. In single-channel mode
        // the video slot equals POSITION_PREVIOUS, so the method returns here and nothing routes.
        if(position == HeaderPagerAdapter.POSITION_VIDEO){
            return;
        }
        AnimationUtils.setAlphaAnimation(viewPager, 0, 1000, () -> {
            if(position == HeaderPagerAdapter.POSITION_NEXT){
                RoutingManager.route("local", "next");
            }else if(position == HeaderPagerAdapter.POSITION_PREVIOUS){
                RoutingManager.route("local", "previous");
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public int getPagerPosition(){
        // Valid only after onViewCreated has set viewPager.
        return viewPager.getCurrentItem();
    }

    @Override
    public void onClickHeaderButton(){
        adapter = new HeaderPagerAdapter(getChildFragmentManager(), video);
        // Posted, so the pager is filled after the base call below has already removed any
        // activity-level PlaybackFragment.
        viewPager.post(this::setAdapter);
        super.onClickHeaderButton();
    }
}
