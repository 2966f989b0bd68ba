/*
 * Binds a video item into a list or grid cell and chooses, per platform, which controls it shows.
 * On TV the play and favourite controls appear only while the cell is selected. Favourites there
 * also need the constants flag on and the theme's minimal-details mode off. In grid rows or debug
 * columns the play icon is hidden; otherwise the play icon is refreshed and the favourite box
 * hidden. Each bind ends by showing or hiding the info button.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;

public class EpisodeViewHolder extends BaseItemViewHolder{
	private ImageView playView;
	private CheckBox favoriteCheckBox;

	public EpisodeViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.VIDEO));
		applyTheme();
		playView = itemView.findViewById(R.id.play);
		favoriteCheckBox = itemView.findViewById(R.id.checkFaveBtn);
		playView.setImageResource(R.drawable.button_play);
	}

	@Override
	public void update(int position, CODESContentObject obj, Row row) {
		super.update(position, obj, row);

		Video v = (Video) obj;
		if (Common.isTV()) {
			playView.setVisibility(itemView.isSelected() ? View.VISIBLE : View.GONE);

			// A missing theme counts as full details, and a missing constants object turns
			// favourites off.
			boolean hideDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
			boolean hasFavorites = constants.map(Constants::isFavoritesEnabled).map(f -> f && !hideDetails).orElse(false);
			if (hasFavorites && itemView.isSelected()) {
				favoriteCheckBox.setVisibility(View.VISIBLE);
				favoriteCheckBox.setChecked(v.isFavorite());
			} else {
				favoriteCheckBox.setVisibility(View.GONE);
			}

			ContentManager.updatePlayIcon(v, playView, arguments.isAssets(), false);
		} else if (Common.DEBUG_COLUMN > 0 || (row != null && row.isStyleGrid())) {
			playView.setVisibility(View.GONE);
		} else {
			ContentManager.updatePlayIcon(v, playView, false, false);
			favoriteCheckBox.setVisibility(View.GONE);
		}

		updateMoreInfoButton(obj, row);
	}

	private void updateMoreInfoButton(CODESContentObject obj, Row row) {
		if (isHideInfoButton()) {
			info.setVisibility(View.GONE);
		} else {
			info.setVisibility(View.VISIBLE);
			// The listener is set again on every bind, so it captures the object shown now rather
			// than one from an earlier bind of this recycled holder.
			info.setOnClickListener(v -> {
				if (obj != null) {
					onClickObject(v, obj);
				}
			});
		}
	}
}
