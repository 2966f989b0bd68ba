/*
 * Renders a markup entry in one of three layouts. It uses a themed button when the entry has a
 * link, an icon with a value beside it when it names an icon, or a title with an optional value
 * line below. Fonts and the menu cell colour are read once in the constructor and reused by each
 * bind. Each bind then sets visibility and margins for the chosen layout. A tap routes to the
 * markup's link, and objects of other types are ignored both when binding and on click.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Markup;
import com.prinorix.entity.ObjectType;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class MarkupViewHolder extends BaseItemViewHolder{

	private View iconLayout;
	private View itemLayout;
	private ImageView iconView;
	private TextView iconValueView;
	private TextView titleView;
	private TextView valueView;
	private TextView titleButton;

	private FontManager.Font primaryFont;
	private FontManager.Font secondaryFont;
	/**
	 * Text colour of the menu cell font, used for the title and value lines.
	 */
	private int menuCellColor;
	public MarkupViewHolder(BaseItemViewHolder.Arguments arguments) {
		super(arguments.setType(HolderType.MARKUP));
		primaryFont = fontManager.getPrimaryFont();
		secondaryFont = fontManager.getSecondaryFont();
		menuCellColor = fontManager.getMenuCellFont().getColor();

		// The divider shows only when a theme exists and enables stats dividers; otherwise it is
		// hidden.
		CODESViewUtils.setVisibility(itemView, R.id.view_divider, theme.map(Theme::isStatsDividersEnabled).map(enabled -> enabled ? View.VISIBLE : View.GONE).orElse(View.GONE));

		iconLayout = itemView.findViewById(R.id.iconLayout);
		iconView = itemView.findViewById(R.id.iconView);
		iconValueView = itemView.findViewById(R.id.iconValueView);
		itemLayout = itemView.findViewById(R.id.item_layout);
		titleView = itemView.findViewById(R.id.titleView);
		valueView = itemView.findViewById(R.id.valueView);
		titleButton = itemView.findViewById(R.id.titleButton);
		applyTheme();

		Utils.applyFont(titleButton, primaryFont, textColor);
		titleButton.setBackgroundColor(appColor);

		Utils.applyFont(titleView, primaryFont, menuCellColor);
		// The title shrinks to fit, from 8 up to the primary font's size in steps of 2, where unit
		// 2 is TypedValue's sp unit.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, 8,
				(int) primaryFont.getSize(), 2, 2);

		Utils.applyFont(valueView, secondaryFont, menuCellColor);
		Utils.applyFont(iconValueView, primaryFont, textColor);
		iconValueView.setIncludeFontPadding(false);
		CODESViewUtils.setMargins(titleView, edgeMarginPx);

		// With no theme the cell stays transparent.
		itemView.setBackgroundColor(theme.map(Theme::getStatsBackgroundColor).orElse(Color.TRANSPARENT));
	}

	@Override
	public void update(int position, CODESContentObject object, Row row) {
		super.update(position, object, row);
		if (!ObjectType.MARKUP.isTypeFor(object)) {
			return;
		}
		Markup m = (Markup) object;
		// Hidden first so every branch starts without a value line; only the titled branch without
		// an icon shows it again.
		valueView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(m.getLink())) {
			iconLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			titleButton.setVisibility(View.VISIBLE);
			titleButton.setText(m.getName());
			// Linked entries get twice the edge margin on two sides: with a 16 px edge margin the
			// arguments become 32, 16, 32, 16.
			CODESViewUtils.setMargins(itemLayout, 2 * edgeMarginPx, edgeMarginPx, 2 * edgeMarginPx, edgeMarginPx);
		} else {
			titleButton.setVisibility(View.GONE);
			CODESViewUtils.setMargins(itemLayout, edgeMarginPx);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(m.getName());

			String icon = m.getIcon();
			if (!TextUtils.isEmpty(icon)) {
				iconLayout.setVisibility(View.VISIBLE);
				// The icon string is turned into a drawable resource id by Utils, using the item's
				// context.
				iconView.setImageResource(Utils.getDrawableResId(itemView.getContext(), icon));

				String value = object.getDescriptionOrBrief();
				if (!TextUtils.isEmpty(value)) {
					iconValueView.setText(value);
				}
			} else {
				iconLayout.setVisibility(View.GONE);
				String value = object.getDescriptionOrBrief();
				// With no value the title takes the primary font; with one, the title takes the
				// secondary font and the value line is shown below it.
				if (TextUtils.isEmpty(value)) {
					titleView.setTypeface(primaryFont.getTypeFace());
					titleView.setTextSize(primaryFont.getSize());
					valueView.setVisibility(View.GONE);
				} else {
					valueView.setText(value);
					CODESViewUtils.setMargins(valueView, edgeMarginPx);
					valueView.setVisibility(View.VISIBLE);

					titleView.setTypeface(secondaryFont.getTypeFace());
					titleView.setTextSize(secondaryFont.getSize());
				}
			}
		}
	}

	@Override
	void onClickObject(View v, CODESContentObject obj) {
		if (ObjectType.MARKUP.isTypeFor(obj)) {
			RoutingManager.route(((Markup) obj).getLink());
		}
	}
}
