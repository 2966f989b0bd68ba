/*
 * Phone variant of the suggestion screen. It inflates its own layout and adds a small time label
 * that repeats each value given to updateTimeView. It also sets up four image buttons with press
 * effects and this fragment as their listener. The title and details follow the video size format
 * of the parent PlaybackFragment. onUpdateVideoSizeFormat is public, so it can be called again
 * when that format changes.
 */
package com.prinorix.playback.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

public class VideoSuggestionFragment extends AbstractSuggestionFragment {

    public static final String TAG = "VideoSuggestionFragment";

    private TextView smallTimeView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_suggestion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View viewArgument, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(viewArgument, savedInstanceState);
        smallTimeView = viewArgument.findViewById(R.id.view_small_time);
        setUpTextView(smallTimeView);
        // Applies the current size format as soon as the views exist.
        onUpdateVideoSizeFormat();
    }

    @Override
    void updateNextContainer(RoundRectLayout nextContainer) {
        super.updateNextContainer(nextContainer);
        // Runs after the base sizing. In landscape with format 0, the next container is set to 170
        // dp converted to pixels.
        if (Common.isLandscapeOrientation() && getCurrentVideoSizeFormat() == 0) {
            nextContainer.getLayoutParams().height = Utils.convertDpToPixels(170);
        }
    }

    @Override
    void setUpButtons(@NonNull View root) {
        setUpButton(root, R.id.view_continue_watching, R.drawable.button_play);
        // Both rewind buttons use the same drawable. Only the small one gets extra handling in
        // onClick here.
        setUpButton(root, R.id.view_small_rewind, R.drawable.rewind_button);
        setUpButton(root, R.id.view_rewind, R.drawable.rewind_button);
        setUpButton(root, R.id.btnHome, R.drawable.exit_button_left);
    }

    private void setUpButton(@NonNull View root, int viewId, int imageId) {
        ImageView view_play_image = root.findViewById(viewId);
        view_play_image.setImageResource(imageId);
        view_play_image.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(view_play_image);
    }

    private int getCurrentVideoSizeFormat() {
        if (getParentFragment() instanceof PlaybackFragment) {
            return ((PlaybackFragment) getParentFragment()).getVideoSizeFormat();
        } else {
            // Any other parent gives 2, which shows both the title and the details.
            return 2;
        }
    }

    public void onUpdateVideoSizeFormat() {
        // Format 1 hides both, 2 to 4 show both, and 0 shows only the title. Any other value
        // leaves the visibility unchanged.
        switch (getCurrentVideoSizeFormat()) {
            case 1:
                showTitle(false);
                showDetails(false);
                break;
            case 2:
            case 3:
            case 4:
                showTitle(true);
                showDetails(true);
                break;
            case 0:
                showTitle(true);
                showDetails(false);
                break;
        }
    }

    @Override
    public void onClick(@NonNull View viewArgument) {
        super.onClick(viewArgument);
        int id = viewArgument.getId();
        // The base handler runs first. The small rewind reaches the service only while bound.
        if (id == R.id.view_small_rewind && bound) {
            suggestService.rewindCurrentVideo();
        }
    }

    @Override
    void updateTimeView(int timeArgument) {
        super.updateTimeView(timeArgument);
        // The int is shown as decimal text, so 5 becomes "5".
        smallTimeView.setText(String.valueOf(timeArgument));
    }
}
