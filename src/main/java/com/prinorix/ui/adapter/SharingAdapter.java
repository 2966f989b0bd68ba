/*
 * Builds a fixed share list in the constructor: one header row followed by six share targets.
 * Position 0 is the header view type and every other position is an item, so onCreateViewHolder
 * inflates the matching layout and binding passes each entry to its holder's update. Only item
 * rows get a click handler, which passes the entry and its position to the optional listener.
 * BaseViewHolder reads the theme text color, edge margin and title view shared by both holder
 * kinds.
 */
package com.prinorix.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class SharingAdapter extends RecyclerView.Adapter<SharingAdapter.BaseViewHolder> {

    /**
     * View types; the header type is chosen by position alone.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<ShareItem> items = new ArrayList<>();

    private Optional<OnClickShareItemListener> onClickItemListener;


    public SharingAdapter(OnClickShareItemListener listener) {
        // The header must stay first, because getItemViewType treats position 0 as the header and
        // HeaderViewHolder casts its entry to HeaderShareItem.
        this.items.add(new HeaderShareItem(R.drawable.share_icon, R.string.share_header_title));
        this.items.add(new ShareItem(ItemType.EMAIL, R.string.share_email));
        this.items.add(new ShareItem(ItemType.MESSAGE, R.string.share_message));
        this.items.add(new ShareItem(ItemType.COPY, R.string.copy_link));
        this.items.add(new ShareItem(ItemType.FACEBOOK, R.string.share_facebook));
        this.items.add(new ShareItem(ItemType.WHATSAPP, R.string.share_whatsapp));
        this.items.add(new ShareItem(ItemType.OTHER, R.string.share_more));
        // A null listener becomes an empty Optional, so item clicks then do nothing.
        this.onClickItemListener = Optional.ofNullable(listener);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_header, parent, false));
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        ShareItem item = items.get(position);
        holder.update(item);
        // The header row gets neither a click handler nor the pressed effect.
        if (getItemViewType(position) == TYPE_ITEM) {
            // Item and position are captured at bind time and stay valid because the list is never
            // changed after construction.
            holder.itemView.setOnClickListener(v -> onClickItemListener.ifPresent(listener -> listener.onClickShareItem(item, position)));
            CODESViewUtils.applyPressedEffect(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }


    public static class ViewHolder extends BaseViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            FontManager.Font font = App.graph().fontManager().getPrimaryFont();
            // Row background is the app color, or transparent without a theme.
            int appColor = theme.map(Theme::getAppColor).orElse(Color.TRANSPARENT);
            Utils.applyFont(nameView, font, textColor);
            itemView.setBackgroundColor(appColor);
            // Full edge margin at the sides and half at top and bottom. For example, 16 px gives 8
            // px above and below each row, so neighbouring rows sit 16 px apart.
            CODESViewUtils.setMargins(itemView, edgeMarginPx, edgeMarginPx / 2, edgeMarginPx, edgeMarginPx / 2);
        }

        @Override
        public void update(ShareItem shareItem) {
            nameView.setText(shareItem.getTitle());
        }


    }

    public static class HeaderViewHolder extends BaseViewHolder {
        private final String appName;
        private final ImageView imageView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // App name is read once per holder and inserted into the header title at every update.
            this.appName = itemView.getContext().getString(R.string.app_name);
            FontManager.Font font = App.graph().fontManager().getSecondaryFont();
            imageView = itemView.findViewById(R.id.imageView);
            Utils.applyFont(nameView, font, textColor);
            CODESViewUtils.setMargins(nameView, edgeMarginPx);
        }

        @Override
        public void update(ShareItem shareItem) {
            // The cast holds only because the header view type is used for position 0, where the
            // constructor puts the HeaderShareItem.
            HeaderShareItem item = (HeaderShareItem) shareItem;
            imageView.setImageResource(item.getImage());
            // The title resource is used as a format string, with the app name as its argument.
            nameView.setText(itemView.getContext().getString(item.getTitle(), appName));
        }

    }

    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Theme values are read per holder; text color and margin fall back to 0 without a theme.
         */
        Optional<Theme> theme;
        int textColor;
        int edgeMarginPx;
        AppCompatTextView nameView;

        BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            theme = ConfigurationManager.getTheme();
            textColor = theme.map(Theme::getTextColor).orElse(0);
            edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
            nameView = itemView.findViewById(R.id.titleView);
        }

        /**
         * Called on every bind to fill the row from its entry; subclasses set text and, for the
         * header, the image.
         */
        public abstract void update(ShareItem shareItem);
    }


    public interface OnClickShareItemListener {
        void onClickShareItem(ShareItem item, int position);
    }

    public enum ItemType {
        /**
         * HEADER is used only by HeaderShareItem; the other constants mark the share target passed
         * to the listener with each item.
         */
        HEADER, EMAIL, MESSAGE, COPY, FACEBOOK, WHATSAPP, OTHER
    }


    public static class ShareItem {
        /**
         * String resource id of the label, resolved when the row is bound.
         */
        private final int title;
        private final ItemType type;

        public ShareItem(ItemType type, int title) {
            this.title = title;
            this.type = type;
        }

        public int getTitle() {
            return title;
        }

        public ItemType getType() {
            return type;
        }
    }

    public static class HeaderShareItem extends ShareItem {
        /**
         * Drawable resource id shown in the header's image view.
         */
        private int image;

        public HeaderShareItem(int image, int title) {
            super(ItemType.HEADER, title);
            this.image = image;
        }

        public int getImage() {
            return image;
        }
    }
}
