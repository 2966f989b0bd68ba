/*
 * Binds a game cell whose play icon image is set once at construction; on TV each update shows the
 * icon only while the cell is selected, and elsewhere its visibility is not touched here.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;

public class GameViewHolder extends BaseItemViewHolder{
	private ImageView play;

	public GameViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.GAME));
		applyTheme();
		play = itemView.findViewById(R.id.play);
		play.setImageResource(R.drawable.button_play);
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		super.update(position, object, row);

		if (Common.isTV()) {
			play.setVisibility(itemView.isSelected() ? View.VISIBLE : View.GONE);
		}
	}
}
