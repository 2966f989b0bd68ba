/*
 * Builds the landscape and TV header, where the playing video sits in a player container beside a
 * metadata panel. Once the view exists, it observes the segments and playing-content data to keep
 * the panel current. Section updates size the player container from the video's aspect ratio. A
 * header tap either switches a matching running PlaybackFragment to full screen or swaps in a new
 * child one under the "PlaybackFragment" tag, and stopVideo removes it; that tag ties these steps
 * together.
 */
package com.prinorix.playback.header;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.ui.view.custom.ContentMetadataView;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Size;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class LandscapeHeaderFragment extends VideoHeaderFragment {

    private ContentMetadataView contentMetadataView;
    private View playerContainerView;
    private ImageView expandLinearPlayerImage;
    private TextView expandLinearPlayerLabel;

    public LandscapeHeaderFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_header, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentMetadataView = view.findViewById(R.id.layout_content_metadata);

        // Light-style themes get a white metadata background; otherwise the layout's own
        // background stays.
        if(theme != null && (boolean) theme.map(Theme::isLinearUseLightStyle).orElse(false)){
            contentMetadataView.setBackgroundColor(Color.WHITE);
        }

        playerContainerView = view.findViewById(R.id.view_player_container);
        // Any segment change refreshes the details, which prefer the current segment over the
        // playing content.
        VideoSegmentsLiveData.instance().observe(getViewLifecycleOwner(), segmentsData -> this.updateDetails());

        PlayingContentLiveData.instance()
                .observe(getViewLifecycleOwner(), content -> {

                    // Pairs the new content with whatever segment is current when it arrives.
                    final CODESContentObject segment = VideoSegmentsLiveData.instance().getCurrentSegment();
                    contentMetadataView.updateParent(content, segment);
                });


        expandLinearPlayerImage = view.findViewById(R.id.expand_linear_player_image);

        expandLinearPlayerLabel = view.findViewById(R.id.expand_linear_player_label);
        // Null-checked because the lookup can fail, so font and shadow are applied only when the
        // label exists.
        if (expandLinearPlayerLabel != null){
            FontManager.Font font = App.graph().fontManager().getPrimaryFont();
            Utils.applyFont(expandLinearPlayerLabel, font);

            ConfigurationManager.setShadowLayer(expandLinearPlayerLabel);
        }

        // The expand hint is shown only on TV, and only when both views are present.
        if (expandLinearPlayerLabel != null && expandLinearPlayerImage != null && Common.isTV()) {
            expandLinearPlayerImage.setVisibility(View.VISIBLE);
            expandLinearPlayerLabel.setVisibility(View.VISIBLE);
        }
    }

    private void updateDetails(){
        final CODESContentObject segment = VideoSegmentsLiveData.instance().getCurrentSegment();

        // Falls back to the playing content when no segment is current; that value can itself be
        // null.
        final CODESContentObject content = segment == null ? PlayingContentLiveData.instance().getValue() : segment;
        contentMetadataView.updateDetails(content);
    }

    @Override
    public void updateSection(@NonNull Section section, @NonNull Size size) {
        super.updateSection(section, size);

        final Optional<Video> videoOptional = ConfigurationManager.getSectionVideoHeader(section);
        updateLayoutSize(size, videoOptional);
    }

    private void updateLayoutSize(Size size, Optional<Video> videoOptional){

        // Outside landscape and TV, the container takes the full width it is given.
        int playerContainerWidth = size.getWidth();

        if(Common.isLandscapeOrientation() || Common.isTV()){
            // falls back to 16:9 when the video has no thumbnail format
            final float playerAspectRatio = videoOptional
                    .map(CODESContentObject::getThumbnailFormat)
                    .map(ThumbnailFormat::getAspectRatio)
                    .orElse(1.7777778F);
            // Width follows from height: a 540-pixel height with the 16:9 fallback gives 540 ×
            // 1.7777778 ≈ 960.00001, truncated to 960.
            playerContainerWidth = (int) (size.getHeight() * playerAspectRatio);
        }

        playerContainerView.getLayoutParams().width = playerContainerWidth;
    }

    @Override
    public void animateVisibility(boolean isShown) {
    }

    public void playerDidChangeToFullscreenMode() {
        // Hides the TV expand hint while the player is full screen; resetState shows it again
        // under the same condition.
        if (expandLinearPlayerLabel != null && expandLinearPlayerImage != null && Common.isTV()) {
            expandLinearPlayerImage.setVisibility(View.GONE);
            expandLinearPlayerLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        if (expandLinearPlayerLabel != null && expandLinearPlayerImage != null && Common.isTV()) {
            expandLinearPlayerImage.setVisibility(View.VISIBLE);
            expandLinearPlayerLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopVideo() {
        // The base call marks the state stopped before the player is torn down.
        super.stopVideo();

        Fragment fragment = getChildFragmentManager().findFragmentByTag("PlaybackFragment");
        if(fragment instanceof PlaybackFragment) {
            // Synchronous removal, so the container is empty as soon as this returns.
            getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }

        // Re-enables the button that onClickHeaderButton disabled when it started playback.
        headerButton.setClickable(true);
    }

    @Override
    public void onClickHeaderButton(){
        Fragment fragment = getChildFragmentManager().findFragmentByTag("PlaybackFragment");
        // Reuses the player only when ContentManager reports this video as the current linear one
        // and a player fragment is attached; otherwise the player is replaced.
        if(ContentManager.isCurrentLinearVideo(video) && fragment instanceof PlaybackFragment){
            ((PlaybackFragment) fragment).toFullScreenMode();
        } else {
            if(fragment != null) {
                // The old child player is removed at once, so the new one added below can take the
                // same tag.
                getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }

            // Stays unclickable until stopVideo re-enables it; the add below is committed
            // asynchronously.
            headerButton.setClickable(false);
            getChildFragmentManager().beginTransaction().add(R.id.view_player_container, PlaybackFragment.newInstance(video, 0), "PlaybackFragment").commitAllowingStateLoss();
        }
        // The base call removes any "PlaybackFragment" from the activity's fragment manager, not
        // this child one, and marks the state playing.
        super.onClickHeaderButton();
    }

}
