/*
 * Base for the video header shown above a section, choosing a landscape or portrait variant by
 * device and orientation. It holds the video to play, the section, and a simple playing or stopped
 * state. It wires the header button's tap to onClickHeaderButton, which subclasses extend before
 * calling up. The section survives recreation through the saved instance state.
 */
package com.prinorix.playback.header;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.Size;

import java8.util.Optional;

import timber.log.Timber;

public abstract class VideoHeaderFragment extends BaseFragment {
    public static final String TAG = "VideoHeaderFragment";
    private static final String PARAM_SECTION = "section";

    public static VideoHeaderFragment newInstance(){
        // Chosen at the moment of the call; TV always gets the landscape variant.
        if(Common.isTV() || Common.isLandscapeOrientation()){
            return new LandscapeHeaderFragment();
        }else{
            return new PortraitHeaderFragment();
        }
    }

    private Section section;
    /**
     * Starts stopped; in this class, only onClickHeaderButton sets PLAYING and only stopVideo sets
     * STOPPED.
     */
    private State state = State.STOPPED;

    /**
     * Package-private so the subclasses can hide, disable or reload it; it is set in
     * onViewCreated.
     */
    ImageView headerButton;

    /**
     * Null until updateVideo runs; the subclasses pass it to their players on a tap.
     */
    Video video;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        if(savedInstanceState != null) {
            // Restored here only on recreation; a fresh fragment waits for updateSection.
            section = (Section) savedInstanceState.getSerializable(PARAM_SECTION);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated");

        headerButton = view.findViewById(R.id.button_header);
        headerButton.setOnClickListener(v -> onClickHeaderButton());
    }

    public abstract void animateVisibility(boolean isShown);

    public void updateSection(@NonNull Section section, @NonNull Size size){
        this.section = section;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable(PARAM_SECTION, section);
        super.onSaveInstanceState(outState);
    }

    public void updateVideo(@NonNull Video video){
        Timber.d("updateVideo %s", video);
        this.video = video;

        // Must run after onViewCreated, since the thumbnail is loaded into headerButton; an empty
        // URL leaves the button image unchanged.
        if(!TextUtils.isEmpty(video.getThumbnailUrl())) {
            App.graph().imageManager().displayImage(video.getThumbnailUrl(), headerButton);
        }
    }

    public void onClickHeaderButton(){
        // Only a CODESMainActivity host is searched; with no activity or another type, nothing is
        // removed.
        Optional.ofNullable(getActivity())
                .filter(activity -> activity instanceof CODESMainActivity)
                .map(activity -> (CODESMainActivity) activity)
                .map(CODESMainActivity::getSupportFragmentManager)
                .ifPresent(this::removeFragment);

        state = State.PLAYING;
    }

    private void removeFragment(FragmentManager fm){
        Fragment fragment = fm.findFragmentByTag("PlaybackFragment");
        Timber.d("removeFragment %s", fragment);
        if(fragment != null) {
            // Removed synchronously and allowed after state is saved, so the old player is gone
            // before the state becomes PLAYING.
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    public void stopVideo(){
        state = State.STOPPED;
    }

    public void pauseVideo(){
    }

    public void resetState() {
    }

    public void resumeVideo() {
    }

    public boolean checkState(@NonNull State state){
        return this.state == state;
    }

    public enum State{
        PLAYING,
        PAUSED,
        STOPPED
    }
}
