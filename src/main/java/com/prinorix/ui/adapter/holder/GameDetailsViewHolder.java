/*
 * Binds a game item in a details layout: the constructor sets up the title, description and play
 * icon once, and each update runs the base binding before theming the rounded image layout.
 */
package com.prinorix.ui.adapter.holder;

import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.view.custom.RoundRectLayout;

public class GameDetailsViewHolder extends DetailsBaseItemViewHolder{
	private ImageView playView;

	public GameDetailsViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.GAME));

		setUpTitle();
		setUpDescription();

		playView = itemView.findViewById(R.id.play);
		playView.setImageResource(R.drawable.button_play);
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		super.update(position, object, row);
		applyThemeForImageLayout((RoundRectLayout) itemView.findViewById(R.id.item_layout));
	}
}
