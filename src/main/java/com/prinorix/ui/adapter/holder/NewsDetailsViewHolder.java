/*
 * Binds a news item in a details layout and shows its first package in place of the news when that
 * package has a supported type. For such packages the type icon follows the package type, and the
 * news thumbnail replaces the package's. The base binding then runs on the package. News without
 * packages binds itself and hides the type icon. The theme flag read once in the constructor
 * decides whether the icon is made visible.
 */
package com.prinorix.ui.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.News;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;

public class NewsDetailsViewHolder extends DetailsBaseItemViewHolder {

	private ImageView typeIcon;
	private boolean typeIconEnabled;

	public NewsDetailsViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.NEWS));
		typeIcon = itemView.findViewById(R.id.type_icon);
		typeIconEnabled = theme.map(Theme::isNewsTypeIconEnabled).orElse(false);
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		News news = (News) object;
		applyThemeForImageLayout((RoundRectLayout) itemView.findViewById(R.id.item_layout));

		if (!news.getPackages().isEmpty()) {
			CODESContentObject media = news.getPackages().get(0);
			switch (media.getType()) {
				case SHOW:
					typeIcon.setImageResource(R.drawable.news_type_show);
					break;
				case COLLECTION:
					typeIcon.setImageResource(R.drawable.news_type_collection);
					break;
				case VIDEO:
					typeIcon.setImageResource(R.drawable.news_type_episode);
					break;
				case GAME:
					typeIcon.setImageResource(R.drawable.news_type_game);
					break;
				case BOOK:
					typeIcon.setImageResource(R.drawable.news_type_book);
					break;
				default:
					return;//DONT BIND UNSUPPORTED TYPES
			}

			// Only a thumbnail longer than one character is copied, so an empty or
			// single-character URL keeps the package's own; the copy is written into the package
			// object itself.
			if (!TextUtils.isEmpty(news.getThumbnailUrl()) && news.getThumbnailUrl().length() > 1) {
				media.setThumbnailUrl(news.getThumbnailUrl());
			}
			super.update(position, media, row);
			if (typeIconEnabled) {
				typeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			super.update(position, news, row);
			typeIcon.setVisibility(View.GONE);
		}
	}
}
