/*
 * Feeds option rows into a RecyclerView, each one a themed text label. Callers replace the whole
 * list through updateItems. Taps and long taps are passed to an OnClickOptionListener with the
 * bound OptionsItem. On TV, labels switch colour on focus, and the last label's right-focus target
 * is itself, so D-pad right stops at the end of the row.
 */
package com.prinorix.ui.assets.episode;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ItemsViewHolder> {

    /**
     * Styling is applied once when a holder is created, not on each bind. Text takes the theme's
     * app colour, or transparent when no theme is loaded, in the primary font.
     */
    static class ItemsViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        ItemsViewHolder (View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.titleView);

            int mainAppColor = ConfigurationManager.getTheme().map(Theme::getAppColor).orElse(Color.TRANSPARENT);
            FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();

            Utils.applyFont(titleView, primaryFont, mainAppColor);

            if (Common.isTV())
                titleView.setTextColor(DrawableUtils.makeFocusedColorSelector(mainAppColor, primaryFont.getColor()));

            CODESViewUtils.applyPressedEffect(titleView);
        }
    }

    interface OnClickOptionListener {
        void onClickOption (OptionsItem item);

        void onLongClickOption (OptionsItem item);
    }

    private final OnClickOptionListener listener;
    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach it.
     */
    private final List<OptionsItem> items = new ArrayList<>();

    OptionsAdapter (OnClickOptionListener listener) {
        this.listener = listener;
    }

    /**
     * newItems must be non-null. The list is cleared and refilled, then fully redrawn, because no
     * diff is computed.
     */
    void updateItems (List<OptionsItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ItemsViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option, parent, false);

        return new ItemsViewHolder(view);
    }

    @Override
    public void onBindViewHolder (ItemsViewHolder holder, int position) {
        // Listeners are set again on every bind because holders are recycled. Each listener
        // captures the item for this position.
        OptionsItem item = items.get(position);
        holder.titleView.setText(item.getTitle());

        holder.titleView.setOnClickListener(v -> {
            if (listener != null)
                listener.onClickOption(item);
        });

        holder.titleView.setOnLongClickListener(view -> {
            if (listener != null)
                listener.onLongClickOption(item);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });


        // Pointing the last label's right-focus at itself keeps D-pad right from leaving the row.
        if (position == items.size() - 1)
            holder.titleView.setNextFocusRightId(holder.titleView.getId());
    }

    @Override
    public int getItemCount () {
        return items.size();
    }
}
