/*
 * Tablet variant of the show assets screen, with the same factory, pop-on-null check and layout
 * choice as the phone one. The hero image sits in a RoundRectLayout sized to 35% of the screen
 * width at 16:9, with margins, corner radius and border taken from the parent's theme fields. On
 * TV it gets an overscan start margin. Light style tints the frame and recolors the description.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;

public class ShowAssetsTabletFragment extends BaseShowAssetsFragment {

    public static ShowAssetsTabletFragment newInstance(CODESContentObject object, boolean isComeFromRoute, boolean isForUser) {
        ShowAssetsTabletFragment fragment = new ShowAssetsTabletFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        args.putBoolean(PARAM_FROM_ROUTE, isComeFromRoute);
        args.putBoolean(PARAM_IS_FOR_USER, isForUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an object from the arguments, the screen closes itself.
        if (object == null) {
            popBackStackSafely();
        }
    }

    @Override
    protected void setUpShowImage(View view) {
        RoundRectLayout showImageLayout = view.findViewById(R.id.ivShowLayout);
        // Example: a 1920 px wide screen gives 672 px wide, then 672 / 16 = 42 and 42 × 9 = 378 px
        // tall.
        int widthImage = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.35);
        int heightImage = widthImage / 16 * 9;
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(widthImage, heightImage);
        imageLayoutParams.setMargins(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        if (showImageLayout != null) {
            showImageLayout.setLayoutParams(imageLayoutParams);
            showImageLayout.setAspectRatio(16f / 9f);
            // Corner radius is applied only when rounded corners are on.
            if (this.roundCorners)
                showImageLayout.setCornerRadius(this.contentThumbRadius);
            if (this.contentBorderEnabled) {
                // A border also needs both a non-zero color and a non-zero thickness besides the
                // flag.
                if (contentBorderColor != 0 && contentBorderThicknessPx != 0) {
                    showImageLayout.setBorderPx(contentBorderColor, contentBorderThicknessPx);
                }
            }
        }
        if (Common.isTV()) {
            // Runs after the layout params are set, so on TV the start margin becomes the overscan
            // inset instead of edgeMarginPx.
            CODESViewUtils.setMarginStart(showImageLayout, getResources().getDimensionPixelOffset(R.dimen.overscan_inset));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = Common.isTV() ? R.layout.fragment_tv_assets : R.layout.fragment_assets;
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(assetUseLightStyle) {
            // Lays a translucent white over the frame and switches the description to the
            // light-style text color.
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
            tvDescription.setTextColor(textColorLightStyle);
        }
    }
}
