/*
 * Phone variant of the show assets screen. The factory packs the object and flags into arguments,
 * and the fragment pops itself when no object was loaded. It inflates the TV or phone layout and
 * sizes the hero image to 16:9 of the screen width. Tapping the image or info button toggles an
 * info overlay with a blur view.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.utils.CODESViewUtils;

public class ShowAssetsFragment extends BaseShowAssetsFragment {
    private View showInfoLayout;
    private View showInfoButton;
    private View showBlurView;

    /**
     * Arguments survive fragment recreation, so loadArguments can rebuild the fields from them.
     */
    public static ShowAssetsFragment newInstance(CODESContentObject object, boolean isComeFromRoute, boolean isForUser) {
        ShowAssetsFragment fragment = new ShowAssetsFragment();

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
        // A null object means no object came in the arguments, so the screen closes itself.
        if (object == null) {
            popBackStackSafely();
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

        showInfoLayout = view.findViewById(R.id.showsInfoLayout);
        // The info overlay gets the parent's background shadow before it is hidden.
        setBackgroundShadow(showInfoLayout);
        showInfoButton = view.findViewById(R.id.info);
        showBlurView = view.findViewById(R.id.blurViewShow);

        showImageView.setOnClickListener(v -> infoClick());
        CODESViewUtils.applyPressedEffect(showImageView);

        CODESViewUtils.setOnClickListener(showInfoButton, v -> infoClick());
        CODESViewUtils.applyPressedEffect(showInfoButton);

        // Starts collapsed: info button visible, overlay and blur hidden.
        hideInfoLayout();
    }

    @Override
    protected void setUpShowImage(View view) {
        // Uses the whole screen's metrics, not the fragment's resources.
        Resources resources = Resources.getSystem();
        ViewGroup.LayoutParams params = showImageView.getLayoutParams();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Integer division runs first; a 1080 px wide screen gives 1080 / 16 = 67, then 67 × 9 =
        // 603 px, always a multiple of 9. The existing LayoutParams object is changed in place.
        params.height = metrics.widthPixels / 16 * 9;
    }

    private void infoClick() {
        if (showInfoLayout != null) {
            // Toggles on the overlay's current visibility; nothing happens if the layout has no
            // overlay.
            if (showInfoLayout.getVisibility() == View.VISIBLE) {
                hideInfoLayout();
            } else {
                showInfoLayout();
            }
        }
    }

    private void hideInfoLayout() {
        CODESViewUtils.setVisibility(showInfoLayout, View.GONE);
        CODESViewUtils.setVisibility(showInfoButton, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.GONE);
    }

    private void showInfoLayout() {
        CODESViewUtils.setVisibility(showInfoButton, View.GONE);
        // The overlay itself gets the toggle handler, so tapping it closes it again.
        CODESViewUtils.setOnClickListener(showInfoLayout, v -> infoClick());
        CODESViewUtils.setVisibility(showInfoLayout, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.VISIBLE);
    }
}
