/*
 * Shows the thumbnail of the previous or next content as a side page of the portrait header pager.
 * The page slot comes from saved state or the arguments in onCreate. Once the view exists, the
 * fragment observes the shared segments data and redraws the image on each change. The slot is
 * written back on save, so a recreated page keeps its side.
 */
package com.prinorix.playback.header;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.ui.base.BaseFragment;

import java8.util.Optional;

public class HeaderPageImageFragment extends BaseFragment {
    private static final String PARAM_POSITION = "position";
    public static final String TAG = "HeaderPageImageFragment";

    private ImageView playerImageView;

    /**
     * Page slot, compared against HeaderPagerAdapter.POSITION_NEXT; any other value shows the
     * previous item.
     */
    private int position = 0;

    public static HeaderPageImageFragment newInstance(int page) {

        HeaderPageImageFragment fragment = new HeaderPageImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_POSITION, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_video_header, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments. orElse applies only when both bundles are null,
        // while a bundle without the key yields getInt's default 0, which is the previous slot.
        position =  Optional.ofNullable(savedInstanceState)
                .or(() -> Optional.ofNullable(getArguments()))
                .map(bundle -> bundle.getInt(PARAM_POSITION))
                .orElse(HeaderPagerAdapter.POSITION_PREVIOUS);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playerImageView = view.findViewById(R.id.image_player);
        if(getActivity() != null){
            // Observed with the view lifecycle as owner, so the observer is removed when this
            // fragment's view is destroyed.
            VideoSegmentsLiveData.instance()
                    .observe(getViewLifecycleOwner(), this::updateThumbnail);
        }
    }

    private void updateThumbnail(VideoSegmentsLiveData.SegmentsData segmentsData){
        // A null segments value leaves the Optional empty, so the image is not touched.
        final Optional<CODESContentObject> content = Optional.ofNullable(segmentsData)
                .<CODESContentObject>map(segments -> position == HeaderPagerAdapter.POSITION_NEXT ? segments.getNext() : segments.getPrevious());

        // An empty or missing URL is skipped, and the view keeps whatever image it already shows.
        content.
                map(CODESContentObject::getThumbnailUrl)
                .filter(thumbnailUrl -> !TextUtils.isEmpty(thumbnailUrl))
                .ifPresent(url -> App.graph().imageManager().displayImage(url, playerImageView));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable(PARAM_POSITION, position);
        super.onSaveInstanceState(outState);
    }
}
