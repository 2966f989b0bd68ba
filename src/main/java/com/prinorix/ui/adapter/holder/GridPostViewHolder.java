/*
 * Shows a post in a square grid cell, and falls back to a text placeholder view when the post has
 * no image URL to load.
 */
package com.prinorix.ui.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.utils.Utils;

public class GridPostViewHolder extends BaseItemViewHolder{

	private TextView noImageView;

	public GridPostViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.POST_SQUARE));

		noImageView = itemView.findViewById(R.id.noImageView);
		Utils.applyFont(noImageView, fontManager.getPrimaryFont(), textColor);

		applyTheme();
	}

	@Override
	protected void updateImage(CODESContentObject obj, boolean showTitle) {

		//If the post has media packages then mimic the first package
		//to display as a simple media object (Image or video)
		if (!obj.getPackages().isEmpty()) {
			// The first package's thumbnails are copied into the post object itself, so later
			// reads of the post return the package's images.
			CODESContentObject media = obj.getPackages().get(0);
			obj.setThumbnailUrl(media.getThumbnailUrl());
			obj.setWidescreenThumbnailUrl(media.getWidescreenThumbnailUrl());
		}
		// The widescreen thumbnail is used only under the debug column or post flags and only when
		// it is non-empty; for example, with DEBUG_COLUMN at 2 and a widescreen URL set that URL
		// wins, otherwise the plain thumbnail is used.
		String url = (Common.DEBUG_COLUMN > 1 || Common.DEBUG_POST) && !TextUtils.isEmpty(obj.getWidescreenThumbnailUrl()) ? obj.getWidescreenThumbnailUrl() : obj.getThumbnailUrl();
		if (!TextUtils.isEmpty(url)) {
			image.setVisibility(View.VISIBLE);
			noImageView.setVisibility(View.GONE);
			super.updateImage(obj, showTitle);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			image.setVisibility(View.GONE);
			noImageView.setVisibility(View.VISIBLE);
		}
	}
}
