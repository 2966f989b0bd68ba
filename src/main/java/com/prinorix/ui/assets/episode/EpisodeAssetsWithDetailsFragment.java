package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.ui.utils.WrapGridLayoutManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

/**
 * Shows an episode's assets with an extra subtitle line under the title. The image is 16:9 across
 * the full screen width, and options sit in a two-column grid. The subtitle view is found and
 * given its font in onCreateView. It gets its text in onViewCreated, after the base class has run,
 * from the episode's meta data.
 */
public class EpisodeAssetsWithDetailsFragment extends BaseEpisodeAssetsFragment {

    public static EpisodeAssetsWithDetailsFragment newInstance (Video episode) {
        EpisodeAssetsWithDetailsFragment fragment = new EpisodeAssetsWithDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable("param_episode", episode);
        fragment.setArguments(args);

        return fragment;
    }

    private TextView tvSubTitle;

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assets_episode_with_detail, container, false);

        // The view is found here so it already exists when onViewCreated sets its text.
        tvSubTitle = view.findViewById(R.id.tvSubTitle);
        Utils.applyFont(tvSubTitle, secondaryFont);

        return view;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Light style: a translucent white backing behind the show frame and a matching
        // description colour.
        if (assetUseLightStyle) {
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
            tvDescription.setTextColor(textColorLightStyle);
        }

        // The episode must be set by the time super.onViewCreated returns, because its meta is
        // read here.
        tvSubTitle.setText(StringUtils.getSubtitle(getContext(), episode.getMeta()));
    }

    @Override
    RecyclerView.LayoutManager getOptionsLayoutManager () {
        return new WrapGridLayoutManager(getContext(), 2);
    }

    @Override
    protected void setUpShowImage (View view) {
        final int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Same sizing as the phone layout: 1080 px wide gives 67*9 = 603 px high.
        int ivHeight = (width / 16) * 9;
        showImageView.getLayoutParams().height = ivHeight;
    }
}
