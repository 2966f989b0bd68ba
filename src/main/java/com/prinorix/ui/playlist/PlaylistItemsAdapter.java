/*
 * A RecyclerView adapter that shows playlists as themed 16:9 thumbnail cards, followed by a footer
 * row that drives paging. getItemViewType maps a position to an enum ordinal, and
 * onCreateViewHolder maps the ordinal back to the enum constant, which builds the holder. Every
 * holder gets the adapter's click listener. Binding the footer fires the load-more listener at
 * most once. Binding a card loads its thumbnail and routes clicks to the listener with the bound
 * item.
 */
package com.prinorix.ui.playlist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class PlaylistItemsAdapter extends AbstractRecyclerItemsAdapter<PlaylistItemsAdapter.BaseItemViewHolder> {
    /**
     * Each constant's ordinal is the view type, and onCreateViewHolder indexes values() with it,
     * so both ends stay consistent when constants are reordered.
     */
    private enum ViewHolderType {
        SIMPLE(SimpleViewHolder::new),
        FOOTER(FooterViewHolder::new);

        private final ViewHolderCreator viewHolderCreator;

        ViewHolderType(ViewHolderCreator viewHolderCreator) {
            this.viewHolderCreator = viewHolderCreator;
        }

        @FunctionalInterface
        interface ViewHolderCreator {
            BaseItemViewHolder create(ViewGroup parent, int type);
        }

        BaseItemViewHolder createViewHolder(ViewGroup parent, int type) {
            return viewHolderCreator.create(parent, type);
        }
    }

    /**
     * Each holder reads its theme values once in the constructor, with 0 or false as defaults when
     * no theme is configured.
     */
    abstract static class BaseItemViewHolder extends RecyclerView.ViewHolder {

        Optional<Theme> theme;
        protected ImageManager imageManager;
        private final int edgeMarginPx;
        private final boolean roundCorners;
        private final int contentThumbRadius;
        private final boolean contentBorderEnabled;
        private final int contentBorderColor;
        private final int contentBorderThicknessPx;
        private ImageView image;
        private final int shadowColor;
        private final float shadowOpacity;
        private final int shadowRadius;
        private PlaylistItemsAdapter.OnClickListener mClickListener;

        BaseItemViewHolder(View itemView) {
            super(itemView);
            theme = ConfigurationManager.getTheme();
            imageManager = App.graph().imageManager();
            edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
            roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
            contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);
            contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
            contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
            contentBorderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);
            shadowColor = theme.map(Theme::getShadowColor).orElse(0);
            shadowOpacity = theme.map(Theme::getShadowOpacity).orElse(0f);
            shadowRadius = theme.map(Theme::getShadowRadius).orElse(0);
            image = itemView.findViewById(R.id.image);
            CODESViewUtils.applyPressedEffect(itemView);
        }

        /**
         * Width is derived from the row height for a 16:9 cell with integer division; for example,
         * a 180 px height gives 180 / 9 * 16 = 320 px, while 100 px gives 11 * 16 = 176 px rather
         * than 177.7.
         */
        void applyTheme() {
            int rowHeightPx = ConfigurationManager.getRowWideHeight(false);
            // TODO: rowHeightPx / 9 * 16 used to calculate wide cell width guess we should use constants

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rowHeightPx / 9 * 16,
                    rowHeightPx);

            layoutParams.setMarginStart(edgeMarginPx);
            layoutParams.setMarginEnd(edgeMarginPx);

            itemView.setLayoutParams(layoutParams);

            // apply theme
            ((RoundRectLayout)itemView).setAspectRatio(16f/9f);
            // Corners are rounded only when the theme enables them; the border likewise depends on
            // its own flag.
            if (roundCorners)
                ((RoundRectLayout)itemView).setCornerRadius(this.contentThumbRadius);
            if (contentBorderEnabled) {
                ((RoundRectLayout) itemView).setBorderPx(this.contentBorderColor, this.contentBorderThicknessPx);
            }

            ((RoundRectLayout) itemView).setShadow(Utils.adjustAlpha(shadowColor, shadowOpacity), shadowRadius);
        }

        /**
         * A non-empty widescreen URL takes precedence over the regular thumbnail URL.
         */
        public void update(int position, CODESContentObject playlist, Row row) {
            if (image != null) {
                String imageUrl = playlist.getThumbnailUrl();
                if(!TextUtils.isEmpty(playlist.getWidescreenThumbnailUrl()))
                    imageUrl = playlist.getWidescreenThumbnailUrl();
                imageManager.displayImageWithPlaceholder(imageUrl, image, R.drawable.cell_shadow_narrow_transparent);
            }

            // The listener is replaced on every bind, so a recycled holder reports the item it
            // currently shows.
            itemView.setOnClickListener(v -> onClickObject(itemView, playlist));
        }

        void onClickObject(View view, CODESObject object){
            if(mClickListener != null){
                mClickListener.onClickObject(view, object);
            }
        }

        public void setOnClickListener(PlaylistItemsAdapter.OnClickListener onClickListener) {
            mClickListener = onClickListener;
        }

    }

    /**
     * Theming runs once per created holder, not on each bind.
     */
    private static class SimpleViewHolder extends BaseItemViewHolder {
        SimpleViewHolder(ViewGroup parent, int type) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_simple, parent, false));
            applyTheme();
        }
    }

    /**
     * The footer is neither themed nor bound through update; onBindViewHolder handles it directly.
     */
    private static class FooterViewHolder extends BaseItemViewHolder {

        FooterViewHolder(ViewGroup parent, int type) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_footer, parent, false));
        }

        @Override
        public void update(int position, CODESContentObject object, Row row) {
        }
    }

    public PlaylistItemsAdapter(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last data item is the footer.
        if (position == getDataSetSize()) {
            return ViewHolderType.FOOTER.ordinal();
        } else {
            CODESObject item = getItem(position);
            // Only PLAYLIST items have a holder; any other type throws when its view type is
            // requested.
            switch (item.getType()) {
                case PLAYLIST:
                    return ViewHolderType.SIMPLE.ordinal();
                default:
                    throw new IllegalArgumentException("Unknown type " + item.getType());
            }
        }
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be an ordinal produced by getItemViewType, or the array index fails.
        BaseItemViewHolder viewHolder = ViewHolderType.values()[viewType].createViewHolder(parent, viewType);
        viewHolder.setOnClickListener(mOnClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        if (getItemViewType(position) == ViewHolderType.FOOTER.ordinal()) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The listener is cleared after firing, so rebinding the footer does not request the
            // same page again until a new listener is set.
            if (isLoadMoreNeeded && onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null;
            }

            // INVISIBLE rather than GONE keeps the footer's space in the layout.
            footerViewHolder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.update(position, getItem(position), getRow());
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public interface OnClickListener {
        public void onClickObject(View view, CODESObject object);
    }
    private PlaylistItemsAdapter.OnClickListener mOnClickListener;
}
