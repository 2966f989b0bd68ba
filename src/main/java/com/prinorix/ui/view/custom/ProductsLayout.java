/*
 * setProducts rebuilds the row from scratch: it clears old cards, builds one card per product,
 * wires click and focus to select, and then picks the start selection. select keeps selectedIndex
 * and the card backgrounds in step, so getSelectedProduct always matches the highlighted card.
 * Theme colors and sizes are read once in init and shared by every card built later.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.entity.cues.Product;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

/**
 * Row of product cards for a product offering. One card is selected at a time, the default product
 * first. A single product shows the prompt on its own card and a tap on it runs the prompt action.
 */
public class ProductsLayout extends LinearLayout {

    /**
     * Parallel to products: the card at index i shows products.get(i), which select and
     * getSelectedProduct rely on.
     */
    private final List<View> cardViews = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    /**
     * -1 means nothing is selected, which stays so only while the list is empty.
     */
    private int selectedIndex = -1;

    private final Optional<Theme> theme = ConfigurationManager.getTheme();
    private int appColor;
    private int appSecondaryColor;
    private int textColor;
    private int edgeMarginPx;
    /**
     * Cached in init; later theme changes reach only layouts created afterwards.
     */
    private int borderWidthPx;

    public ProductsLayout(Context context) {
        super(context);
        init();
    }

    public ProductsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        appColor = theme.map(Theme::getAppColor).orElse(Color.WHITE);
        appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(appColor);
        textColor = theme.map(Theme::getTextColor).orElse(Color.WHITE);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        // Selected cards use this 2dp border, the others half of it.
        borderWidthPx = Utils.convertDpToPixels(2);
    }

    public void setProducts(List<Product> products, String prompt, View.OnClickListener onClickPrompt) {
        // A null list is treated as empty.
        this.products = products != null ? products : new ArrayList<>();
        removeAllViews();
        cardViews.clear();
        // Reset so the default search in the loop starts fresh.
        selectedIndex = -1;

        // The prompt goes on the card only when exactly one product exists; with several, this
        // view does not show it.
        boolean single = this.products.size() == 1;
        for (int i = 0; i < this.products.size(); i++) {
            // Copied into a final local so each card's lambdas keep their own index.
            final int index = i;
            View card = createCard(this.products.get(i), single ? prompt : null);
            // A tap selects first, so the prompt action of a single card runs with that card
            // already selected.
            card.setOnClickListener(v -> {
                select(index);
                if (single && onClickPrompt != null) {
                    onClickPrompt.onClick(v);
                }
            });
            // On a remote, moving focus onto a card selects it.
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) select(index);
            });
            CODESViewUtils.applyPressedEffect(card);
            cardViews.add(card);
            addView(card);

            // Only the first default counts: with products A, B (default) and C (default), B is
            // selected.
            if (selectedIndex < 0 && this.products.get(i).isDefault()) {
                selectedIndex = i;
            }
        }

        // Without a default product the first one is selected.
        select(selectedIndex >= 0 ? selectedIndex : 0);
    }

    @Nullable
    public Product getSelectedProduct() {
        // Bounds checked, so an empty list returns null.
        return selectedIndex >= 0 && selectedIndex < products.size() ? products.get(selectedIndex) : null;
    }

    private void select(int index) {
        // Out-of-range indexes are ignored; with an empty list the start selection of 0 is
        // rejected and selectedIndex stays -1.
        if (index < 0 || index >= cardViews.size()) {
            return;
        }
        selectedIndex = index;
        // Every card is restyled on each call, so exactly one carries the selected look.
        for (int i = 0; i < cardViews.size(); i++) {
            boolean selected = i == index;
            View card = cardViews.get(i);
            card.setSelected(selected);
            // Translucent black card background; the selected card gets the full border width in
            // the app color, the others half the width, e.g. 4 px gives 2 px, in the text color at
            // half alpha.
            card.setBackground(DrawableUtils.getRoundDrawable(0x66000000, edgeMarginPx,
                    selected ? borderWidthPx : borderWidthPx / 2,
                    selected ? appColor : Utils.adjustAlpha(textColor, 0.5f)));
        }
    }

    private View createCard(Product product, @Nullable String prompt) {
        Context context = getContext();
        FontManager fontManager = App.graph().fontManager();

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Focusable so a remote can move between cards and trigger the focus listener.
        card.setFocusable(true);
        card.setClickable(true);
        card.setPadding(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        // Width 0 with weight 1 gives every card an equal share of the row.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(edgeMarginPx / 2, edgeMarginPx / 2, edgeMarginPx / 2, edgeMarginPx / 2);
        card.setLayoutParams(params);

        if (!TextUtils.isEmpty(product.getHighlightText())) {
            TextView highlight = addText(card, product.getHighlightText(), fontManager.getSecondaryFont(), 0.8f);
            // Highlight text is white or black to contrast with the secondary color behind it.
            highlight.setTextColor(Utils.isDark(appSecondaryColor) ? Color.WHITE : Color.BLACK);
            highlight.setBackground(DrawableUtils.getRoundDrawable(appSecondaryColor, edgeMarginPx / 2f));
            highlight.setPadding(edgeMarginPx / 2, 0, edgeMarginPx / 2, 0);
        }
        addText(card, product.getName(), fontManager.getPrimaryFont(), 1f);
        if (!TextUtils.isEmpty(product.getPrice())) {
            // The term joins the price, e.g. "4.99" and "month" give "4.99 / month"; without a
            // term the price stands alone.
            String price = TextUtils.isEmpty(product.getTerm())
                    ? product.getPrice()
                    : product.getPrice() + " / " + product.getTerm();
            addText(card, price, fontManager.getPrimaryFont(), 1.2f);
        }
        addText(card, product.getNote(), fontManager.getSecondaryFont(), 0.8f);

        // Only the single-product card gets the prompt, styled as a button in the app color with
        // contrasting text.
        if (!TextUtils.isEmpty(prompt)) {
            TextView promptView = addText(card, prompt, fontManager.getPrimaryFont(), 1f);
            promptView.setTextColor(Utils.isDark(appColor) ? Color.WHITE : Color.BLACK);
            promptView.setBackground(DrawableUtils.getRoundDrawable(appColor, edgeMarginPx));
            promptView.setPadding(edgeMarginPx, edgeMarginPx / 2, edgeMarginPx, edgeMarginPx / 2);
            CODESViewUtils.setMargins(promptView, edgeMarginPx / 2);
        }
        return card;
    }

    /**
     * Empty texts add nothing; the returned view is then a detached placeholder.
     */
    private TextView addText(LinearLayout parent, @Nullable String text, FontManager.Font font, float scale) {
        TextView textView = new TextView(getContext());
        if (TextUtils.isEmpty(text)) {
            return textView;
        }
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(font.getTypeFace());
        // Size is the font size scaled in sp, e.g. 20 at 0.8 gives 16 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize() * scale);
        textView.setTextColor(textColor);
        parent.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
