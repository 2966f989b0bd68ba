package com.prinorix.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.configuration.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract class represent adapter for any Recycler View
 * Contains items, manage items in adapter
 */
public abstract class AbstractRecyclerItemsAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    // Views types
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    protected boolean isLoadMoreNeeded = false;

    protected View.OnClickListener listener;
    protected OnLoadMoreListener onLoadMoreListener;
    public CODESContentObject object;
    private Row row;

    private int totalAdapterSize = 0;

    /**
     * Contains data items for this adapter
     */
    private List<CODESContentObject> dataSet = new ArrayList<>();


    /**
     * Total size is stored apart from the data set and is never derived from it here; callers keep
     * the two in step.
     */
    public int getTotalAdapterSize() {
        return totalAdapterSize;
    }

    public void setTotalAdapterSize(int totalAdapterSize) {
        this.totalAdapterSize = totalAdapterSize;
    }

    protected int getDataSetSize() {
        return dataSet.size();
    }

    @Override
    public int getItemCount() {
        // When load-more is on, one extra slot past the last data item is reported for the footer,
        // e.g. 10 items give a count of 11.
        return isLoadMoreNeeded ? dataSet.size() + 1 : dataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the data size is only reached when the footer slot is counted, so
        // it maps to the footer type.
        if (position == dataSet.size()) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_ITEM;
    }

    /**
     * Method triggers updating item with specified primaryId
     *
     * @param primaryId the id of item to update
     */
    public void updateItemWithId(String primaryId) {
        if (TextUtils.isEmpty(primaryId)) {
            return;
        }

        // Matching is case-sensitive and stops at the first item with the id, so only one row is
        // refreshed.
        for (CODESContentObject item : dataSet) {
            if (primaryId.equals(item.getPrimaryId())) {
                int index = dataSet.indexOf(item);
                if (index != -1)
                    notifyItemChanged(index);
                break;
            }
        }
    }

    /**
     * Remove all items
     */
    public void clear() {
        // Clearing, adding one item and adding many send no change notification, so callers must
        // notify the adapter themselves.
        dataSet.clear();
    }

    /**
     * Add item to data set
     */
    public void addItem(CODESContentObject item) {
        dataSet.add(item);
    }

    /**
     * Add item to data set at the front of the list.
     */
    public void addFirstItem(CODESContentObject item) {
        // Inserting at the front shifts every existing position by one, and the insert
        // notification keeps the view in step.
        dataSet.add(0, item);
        notifyItemInserted(0);
    }

    /**
     * Add items to data set
     */
    public void addAllItems(Collection<CODESContentObject> items) {
        dataSet.addAll(items);
    }

    /**
     * Removes item from this adapter.
     */
    public void deleteItemIfExist(CODESContentObject item) {
        int position = indexOfItem(item, dataSet);
        if (position >= 0) {
            // Removal happens before the notify so the adapter already reports the smaller count
            // when the view asks.
            dataSet.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Matches by primary id ignoring case, unlike the update methods; an item with an empty id is
     * never found and gives -1.
     */
    private static int indexOfItem(CODESContentObject itemToSearch, List<CODESContentObject> dataItems) {
        String primaryIdToSearch = itemToSearch.getPrimaryId();
        if (TextUtils.isEmpty(primaryIdToSearch)) {
            return -1;
        }

        for (CODESContentObject item : dataItems) {
            if (primaryIdToSearch.equalsIgnoreCase(item.getPrimaryId())) {
                return dataItems.indexOf(item);
            }
        }

        return -1;
    }

    /**
     * Method returns position of object
     *
     * @return return position of object or -1 if not exist
     */
    int getPosition(CODESObject object) {
        // Looks up by equality of the object itself, not by primary id, so a different instance
        // with the same id may give -1.
        return dataSet.indexOf(object);
    }

    /**
     * @return return the item from the given position
     */
    public CODESContentObject getItem(int position) {
        // Out-of-range positions, including the footer slot, give null instead of throwing.
        if (position < 0 || position >= dataSet.size())
            return null;

        return dataSet.get(position);
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param isLoadMoreNeeded true, if when reaching end of list the app should attempt to load more items
     * @param onLoadMoreListener listener that will be called when user reaching end of list
     */
    public void setLoadMoreNeeded(boolean isLoadMoreNeeded, OnLoadMoreListener onLoadMoreListener) {
        // The footer slot appears or disappears with this flag, but no notification is sent here.
        this.isLoadMoreNeeded = isLoadMoreNeeded;
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public int size() {
        return dataSet.size();
    }

    /**
     * Replaces every item whose id matches case-sensitively and refreshes each one; a null item or
     * empty id is ignored.
     */
    public void updateItem(CODESContentObject item) {
        if (item == null || TextUtils.isEmpty(item.getPrimaryId())) {
            return;
        }

        String primaryId = item.getPrimaryId();
        for (CODESContentObject dataItem : dataSet) {
            if (primaryId.equals(dataItem.getPrimaryId())) {
                int index = dataSet.indexOf(dataItem);
                if (index != -1) {
                    dataSet.set(index, item);
                    notifyItemChanged(index);
                }
            }
        }
    }

    public void setRow(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
