package com.prinorix.ui.adapter.holder;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;

import java8.util.Optional;

/**
 * Spacer item at the end of a list; it carries no content.
 */
public class FooterViewHolder extends BaseItemViewHolder{

	public FooterViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.FOOTER));
		// The parent list decides: only a vertical LinearLayoutManager counts as vertical; a null
		// parent, a non-RecyclerView or another layout manager all fall back to horizontal.
		boolean isVertical = Optional.ofNullable(arguments.getParent())
				.filter(v -> v instanceof RecyclerView)
				.map(v -> ((RecyclerView) v).getLayoutManager())
				.filter(lm -> lm instanceof LinearLayoutManager)
				.map(lm -> ((LinearLayoutManager) lm).getOrientation())
				.map(o -> o == LinearLayoutManager.VERTICAL)
				.orElse(false);
		// Vertical lists stretch the footer across the width, horizontal lists across the height.
		if (isVertical) {
			itemView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			itemView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	//Footer does not need an image overlay
	@Override
	protected boolean supportInlineOverlay() {
		return false;
	}

	//No data so nothing to update
	@Override
	public void update(int position, CODESContentObject object, Row row) {

	}
}
