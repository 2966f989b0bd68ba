/*
 * Full-width category banner that shows the category name in the white primary font over an image
 * three times wider than tall. A colored stripe can be added, controlled by the theme. Before the
 * base class loads the image, the category takes the thumbnail URLs of its first package. Objects
 * that are not CODESCategory get only the base binding.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

public class CategoryViewHolder extends BaseItemViewHolder {
    private static final float CATEGORY_ASPECT_RATIO = 3f;

    private TextView bodyView;
    private View colorStripe;
    /**
     * Read once per holder from the theme. If no theme is present, no stripe is shown.
     */
    private final boolean categoryColorStripEnabled = theme.map(Theme::isCategoryColorStripeEnabled).orElse(false);

    public CategoryViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.CATEGORY));

        CODESViewUtils.setBackgroundColor(itemView, postBackgroundColor);

        bodyView = itemView.findViewById(R.id.body);
        colorStripe = itemView.findViewById(R.id.colorStripe);
        Utils.applyFont(bodyView, fontManager.getPrimaryFont());
        bodyView.setTextColor(Color.WHITE);

    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        if (!(object instanceof CODESCategory)) return;

        setFullImageWidth(object);

        CODESCategory list = (CODESCategory) object;

        bodyView.setText(list.getName());

        // The stripe shows only when the theme enables it and the category has a color. An empty
        // color string keeps the stripe visible but leaves its background as it was.
        if (categoryColorStripEnabled && list.getColor() != null) {
            if (!TextUtils.isEmpty(list.getColor())) {
                colorStripe.setBackgroundColor(Utils.parseColor(list.getColor()));
            }
            colorStripe.setVisibility(View.VISIBLE);
        } else {
            colorStripe.setVisibility(View.GONE);
        }
    }

    @Override
    void setFullImageWidth(CODESContentObject object) {
        // The height is the screen width divided by 3, so a 1080 px wide screen gives 360 px. The
        // params are written only when the height differs, so repeated binds leave them alone.
        int imageHeight = (int) (SCREEN_WIDTH / CATEGORY_ASPECT_RATIO);

        if (image != null && imageHeight != image.getLayoutParams().height) {
            image.getLayoutParams().height = imageHeight;
            image.getLayoutParams().width = SCREEN_WIDTH;
        }
    }

    @Override
    protected void updateImage(CODESContentObject object, boolean isWidescreen) {
        // Copies the first package's thumbnail and widescreen thumbnail URLs onto the category
        // itself, replacing its own. With no packages, the category's own URLs are used.
        if (!object.getPackages().isEmpty()) {
            CODESContentObject pack = object.getPackages().get(0);
            object.setThumbnailUrl(pack.getThumbnailUrl());
            object.setWidescreenThumbnailUrl(pack.getWidescreenThumbnailUrl());
        }
        super.updateImage(object, isWidescreen);
    }
}
