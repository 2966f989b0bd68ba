/*
 * Binds an image cell whose only theming is wrap-content width and parent-height layout
 * parameters.
 */
package com.prinorix.ui.adapter.holder;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ImageViewHolder extends BaseItemViewHolder{

	public ImageViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.IMAGE));
		applyTheme();
	}

	/**
	 * Does not call the base theming, so only these layout parameters are applied.
	 */
	@Override
	void applyTheme() {
		itemView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
