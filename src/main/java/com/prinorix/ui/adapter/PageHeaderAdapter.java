/*
 * Shows a row of page tabs, each built from a pair whose first value is a title and whose second
 * is a drawable name. updateItems replaces the tabs and setSelectedItem records the chosen
 * position, and both rebind every row so the selected look moves. A bound row shows the named
 * drawable inside a selected-state selector when the name resolves, and otherwise the title with
 * selected or dimmed font and color. Theme values are read once in the constructor, with fallbacks
 * when no theme is present. When a listener is set, a click first selects the tab and then
 * notifies the listener.
 */
package com.prinorix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.ColorBarDrawable;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

import timber.log.Timber;

public class PageHeaderAdapter extends RecyclerView.Adapter<PageHeaderAdapter.ViewHolder> {

    public interface OnClickHeaderItemListener {
        void onClickHeaderItem(int position);
    }

    /**
     * Tab count up to which holders split the display width evenly; above it, tabs keep their own
     * width and the row scrolls.
     */
    public static final int LIMIT_SCROLLABLE_ITEMS = 4;

    private List<Pair<String, String>> items = new ArrayList<>();

    private Optional<OnClickHeaderItemListener> onClickItemListener;
    private Optional<Theme> theme = ConfigurationManager.getTheme();
    /**
     * Starts at 0, so the first tab is drawn as selected before any call; it is never checked
     * against the item count.
     */
    private int selectedItemPosition = 0;
    private final int defaultTextColor;
    private final int selectedTextColor;
    private final int appSecondaryColor;
    private final FontManager.Font pagerTitleFont;
    private final FontManager.Font pagerTitleDimmedFont;
    private final int textSize;
    private boolean showHighLight;


    public PageHeaderAdapter(OnClickHeaderItemListener listener) {
        this.onClickItemListener = Optional.ofNullable(listener);
        // Fallbacks without a theme: black selected text, size 10, and no highlight bar.
        this.selectedTextColor = theme.map(Theme::getPagerHeaderTextColor).orElse(Color.BLACK);
        this.textSize = theme.map(Theme::getAppPagerTitleFontSizePx).orElse(10);
        this.showHighLight = theme.map(Theme::isPagerHeaderHighlightBarEnabled).orElse(false);
        // Must run after selectedTextColor is set, because the fallback dimmed color is that color
        // at half alpha.
        this.defaultTextColor = theme.map(Theme::getPagerHeaderDimmedTextColor).orElse(Utils.adjustAlpha(selectedTextColor, 0.5f));
        this.appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(Color.TRANSPARENT);
        this.pagerTitleFont = App.graph().fontManager().getPagerTitleFont();
        this.pagerTitleDimmedFont = App.graph().fontManager().getPagerTitleDimmedFont();
    }

    /**
     * Copies the entries into the adapter's own list and keeps the current selection index rather
     * than resetting it.
     */
    public void updateItems(List<Pair<String, String>> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * The item count is the view type, so holders sized for another count are not reused.
     */
    @Override
    public int getItemViewType(int position) {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Timber.d("COUNT:%s", items.size());
        // The holder receives the current item count because it fixes its width from that count
        // when it is created.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false), items.size(), textSize);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.itemView.setSelected(position == selectedItemPosition);
        // The pair's second value is looked up as a drawable name; a null result falls back to
        // showing the title text.
        Drawable drawable = Utils.getDrawableByName(holder.itemView.getContext(), items.get(position).second);
        if (drawable != null) {
            // The selector picks the full drawable when the row is selected and an alpha-127 copy
            // otherwise, driven by the selected state set on the row above.
            holder.imageView.setImageDrawable(DrawableUtils.makeSelectedSelector(drawable, DrawableUtils.getDrawableWithAlpha(drawable, 127)));
            holder.nameView.setVisibility(View.GONE);
        } else {
            // Clears any icon left by the previous binding of a recycled holder.
            holder.imageView.setImageDrawable(null);
            holder.nameView.setText(items.get(position).first);
            holder.nameView.setVisibility(View.VISIBLE);
            if (position == selectedItemPosition) {
                Utils.applyFont(holder.nameView, pagerTitleFont);
                holder.nameView.setTextColor(selectedTextColor);
                if (showHighLight) {
                    // The bar is only set when the highlight is enabled; the array passes two
                    // transparent colors followed by the app's secondary color.
                    holder.nameView.setBackgroundDrawable(new ColorBarDrawable(new int[]{Color.TRANSPARENT, Color.TRANSPARENT, appSecondaryColor}));
                }
            } else {
                Utils.applyFont(holder.nameView, pagerTitleDimmedFont);
                holder.nameView.setTextColor(defaultTextColor);
                // Resets the background so that a recycled holder that once carried the selected
                // bar loses it.
                if (showHighLight) {
                    holder.nameView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        // The captured position stays valid because every change here calls notifyDataSetChanged
        // and rebinds all rows. Without a listener, a click neither selects nor notifies.
        holder.itemView.setOnClickListener(v -> onClickItemListener.ifPresent(listener -> {
            PageHeaderAdapter.this.setSelectedItem(position);
            listener.onClickHeaderItem(position);
        }));
    }

    /**
     * No bounds check is made; rebinding all rows is needed because both the old and the new
     * selected tab change their look.
     */
    public void setSelectedItem(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Reads the fonts again per holder; the title font's size sets the row height.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout holder;
        AppCompatTextView nameView;
        ImageView imageView;
        private FontManager.Font pagerTitleFont;
        private FontManager.Font pagerTitleDimmedFont;

        @SuppressLint("RestrictedApi")
        public ViewHolder(@NonNull View itemView, int count, int textSize) {
            super(itemView);
            pagerTitleFont = App.graph().fontManager().getPagerTitleFont();
            pagerTitleDimmedFont = App.graph().fontManager().getPagerTitleDimmedFont();

            // The edge margin serves both as the horizontal padding of scrolling tabs and as the
            // extra vertical height; it is 0 without a theme.
            int pagerHeaderDefaultEdgeMargin = ConfigurationManager.getTheme().map(Theme::getEdgeMarginPx).orElse(0);
            this.holder = itemView.findViewById(R.id.itemHeaderHolder);
            // At or under the limit, items share the screen width evenly, e.g. a 1080 px display
            // with 3 items gives each 360 px. With more items they keep their natural width plus
            // edge padding and the header scrolls. Count is fixed at creation; the adapter's view
            // type keeps holders made for another count from being reused.
            if (count <= LIMIT_SCROLLABLE_ITEMS) {
                itemView.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels / count;
            } else {
                holder.setPadding(pagerHeaderDefaultEdgeMargin, 0, pagerHeaderDefaultEdgeMargin, 0);
            }
            // Height is the title font size taken as dp and converted to pixels, plus a margin
            // above and below. For example, size 16 at density 2 gives 32 px, and with an 8 px
            // margin the row is 48 px.
            itemView.getLayoutParams().height = Utils.convertDpToPixels(pagerTitleFont.getSize()) + 2 * pagerHeaderDefaultEdgeMargin;
            nameView = itemView.findViewById(R.id.titleHeaderView);
            imageView = itemView.findViewById(R.id.imageHeaderView);

            CODESViewUtils.applyPressedEffect(itemView);
            // Starts with the dimmed font; binding switches text rows to the selected font when
            // needed.
            Utils.applyFont(nameView, pagerTitleDimmedFont);
        }
    }
}
