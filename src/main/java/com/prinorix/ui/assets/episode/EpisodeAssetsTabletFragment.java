/*
 * Shows an episode's assets in a tablet or TV layout. A header image box takes 35% of the screen
 * width at 16:9, with themed margins, rounded corners and a border. The options sit in one
 * horizontal row. In the light style the frame gets a translucent white backing, and on TV the
 * options list takes focus at start so the remote lands there.
 */
package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;

public class EpisodeAssetsTabletFragment extends BaseEpisodeAssetsFragment {

    public static EpisodeAssetsTabletFragment newInstance (Video episode) {
        EpisodeAssetsTabletFragment fragment = new EpisodeAssetsTabletFragment();

        Bundle args = new Bundle();
        args.putSerializable("param_episode", episode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setUpShowImage (View view) {
        // Without a theme nothing is sized, and the layout's own dimensions stay in place.
        if (theme == null)
            return;

        RoundRectLayout ivShowLayout = view.findViewById(R.id.ivShowLayout);

        final double percentage = .35;
        // For a 1920 px screen: 1920*0.35 = 672 px wide, then 672/16 = 42 and 42*9 = 378 px high.
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * percentage);
        int height = (width / 16) * 9;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        params.setMargins(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);

        // The params are built before this check, but they are only applied when the layout has
        // the rounded image box.
        if (ivShowLayout == null)
            return;

        ivShowLayout.setLayoutParams(params);
        final float ratio = 16f / 9f;
        // The ratio matches the 16:9 height computed above.
        ivShowLayout.setAspectRatio(ratio);

        if (roundCorners)
            ivShowLayout.setCornerRadius(contentThumbRadius);

        // A border is drawn only when it is enabled and both its colour and its thickness are
        // non-zero.
        if (contentBorderEnabled && contentBorderColor != 0 && contentBorderThicknessPx != 0)
            ivShowLayout.setBorderPx(contentBorderColor, contentBorderThicknessPx);
    }

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_episode_assets, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (assetUseLightStyle) {
            // 0x88FFFFFF is white at roughly half alpha, so content behind the frame still shows
            // through.
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
            tvDescription.setTextColor(textColorLightStyle);
        }

        // On TV the options list is made focusable and grabs focus, so D-pad input starts on the
        // options.
        if (Common.isTV()) {
            optionsView.setFocusable(true);
            optionsView.setFocusableInTouchMode(true);
            optionsView.requestFocus();
        }
    }

    @Override
    RecyclerView.LayoutManager getOptionsLayoutManager () {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }
}
