/*
 * Adds a single selected index, starting at 0, and a focus flag on top of the item adapter, so a
 * row can be stepped through one item at a time.
 */
package com.prinorix.ui.adapter;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.ui.adapter.holder.BaseItemViewHolder;

/**
 * Class represents base class for row adapters. Provides navigation within the row
 */
public abstract class BaseItemsAdapter extends AbstractRecyclerItemsAdapter<BaseItemViewHolder> {

    /**
     * Index of selected item in adapter
     */
    int selectedPosition = 0;

    boolean isFocusedRow = false;


    /**
     * Moves the selection one step and notifies both the new and old positions so both rebind. The
     * upper bound comes from getItemCount, which counts the footer when load-more is on.
     */
    public void nextSelectedPosition() {
        if (selectedPosition < getItemCount() - 1) {
            notifyItemChanged(++selectedPosition);
            notifyItemChanged(selectedPosition - 1);
        }
    }

    public void prevSelectedPosition() {
        if (selectedPosition > 0) {
            notifyItemChanged(--selectedPosition);
            notifyItemChanged(selectedPosition + 1);
        }
    }

    /**
     * Returns null when the selection sits on the footer, because getItem only returns positions
     * inside the data set.
     */
    public CODESContentObject getSelectedItem() {
        return getItem(selectedPosition);
    }

    public void setFocusedRow(boolean focused) {
        isFocusedRow = focused;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }
}
