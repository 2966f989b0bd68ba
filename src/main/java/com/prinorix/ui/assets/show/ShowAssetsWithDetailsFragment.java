/*
 * Builds the asset screen variant that adds a subtitle line under the shared layout handled by
 * BaseShowAssetsFragment. newInstance packs the content object and two flags into the arguments
 * bundle. onCreateView inflates the detail layout and styles the subtitle. onViewCreated then
 * applies the light style and fills the subtitle from a Show's metadata. The image height is
 * derived from the full screen width.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Show;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

public class ShowAssetsWithDetailsFragment extends BaseShowAssetsFragment {

    private TextView tvSubTitle;


    /**
     * The object goes in through putSerializable, so CODESContentObject must be Serializable to
     * compile here.
     */
    public static ShowAssetsWithDetailsFragment newInstance(final CODESContentObject object,
                                                            final boolean isRoute, final boolean isForUser) {
        ShowAssetsWithDetailsFragment showAssetsFragment = new ShowAssetsWithDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param_object", object);
        bundle.putBoolean("param_form_route", isRoute);
        bundle.putBoolean("param_is_for_user", isForUser);
        showAssetsFragment.setArguments(bundle);
        return showAssetsFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_assets_with_detail, container, false);
        tvSubTitle = view.findViewById(R.id.tvSubTitle);

        // secondaryFont comes from the base class and must already be set when the view is
        // inflated.
        Utils.applyFont(tvSubTitle, secondaryFont);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In light style the frame gets the ARGB colour 0x88FFFFFF, which is white at partial
        // alpha, and the description text is recoloured.
        if (assetUseLightStyle) {
            //noinspection ConstantConditions
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
            tvDescription.setTextColor(textColorLightStyle);
        }

        // Only a Show carries the metadata the subtitle is built from, so every other content type
        // gets empty text.
        if (object instanceof Show) {
            tvSubTitle.setText(StringUtils.getSubtitle(getContext(), ((Show) object).getMeta()));
        } else {
            tvSubTitle.setText("");
        }
    }

    @Override
    protected void setUpShowImage(final View view) {
        ViewGroup.LayoutParams layoutParams = showImageView.getLayoutParams();
        // This reads the width of the whole physical display, not the width of the fragment's
        // container.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The division runs first and truncates, so the height is not exactly 9/16 of the width:
        // 1080 px gives 1080 / 16 = 67, then 67 * 9 = 603 instead of 607.5.
        layoutParams.height = width / 16 * 9; // 16:9 ratio
    }
}
