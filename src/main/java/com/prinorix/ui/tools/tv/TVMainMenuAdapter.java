/*
 * Adapter for the horizontal TV main menu. It holds the menu items and one selected index, and it
 * highlights the selected row by marking its icon selected and tinting its title with the theme's
 * indicator color. The owning fragment moves the selection one step at a time with goToNext and
 * goToPrev and reads the result back with getSelectedItem. Theme and constants are read from
 * ConfigurationManager at construction, and each ViewHolder reads the theme again to size its row
 * and decide whether the icon shows.
 */
package com.prinorix.ui.tools.tv;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.utils.SelectedEffectStateListDrawable;
import com.prinorix.utils.Utils;

import java.util.List;

import java8.util.Optional;

public class TVMainMenuAdapter extends RecyclerView.Adapter<TVMainMenuAdapter.ViewHolder> {

    private List<MenuItem> menuItems;
    private int selectedPosition = 0;
    protected Optional<Theme> theme;
    protected Optional<Constants> constants;
    protected final int appColor;

    /**
     * Edits the caller's list in place. When age restrictions are off, or no constants are
     * configured, the first item whose link contains "parentalcontrols" is removed and the loop
     * stops, so any later matching item stays.
     */
    TVMainMenuAdapter(List<MenuItem> data) {

        theme = ConfigurationManager.getTheme();
        constants = ConfigurationManager.getConstants();
        appColor = theme.map(Theme::getMenuIndicatorColor).orElse(Color.WHITE);

        if (!constants.map(Constants::isAgeRestrictionsEnabled).orElse(false)) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getLink().contains("parentalcontrols")) {
                    data.remove(i);
                    break;
                }
            }
        }

        menuItems = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tv_menu, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The selected index drives both the icon's selected state and the title color. The title
        // color is set in both branches, so a recycled holder does not keep the highlight color.
        holder.imageView.setSelected(position == selectedPosition);

        // The icon is looked up by resource name and wrapped so it reacts to the selected state.
        // Items without an icon leave the image view as it was.
        Optional.ofNullable(menuItems.get(position).getIcon()).ifPresent(icon -> {
            holder.imageView.setImageDrawable(new SelectedEffectStateListDrawable(
                    Utils.getDrawableByName(holder.itemView.getContext(), icon)));
        });

        // The title is a string resource name, resolved against the application context.
        holder.textView.setText(Utils.getStringByName(App.getInstance().getApplicationContext(), menuItems.get(position).getTitle()));
        if (position == selectedPosition) {
            holder.textView.setTextColor(appColor);
        } else {
            holder.textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Stops at the last item. Both the new and the previous rows are rebound so the highlight
     * moves; for example, from 2 in a five-item list it goes to 3 and refreshes rows 3 and 2.
     */
    void goToNext() {
        if (selectedPosition < getItemCount() - 1) {
            selectedPosition++;

            notifyItemChanged(selectedPosition);
            notifyItemChanged(selectedPosition - 1);
        }
    }

    /**
     * Stops at 0, then refreshes the new row and the row after it.
     */
    void goToPrev() {
        if (selectedPosition > 0) {
            selectedPosition--;

            notifyItemChanged(selectedPosition);
            notifyItemChanged(selectedPosition + 1);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Needs a non-empty list. selectedPosition starts at 0 and only moves within range.
     */
    public MenuItem getSelectedItem() {
        return menuItems.get(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Theme values are read per holder. With no theme, the row height is 0 and the icon is
         * hidden.
         */
        protected Optional<Theme> theme = ConfigurationManager.getTheme();

        private final boolean loginIconEnabled = theme.map(Theme::isLoginIconEnabled).orElse(false);
        private final int menuRowHeightPx = theme.map(Theme::getMenuRowHeightPx).orElse(0);


        ViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().height = menuRowHeightPx;

            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.title);
            // Without the icon, the title is moved from the bottom of the row to its center.
            if (!loginIconEnabled) {
                imageView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(layoutParams);
            }
            Utils.applyFont(textView, App.graph().fontManager().getMenuCellFont());
        }

        public ImageView imageView;
        public TextView textView;
    }
}
