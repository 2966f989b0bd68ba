/*
 * Lists local media as tiles for picking attachments to a post. updateItems replaces the media and
 * clears the selection. Binding shows a cached thumbnail path, or asks MediaHelper for one by
 * content provider id and stores the result on the item. Taps add items to or remove them from an
 * ordered selection list, and each selected tile shows its 1-based place in that list.
 * getSelectedItems hands out that live list.
 */
package com.prinorix.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.MediaHelper;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class PostGalleryAdapter extends RecyclerView.Adapter<PostGalleryAdapter.ViewHolder> {


    /**
     * Both limits are checked against the total selection size, not per type. A video can be added
     * only while nothing is selected, and an image only while fewer than four items of any kind
     * are selected.
     */
    private static final int MAX_SELECTED_IMAGES = 4;
    private static final int MAX_SELECTED_VIDEOS = 1;
    private List<MediaItem> items = new ArrayList<>();
    private MediaHelper fileUtils = new MediaHelper();
    private List<MediaItem> selectedItems = new ArrayList<>();

    public void updateItems(List<MediaItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        // The old selection refers to items of the replaced list, so it is dropped.
        this.selectedItems.clear();

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        String thumbnailPath = item.getThumbnailUri();
        if (!TextUtils.isEmpty(thumbnailPath)) {
            updateImage(holder, item, thumbnailPath, item.getOrientation());
        } else if (item.getContentProviderId() != -1) {
            if (item.isVideo()) {
                // The callback may run after this holder is rebound; updateImage then only caches
                // the path on the item it was looked up for.
                fileUtils.getVideoThumbnailPath(holder.itemView.getContext(), item.getContentProviderId(), (path) -> updateImage(holder, item, path, item.getOrientation()));
            } else {
                fileUtils.getImageThumbnailPath(holder.itemView.getContext(), item.getContentProviderId(), (path) -> updateImage(holder, item, path, item.getOrientation()));
            }
        }

        if (selectedItems.contains(item)) {
            holder.selectedView.setVisibility(View.VISIBLE);

            // Shows the place in selection order, counted from 1; for example, the third tapped
            // item shows "3". contains and indexOf match items by equals.
            holder.selectedView.setText(String.valueOf(selectedItems.indexOf(item) + 1));
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            MediaItem newItem = items.get(position);
            // Removing an item can shift the numbers of every later selection, for example 2 and 3
            // become 1 and 2. So all rows rebind, while adding only changes the tapped tile
            // because the new item goes last.
            if (selectedItems.contains(newItem)) {
                selectedItems.remove(newItem);
                notifyDataSetChanged();
            } else {
                // When a limit is hit, a toast names the limit with a lowercased plural noun and
                // the tap changes nothing.
                if (item.isVideo() && selectedItems.size() >= MAX_SELECTED_VIDEOS) {
                    String videoString = v.getContext().getResources().getQuantityString(R.plurals.warning_limit_videos, MAX_SELECTED_VIDEOS);
                    DialogUtils.showShortToast(v.getContext(), v.getContext().getString(R.string.post_limited_to, MAX_SELECTED_VIDEOS, videoString.toLowerCase()));
                    return;
                }
                if (!item.isVideo() && selectedItems.size() >= MAX_SELECTED_IMAGES) {
                    String imageString = v.getContext().getResources().getQuantityString(R.plurals.warning_limit_images, MAX_SELECTED_IMAGES);
                    DialogUtils.showShortToast(v.getContext(), v.getContext().getString(R.string.post_limited_to, MAX_SELECTED_IMAGES, imageString.toLowerCase()));
                    return;
                }
                selectedItems.add(newItem);
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Returns the adapter's own list, so the caller sees later taps, and any edit the caller makes
     * changes what the tiles show.
     */
    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    private void updateImage(ViewHolder holder, MediaItem item, String path, int orientation) {
        // The holder shows the item only while its adapter position still holds that item.
        int position = holder.getAdapterPosition();
        boolean shown = position != RecyclerView.NO_POSITION && items.get(position) == item;
        // A non-empty path is cached on the item even when the holder has moved on, so a later
        // bind takes the direct path branch. An empty result shows the placeholder only for a
        // holder still showing this item.
        if (!TextUtils.isEmpty(path)) {
            item.setThumbnailUri(path);
            if (shown) {
                App.graph().imageManager().displayLocalThumbnailImage(path, orientation, holder.imageView);
            }
        } else if (shown) {
            holder.imageView.setImageResource(R.drawable.placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView selectedView;
        /**
         * Theme values are read once per holder; without a theme, both colors fall back to 0.
         */
        Optional<Theme> theme = ConfigurationManager.getTheme();
        private final int textColor = theme.map(Theme::getTextColor).orElse(0);
        private final int appColor = theme.map(Theme::getAppColor).orElse(0);


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.thumbnailImageView);
            selectedView = itemView.findViewById(R.id.selectedView);

            // Uses a white tile background when the theme text color is dark and black otherwise.
            itemView.setBackgroundColor(Utils.isDark(textColor) ? Color.WHITE : Color.BLACK);

            int padding = Utils.convertDpToPixels(5f);
            // Badge behind the selection number uses the app color at half alpha, with 5 dp
            // converted to pixels as its padding argument.
            selectedView.setBackground(DrawableUtils.getRoundDrawable(Utils.adjustAlpha(appColor, 0.5f), 0, padding, appColor));

            Utils.applyFont(selectedView, App.graph().fontManager().getPrimaryFont());
            selectedView.setTextColor(Color.WHITE);
            selectedView.setTextSize(32f);
        }
    }
}
