/*
 * Base for pager section fragments that show a header with a user name, an avatar, a background
 * image and a points counter. onCreate takes the image manager and three fonts from the app graph.
 * onViewCreated then finds the header views and styles the points value and label with those
 * fonts, so the fonts must be loaded before the views are built; the fragment lifecycle guarantees
 * that order. Subclasses call updateAvatar and updateBackground to load images, and the
 * background, value and label views report their clicks to onClick.
 */
package com.prinorix.ui.social;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public abstract class BaseHeaderSectionFragment extends BasePagerSectionFragment implements View.OnClickListener {

	protected TextView userNameView;
	protected ImageView avatarView;

	private ImageManager imageManager;

	protected ImageView headerBackgroundView;
	protected TextView pointsValueView;

	protected FontManager.Font primaryFont;
	protected FontManager.Font secondaryFont;
	protected FontManager.Font errorFont;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageManager = App.graph().imageManager();
		primaryFont = App.graph().fontManager().getPrimaryFont();
		secondaryFont = App.graph().fontManager().getSecondaryFont();
		errorFont = App.graph().fontManager().getErrorFont();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		userNameView = view.findViewById(R.id.userNameView);
		avatarView = view.findViewById(R.id.avatarView);
		headerBackgroundView = view.findViewById(R.id.headerBackgroundView);
		// The subclass layout must contain these ids, because a missing view would make the
		// setOnClickListener calls below fail with a null pointer.
		pointsValueView = initValueTextView(view, R.id.pointsValueView);
		initLabelTextView(view, R.id.pointsLabelView);

		headerBackgroundView.setOnClickListener(this);
	}

	protected void initLabelTextView(View view, int id) {
		TextView textView = view.findViewById(id);
		// Labels use the secondary typeface but take their text size from the error font.
		Utils.applyFontWithSize(textView, secondaryFont, errorFont.getSize());
		textView.setTextColor(Color.WHITE);
		textView.setOnClickListener(this);
		// The cast requires the label's parent to be a LinearLayout. The bottom margin is half the
		// edge margin, for example 8 px for a 16 px edge margin.
		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		layoutParams.bottomMargin = edgeMarginPx / 2;
	}


	protected TextView initValueTextView(View view, int id) {
		TextView textView = view.findViewById(id);
		Utils.applyFont(textView, primaryFont, Color.WHITE);
		textView.setOnClickListener(this);
		CODESViewUtils.applyPressedEffect(textView);
		return textView;
	}


	/**
	 * Only valid after onViewCreated, because avatarView is null until then.
	 */
	protected void updateAvatar(final String avatarUrl) {
		imageManager.displayImage(avatarUrl, avatarView);
	}

	/**
	 * Unlike updateAvatar, this passes the banner placeholder drawable to the image manager along
	 * with the URL.
	 */
	protected void updateBackground(String backgroundUrl) {
		imageManager.displayImageWithPlaceholder(backgroundUrl, headerBackgroundView, R.drawable.social_banner_placeholder);
	}

	@Override
	public void onClick(View v) {

	}
}
