/*
 * Shows an episode's assets in a phone layout: a 16:9 header image sized from the screen width,
 * options in a two-column grid, and an info panel that opens and closes with a blur overlay. The
 * subclass supplies the layout, the options layout manager and the image sizing to
 * BaseEpisodeAssetsFragment. It wires the info toggle only after super.onViewCreated has run. The
 * three toggle methods share the panel, button and blur view fields, so each change of state sets
 * all three together.
 */
package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.ui.utils.WrapGridLayoutManager;
import com.prinorix.utils.CODESViewUtils;

public class EpisodeAssetsFragment extends BaseEpisodeAssetsFragment {

    private View showInfoLayout;
    private View showInfoButton;
    private View showBlurView;

    /**
     * The episode travels in the arguments Bundle rather than a constructor, so the framework can
     * recreate the fragment with it.
     */
    public static EpisodeAssetsFragment newInstance (Video episode) {
        EpisodeAssetsFragment fragment = new EpisodeAssetsFragment();

        Bundle args = new Bundle();
        args.putSerializable("param_episode", episode);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_episode_assets, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showInfoLayout = view.findViewById(R.id.showsInfoLayout);
        setBackgroundShadow(showInfoLayout);
        showInfoButton = view.findViewById(R.id.info);
        showBlurView = view.findViewById(R.id.blurViewShow);

        CODESViewUtils.setOnClickListener(showInfoButton, v -> infoClick());

        CODESViewUtils.applyPressedEffect(showInfoButton);

        // The panel starts hidden with the button showing, so the first tap on the button opens
        // the panel.
        hideInfoLayout();
        CODESViewUtils.setVisibility(view.findViewById(R.id.bottomAssetsDivider), View.GONE);
    }

    @Override
    RecyclerView.LayoutManager getOptionsLayoutManager () {
        return new WrapGridLayoutManager(getContext(), 2);
    }

    @Override
    protected void setUpShowImage (View view) {
        // Resources.getSystem() reports the whole device screen, not this fragment's bounds.
        final int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Integer division truncates before the multiply: a 1080 px width gives 1080/16 = 67, then
        // 67*9 = 603, not 607.5.
        int ivHeight = (width / 16) * 9;
        showImageView.getLayoutParams().height = ivHeight;
    }

    private void infoClick () {
        // The null guard covers a tap before onViewCreated has found the panel, or a layout
        // without it.
        if (showInfoLayout != null) {
            if (showInfoLayout.getVisibility() == View.VISIBLE)
                hideInfoLayout();
            else
                showInfoLayout();
        }
    }

    private void hideInfoLayout () {
        CODESViewUtils.setVisibility(showInfoLayout, View.GONE);
        CODESViewUtils.setVisibility(showInfoButton, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.GONE);
    }

    private void showInfoLayout () {
        CODESViewUtils.setVisibility(showInfoButton, View.GONE);
        // The open panel gets its own click listener, so tapping it calls infoClick again, which
        // sees VISIBLE and hides it.
        CODESViewUtils.setOnClickListener(showInfoLayout, v -> infoClick());
        CODESViewUtils.setVisibility(showInfoLayout, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.VISIBLE);
    }
}
