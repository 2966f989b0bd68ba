/*
 * Shows a list of content objects as focusable thumbnail tiles and reports the tapped object to a
 * listener given at construction. updateData replaces the adapter's own list and redraws the rows,
 * and onCreateViewHolder inflates a tile and hands it that listener. onBindViewHolder passes the
 * item at each position to the holder's update. Each holder sizes its thumbnail once, from the
 * screen width and the theme read from ConfigurationManager. On every bind it loads the thumbnail
 * and rebinds the click handler to the current item.
 */
package com.prinorix.ui.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.Optional;

public class FinishVideoItemsAdapter extends RecyclerView.Adapter<FinishVideoItemsAdapter.ShowsViewHolder> {

    @Override
    public ShowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShowsViewHolder showsViewHolder = new ShowsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_simple_focusable, parent, false));
        showsViewHolder.setOnClickListener(onClickListener);
        return showsViewHolder;
    }

    @Override
    public void onBindViewHolder(ShowsViewHolder holder, int position) {
        holder.update(getItem(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

////////////////////   Common ///////////////////////////

    private CODESContentObject getItem(int position) {
        // Out-of-range positions, including any index into an empty list, yield null instead of
        // throwing.
        return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }

/////////////  Data  ///////////////////////////////////

    private List<CODESContentObject> dataList = new ArrayList<>();

    public void updateData(Collection<CODESContentObject> shows) {
        // The list is cleared and refilled rather than replaced, so the adapter keeps its own list
        // and later changes to the caller's collection are not seen until the next call.
        dataList.clear();
        dataList.addAll(shows);
        // No per-item diff is computed, so every visible row is rebound after each update.
        notifyDataSetChanged();
    }

/////////////////////// setOnClickListener ///////////////////////////////
    private OnClickListener onClickListener;

    public FinishVideoItemsAdapter(OnClickListener l) {
        super();
        onClickListener = l;
    }

    public interface OnClickListener {
        void onClickObject(CODESContentObject video);
    }

//////////// ShowsViewHolder  ///////////////////////

    static class ShowsViewHolder extends RecyclerView.ViewHolder {

        private OnClickListener clickListener;
        /**
         * Field initializers run after super(itemView) but before the constructor body, so the
         * theme is ready for the reads below; when it is absent, every themed value falls back to
         * 0 or false.
         */
        private Optional<Theme> theme = ConfigurationManager.getTheme();
        protected final int edgeMarginPx;
        private final int itemWidth;
        private final int itemHeight;
        private final boolean roundCorners;
        private final int contentThumbRadius;
        private final boolean contentBorderEnabled;
        private final int contentBorderColor;
        private final int contentBorderThicknessPx;
        private RoundRectLayout thumbnailLayout;
        protected ImageView image;

        protected ImageManager imageManager = App.graph().imageManager();

        ShowsViewHolder(View itemView) {
            super(itemView);
            edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
            // Tiles are a quarter of the physical screen width, and on TV an edge margin is taken
            // off each side; e.g. a 1920 px screen with a 24 px margin gives 480 - 48 = 432 px,
            // and at a 16/9 aspect ratio a height of 243 px.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
            int widthWithMargin = Common.isTV() ? width - (edgeMarginPx * 2) : width;
            itemWidth = widthWithMargin;
            double aspectRatio = ThumbnailFormat.getDefaultAspectRatio();
            itemHeight = (int) (itemWidth / aspectRatio);
            roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
            contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);
            contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
            contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
            contentBorderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);
            thumbnailLayout = itemView.findViewById(R.id.item_layout);
            // The listener receives (view, hasFocus), so the tile's selected state follows its
            // focus and selector drawables can highlight the focused tile.
            thumbnailLayout.setOnFocusChangeListener(View::setSelected);
            CODESViewUtils.applyPressedEffect(thumbnailLayout);
            image = itemView.findViewById(R.id.image);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            applyTheme();
        }

        public void update( CODESContentObject item) {
            imageManager.displayImageWithPlaceholder(item.getThumbnailUrl(), image, R.drawable.empty);
            // Holders are recycled, so the click listener is set again on every bind; capturing
            // item here makes a click report the object currently shown, not one bound earlier.
            thumbnailLayout.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClickObject(item);
                }
            });
        }

        // Common ///////////////////////////////////////////////////////////////

        void applyTheme() {
            thumbnailLayout.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            thumbnailLayout.setAspectRatio(ThumbnailFormat.getDefaultAspectRatio());
            // Corner rounding and borders apply on TV only; elsewhere the tile keeps just its size
            // and aspect ratio.
            if (Common.isTV()) {
                if (roundCorners) {
                    thumbnailLayout.setCornerRadius(contentThumbRadius);
                }

                // A border needs all three settings, so a color of 0 or a thickness of 0 disables
                // it; the drawn width is twice the themed thickness, e.g. 2 px in the theme
                // becomes 4 px.
                if (contentBorderEnabled && contentBorderColor != 0 && contentBorderThicknessPx != 0) {
                    thumbnailLayout.setBorderPx(contentBorderColor, contentBorderThicknessPx * 2);
                }
            }
        }

        void setOnClickListener(OnClickListener listener) {
            clickListener = listener;
        }
    }
}
