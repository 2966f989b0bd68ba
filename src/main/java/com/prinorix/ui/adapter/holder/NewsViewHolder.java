/*
 * Binds a news item in a list cell, putting its first package in place of the news when that
 * package has a supported type. When the row sits in a pager, the package's image is forced to
 * full width. After binding, the info button is shown only when the news link uses the video
 * scheme or its first package is a video. A tap on the button then opens the news object itself.
 */
package com.prinorix.ui.adapter.holder;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.News;
import com.prinorix.entity.ObjectType;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

public class NewsViewHolder extends BaseItemViewHolder {

	private ImageView typeIcon;
	private boolean typeIconEnabled;

	public NewsViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.NEWS));
		applyTheme();

		typeIcon = itemView.findViewById(R.id.type_icon);
		typeIconEnabled = theme.map(Theme::isNewsTypeIconEnabled).orElse(false);
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		News news = (News) object;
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

			// A URL of one character or less is not copied; a copy writes into the package object,
			// not just this view.
			if (!TextUtils.isEmpty(news.getThumbnailUrl()) && news.getThumbnailUrl().length() > 1) {
				media.setThumbnailUrl(news.getThumbnailUrl());
			}
			if (typeIconEnabled) {
				typeIcon.setVisibility(View.VISIBLE);
			}
			super.update(position, media, row);

			if (row != null && row.getIsInPager()) {
				//force popup to show full image width if its in a pager
				setFullImageWidth(media);
			}
		}
		else{
			super.update(position, news, row);
			typeIcon.setVisibility(View.GONE);
		}
		// Receives the news object rather than the substituted package, so the link and package
		// checks look at the news.
		updateMoreInfoButton(object, row);
	}

	private void updateMoreInfoButton(CODESContentObject obj, Row  row) {
		if (isHideInfoButton()) {
			info.setVisibility(View.GONE);
		} else {
			// The scheme is compared ignoring case, so a link with scheme video or VIDEO counts
			// and an http link does not; a null object or link gives false.
			boolean isVideoLink = Optional.ofNullable(obj)
					.map(object -> (News) object).map(News::getLink).map(Uri::parse)
					.map(uri -> "video".equalsIgnoreCase(uri.getScheme()))
					.orElse(false);

			// Only the first package is checked; no object, no packages or a non-video first
			// package gives false.
			boolean hasVideo = Optional.ofNullable(obj).map(CODESContentObject::getPackages)
					.map(StreamSupport::stream).orElse(RefStreams.empty())
					.findFirst().map(ObjectType.VIDEO::isTypeFor).orElse(false);

			// only show for video links or video packages
			if (isVideoLink || hasVideo) {
				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(v -> {
					if (obj != null) {
						onClickObject(v, obj);
					}
				});
			} else {
				info.setVisibility(View.GONE);
			}
		}
	}
}
