/*
 * Shows stored downloads in a RecyclerView, one card per StoredContent with a thumbnail, title,
 * details, download progress and a failure panel. The adapter owns the list. onCreateViewHolder
 * inflates a card and gives it the shared OnClickListener, and onBindViewHolder passes the item at
 * that position to the holder's update. Each holder reads theme and constants once when it is
 * built and styles its views then, and update rebinds everything for the current item. The list
 * mutators don't notify the RecyclerView, so callers must call a notify method after changing the
 * data.
 */
package com.prinorix.ui.adapter;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.manager.thumbnail.ThumbnailFormatFactory;
import com.prinorix.storage.DownloadStatus;
import com.prinorix.storage.StoredContent;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.ProgressImageView;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import timber.log.Timber;

/**
 * Class serves Recycler View with downloaded episodes
 */
public class DownloadsItemsAdapter extends RecyclerView.Adapter<DownloadsItemsAdapter.EpisodeViewHolder> {

    /**
     * These callbacks cover a tap on a finished download, a delete, and a retry of a failed one.
     * Each receives the episode from the bound StoredContent.
     */
    public interface OnClickListener {
        void onClickObject(CODESContentObject object);
        void onDeleteObject(Video episode);
        void onRetryDownload( Video episode);
    }

    private List<StoredContent> dataList = new ArrayList<>();
    private OnClickListener onClickListener;

    public DownloadsItemsAdapter(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EpisodeViewHolder viewHolder = new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_episode, parent, false));
        // Every holder keeps this same listener, and each click handler checks it for null before
        // calling it.
        viewHolder.setOnClickListener(onClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // getItem returns null for positions outside the list.
        holder.update(getItem(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Replaces the entry in place without notifying. The position must be inside the list, or
     * List.set throws IndexOutOfBoundsException.
     */
    public void setItem(int position, StoredContent item) {
        dataList.set(position, item);
    }

    public void clear() {
        dataList.clear();
    }

    public void addAllItems(Collection<StoredContent> items) {
        dataList.addAll(items);
    }

    private StoredContent getItem(int position) {
        if (position < 0 || position >= dataList.size()) {
            return null;
        }

        return dataList.get(position);
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Captured when each holder is created. The constructor turns them into final fields,
         * using 0, 0f or false when a value is absent.
         */
        Optional<Theme> theme = ConfigurationManager.getTheme();
        Optional<Constants> constants = ConfigurationManager.getConstants();

        private TextView tvTitle;
        private TextView tvDetails;

        protected ImageManager imageManager = App.graph().imageManager();
        protected ProgressImageView image;

        protected final int edgeMarginPx;
        protected final int textColor;
        protected final boolean roundCorners;
        final int contentThumbRadius;
        final boolean contentBorderEnabled;
        final int contentBorderColor;
        final int contentBorderThickness;
        /**
         * The download lifetime in seconds, which getExpiredDateString adds to the time a download
         * was added.
         */
        final float downloadLife;

        protected final int shadowColor;
        final float shadowOpacity;
        protected final int shadowRadius;

        private View thumbnailLayout;

        private ImageView deleteView;
        private ImageView playView;
        private ProgressBar progressBar;
        private View layoutFailed;
        private View retryButton;
        private OnClickListener clickListener;

        /**
         * initStrings fills these from string resources in the constructor, and
         * getExpiredDateString uses them as the label and the minutes suffix.
         */
        private String lastDay = "";
        private String minutesLeft = "";

        EpisodeViewHolder(View itemView) {
            super(itemView);

            edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
            roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
            contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);
            contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
            textColor = theme.map(Theme::getTextColor).orElse(0);
            contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
            contentBorderThickness = theme.map(Theme::getContentBorderThicknessPx).orElse(0);
            shadowColor = theme.map(Theme::getShadowColor).orElse(0);
            shadowOpacity = theme.map(Theme::getShadowOpacity).orElse(0f);
            shadowRadius = theme.map(Theme::getShadowRadius).orElse(0);
            downloadLife = constants.map(Constants::getDownloadLife).orElse(0f);

            FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();
            FontManager.Font secondaryFont = App.graph().fontManager().getSecondaryFont();

            //Init views
            //---------------------------------

            thumbnailLayout = itemView.findViewById(R.id.thumbnailLayout);

            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTitle.setTextColor(textColor);
            tvTitle.setTextSize(primaryFont.getSize());
            tvTitle.setTypeface(primaryFont.getTypeFace());
            ConfigurationManager.setShadowLayer(tvTitle);

            tvDetails = itemView.findViewById(R.id.tv_details);
            tvDetails.setTextColor(textColor);
            tvDetails.setTypeface(secondaryFont.getTypeFace());
            tvDetails.setTextSize(secondaryFont.getSize());
            tvDetails.setAlpha(0.75f);

            layoutFailed = itemView.findViewById(R.id.layout_failed);
            retryButton = itemView.findViewById(R.id.retry_button);

            image = itemView.findViewById(R.id.image);
            Timber.d("__init: %s", image);
            // applyTheme needs thumbnailLayout and the theme fields assigned above, so it has to
            // run after both.
            applyTheme();

            deleteView = itemView.findViewById(R.id.iv_delete);
            CODESViewUtils.applyPressedEffect(deleteView);

            playView = itemView.findViewById(R.id.play);
            playView.setImageResource(R.drawable.button_play);

            progressBar = itemView.findViewById(R.id.progress);

            if (progressBar != null) {
                // The lighting filter multiplies every color channel by zero and adds full
                // intensity, so the spinner draws solid white while keeping its alpha.
                progressBar.getIndeterminateDrawable().setColorFilter(
                        new LightingColorFilter(0xFF000000, 0xFFFFFF));
            }

            initStrings(itemView.getContext());
            CODESViewUtils.applyPressedEffect(image);
        }

        private void initStrings(Context context) {
            minutesLeft = context.getString(R.string.minutes_left);
            lastDay = context.getString(R.string.last_day);
        }

        /**
         * Runs on every bind. Because holders are recycled, it sets every visibility, listener and
         * text itself rather than relying on what the previous item left behind.
         */
        public void update(final StoredContent storedContent) {
            final Video episode = storedContent.getEpisode();
            updateAspectRatio(episode);
            tvTitle.setText(episode.getName());

            imageManager.displayImageWithPlaceholder(
                    storedContent.getEpisode().getThumbnailUrl(),
                    image,
                    R.drawable.cell_shadow_narrow_transparent);

            // This handler is set first, and updateProgress then removes or replaces it, so the
            // image only responds to taps once progress reaches 100.
            image.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClickObject(storedContent.getEpisode());
                }
            });

            deleteView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onDeleteObject(storedContent.getEpisode());
                }
            });

            retryButton.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onRetryDownload(storedContent.getEpisode());
                }
            });

            updateDetails(storedContent.getBytesTotal(), episode.getDuration(), storedContent.getTimestampAdded());
            updateProgress(storedContent);
            // Runs after updateProgress, so a FAILED item hides the spinner that updateProgress
            // may just have shown.
            checkStatus(storedContent);

            //Update play icon
            ContentManager.updatePlayIcon(episode, playView, false, false);
        }

        /**
         * For items that haven't failed, the progress bar keeps whatever visibility updateProgress
         * gave it.
         */
        private void checkStatus(final StoredContent storedContent) {
            if (storedContent.getStatus() == DownloadStatus.FAILED) {
                layoutFailed.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                layoutFailed.setVisibility(View.GONE);
            }
        }

        /**
         * For example, 42 draws the image at 42, hides play, shows the spinner and ignores taps;
         * 100 shows play, hides the spinner and makes the image open the episode.
         */
        private void updateProgress(final StoredContent storedContent) {
            int progress = storedContent.getPercentCompleted();

            image.setProgress(progress);
            image.invalidate();

            if (progress < 100) {
                playView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                image.setOnClickListener(null);
            } else {
                playView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                image.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onClickObject(storedContent.getEpisode());
                    }
                });
            }
        }

        /**
         * Recomputes the same height as applyTheme, then replaces the default aspect ratio with
         * the episode's own thumbnail ratio. thumbnailLayout must be a RoundRectLayout, or the
         * cast throws ClassCastException.
         */
        void updateAspectRatio(Video episode) {
            ThumbnailFormat thumbnailFormat = ThumbnailFormatFactory.create(null);
            int thumbHeightPx = thumbnailFormat.getRowSizePx(1.0f, false).getHeight();

            int height;
            if (Common.isLandscapeOrientation()) {
                // For example, a thumbHeightPx of 200 gives 300 in landscape and 150 in portrait,
                // and the int cast truncates any fraction.
                height = (int) (thumbHeightPx * 1.5);
            } else {
                height = (int) (thumbHeightPx * 0.75);
            }

            thumbnailLayout.getLayoutParams().height = height;

            ((RoundRectLayout) thumbnailLayout).setAspectRatio(episode.getThumbnailFormat().getAspectRatio());
        }

        /**
         * Called once from the constructor. It replaces the thumbnail's layout params with new
         * RelativeLayout params sized by orientation and applies rounding, border and shadow from
         * the captured theme fields.
         */
        void applyTheme() {
            ThumbnailFormat thumbnailFormat = ThumbnailFormatFactory.create(null);
            int thumbHeightPx = thumbnailFormat.getRowSizePx(1.0f, false).getHeight();
            int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int height;
            int margin;

            if (Common.isLandscapeOrientation()) {
                height = (int) (thumbHeightPx * 1.5);
                margin = edgeMarginPx;
            } else {
                height = (int) (thumbHeightPx * 0.75);
                // For example, with an edgeMarginPx of 15 the margin is 15 in landscape and 7 in
                // portrait, because integer division truncates.
                margin = edgeMarginPx / 2;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            // Only the top, right and bottom get the margin; the left margin is 0.
            layoutParams.setMargins(0, margin, margin, margin);
            thumbnailLayout.setLayoutParams(layoutParams);
            ((RoundRectLayout) thumbnailLayout).setAspectRatio(ThumbnailFormat.getDefaultAspectRatio());

            if (roundCorners) {
                // Landscape doubles the radius, matching the doubled height ratio, 1.5 against
                // 0.75.
                int radius = Common.isLandscapeOrientation() ? contentThumbRadius * 2 : contentThumbRadius;
                ((RoundRectLayout) thumbnailLayout).setCornerRadius(radius);
            }

            // The border is drawn only when enabled, but the shadow below is always applied, with
            // the opacity folded into the color's alpha.
            if (contentBorderEnabled) {
                ((RoundRectLayout) thumbnailLayout).setBorderPx(contentBorderColor, contentBorderThickness);
            }

            ((RoundRectLayout) thumbnailLayout).setShadow(Utils.adjustAlpha(shadowColor, shadowOpacity), shadowRadius);
        }

        void setOnClickListener(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Each part is skipped when its value is zero. For example, a duration of 3725 with bytes
         * and a timestamp present gives "(1:02:05)\n", then the size and "\n", then the expiry
         * text; when all three are zero the text is empty.
         */
        void updateDetails(long bytesTotal, double duration, long timestampAdded) {
            String formattedDetails = "";

            if (duration != 0) {
                // The duration is truncated to whole seconds; formatElapsedTime shows MM:SS under
                // an hour and H:MM:SS above it.
                String durationStr = DateUtils.formatElapsedTime((long) duration);
                formattedDetails = "(" + durationStr + ")\n";
            }

            if (bytesTotal > 0) {
                String sizeStr = Formatter.formatFileSize(tvDetails.getContext(), bytesTotal);
                formattedDetails = formattedDetails + sizeStr + "\n";
            }

            if (timestampAdded > 0) {
                formattedDetails += getExpiredDateString(timestampAdded);
            }

            tvDetails.setText(formattedDetails);
        }

        /**
         * Retrieve expired date as formatted string which depends on remain time and the download life
         *
         * @param timestampAdded insert time in milliseconds
         */
        private String getExpiredDateString(long timestampAdded) {
            String formattedExpiredDays;
            // The float seconds are truncated to long before conversion, so a downloadLife of
            // 604800 becomes 604,800,000 ms.
            long downloadLifeMillis = TimeUnit.SECONDS.toMillis((long) downloadLife);
            long expiredTimestamp = timestampAdded + downloadLifeMillis;
            // Negative once the expiry time has passed, which sends the item to the expired branch
            // below.
            long expireRemainTime = expiredTimestamp - System.currentTimeMillis();

            // With a downloadLife of 604800 and the item added 6.5 days ago, 12 hours remain,
            // which is under a day but at least 3 hours, so the text is lastDay. With 90 minutes
            // left it becomes "90 " plus minutesLeft.
            if (expireRemainTime < TimeUnit.DAYS.toMillis(1)) {
                if (expireRemainTime >= TimeUnit.HOURS.toMillis(3)) {
                    // less than a day left - expiration day
                    formattedExpiredDays = lastDay;
                } else if (expireRemainTime >= 0) {
                    // 0-3 hours before the expiration - X minutes
                    formattedExpiredDays = String.format(Locale.getDefault(), "%d %s",
                            TimeUnit.MILLISECONDS.toMinutes(expireRemainTime), minutesLeft);
                } else {
                    // expired
                    formattedExpiredDays = "";
                    // An expired item only gets an empty string and a debug log here.
                    Timber.d("refresh downloads");
                }
            } else {
                // Compares the lifetime in seconds with 3,000,000. Below that, for example 604800,
                // the expiry date shows as MM/dd/yy in the default time zone; at or above it,
                // nothing is shown.
                if (downloadLifeMillis / 1000 < 3000000) {
                    // a day or more before the expiration - mm/dd/yy
                    formattedExpiredDays = (String) DateFormat.format("MM/dd/yy", expiredTimestamp);
                } else {
                    // the download have no life time
                    formattedExpiredDays = "";
                }
            }
            Timber.d("expiredDate: %s", formattedExpiredDays);

            return formattedExpiredDays;
        }
    }
}
