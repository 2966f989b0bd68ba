/*
 * Binds a hashtag entry as a thumbnail with a hashtag placeholder and a body of text whose links
 * are clickable spans. The holder is itself the span listener, so a tapped link reaches
 * onClickSpannableLink and goes to the routing manager. Background, margins and image corner
 * radius are fixed once in the constructor.
 */
package com.prinorix.ui.adapter.holder;

import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.social.HashTag;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

public class HashTagViewHolder extends BaseItemViewHolder implements Utils.OnClickSpannableListener{

	private ImageView imageView;
	private TextView bodyView;

	public HashTagViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.HASHTAG));

		imageView = itemView.findViewById(R.id.thumbnailImageView);
		bodyView = itemView.findViewById(R.id.bodyView);
		Utils.applyFont(bodyView, fontManager.getSecondaryFont());

		CODESViewUtils.setBackgroundColor(itemView, postBackgroundColor);
		CODESViewUtils.setMargins(bodyView, edgeMarginPx);

		// A zero radius leaves the image layout with its own corners and margins.
		if (userImagePercentRadius != 0f) {
			RoundRectLayout roundRectLayout = itemView.findViewById(R.id.imageLayout);
			roundRectLayout.setCornerRadius(userImagePercentRadius);
			CODESViewUtils.setMargins(roundRectLayout, edgeMarginPx, edgeMarginPx, 0, edgeMarginPx);
		}
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		super.update(position, object, row);

		// The base binding still runs for any object; only the hashtag views are skipped for other
		// types.
		if (!(object instanceof HashTag)) {
			return;
		}
		HashTag hashTag = (HashTag) object;
		imageManager.displayImageWithPlaceholder(hashTag.getThumbnailUrl(), imageView, R.drawable.social_hashtag_placeholder);

		bodyView.setText(StringUtils.makeSpannable(StringUtils.createHashTagBody(hashTag), this, postStatusAttributeColor));
		// LinkMovementMethod lets taps on the clickable spans be delivered; without it the links
		// would render but not respond.
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClickSpannableLink(String link) {
		RoutingManager.route(link);
	}
}
