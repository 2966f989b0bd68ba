/*
 * Binds a content tile in a collection row. The constructor reads three feature flags once,
 * defaulting each to false when its theme or constants are absent, then styles the overlay views
 * and sets up the gradient. For each item, update applies the watched state and sets the
 * availability tag. Only when details are enabled does it also fill the title, level badge and
 * progress bar, plus, if the state overlay is enabled, a completed or failed banner. The progress
 * bar is either filled by the gamification progress lock or drawn from the video's watched seconds
 * against its duration.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.entity.Watched;
import com.prinorix.entity.row.Gamification;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.LevelBadge;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class VideoCollectionViewHolder extends BaseItemViewHolder {

    private final boolean detailsEnabled;
    private final boolean gamificationEnabled;
    private final boolean stateOverlayEnabled;

    private View gradientView;
    private TextView titleOverlay;
    private TextView availabilityView;
    private LevelBadge levelBadgeView;
    private ImageView stateOverlay;
    private ProgressBar progressBar;

    public VideoCollectionViewHolder(Arguments args) {
        super(args.setType(HolderType.VIDEO));

        detailsEnabled = theme.map(Theme::isCollectionCellDetailsEnabled).orElse(false);
        gamificationEnabled = constants.map(Constants::isGamificationEnabled).orElse(false);
        stateOverlayEnabled = theme.map(Theme::isGamificationStateOverlayEnabled).orElse(false);

        // applyTheme is overridden below, so this call runs the override: the base theming, then
        // wrap-content sizing of contentView.
        applyTheme();

        gradientView = itemView.findViewById(R.id.gradientView);
        titleOverlay = itemView.findViewById(R.id.titleOverlay);
        availabilityView = itemView.findViewById(R.id.availabilityView);
        levelBadgeView = itemView.findViewById(R.id.levelBadge);
        stateOverlay = itemView.findViewById(R.id.stateOverlayImage);
        progressBar = itemView.findViewById(R.id.progressBar);

        setUpGradient();

        Utils.applyFont(titleOverlay, fontManager.getSecondaryFont(), textColor);
        CODESViewUtils.setMargins(titleOverlay, edgeMarginPx);

        availabilityView.setTypeface(fontManager.getSecondaryItalicFont().getTypeFace());
        // Text auto-sizes between 8 and the error font size in steps of 2; the last argument 2 is
        // TypedValue.COMPLEX_UNIT_SP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(availabilityView, 8, fontManager.getErrorFont().getSize(), 2, 2);
        CODESViewUtils.setMargins(availabilityView, edgeMarginPx);
        availabilityView.setTextColor(textColor);
        // The tag draws on translucent black with a 2 dp border in the app colour.
        availabilityView.setBackground(DrawableUtils.getDrawableWithBorder(itemView.getResources().getColor(R.color.translucent_black), Utils.convertDpToPixels(2f), appColor));

        CODESViewUtils.setMargins(levelBadgeView, edgeMarginPx);

        progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(appColor, 0));
    }

    private void setUpGradient() {
        // The gradient is built and shown only when details or gamification are enabled; otherwise
        // the view keeps its layout visibility.
        if (detailsEnabled || gamificationEnabled) {
            gradientView.setBackground(DrawableUtils.makeCellGradient(gamificationEnabled, detailsEnabled));
            gradientView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void applyTheme() {
        super.applyTheme();
        contentView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void update(int position, CODESContentObject objectItem, Row currRow) {
        super.update(position, objectItem, currRow);
        // This runs before checkProgress reads the video's watched values.
        PlaybackProgressTracker.applyWatchedStateForObject(objectItem);
        updateAvailabilityView(objectItem);

        // The availability tag is updated for every item; with details off, the title, badge,
        // progress and overlay are not touched.
        if (!detailsEnabled) {
            return;
        }

        updateTitle(objectItem);
        updateLevelBadge(objectItem);
        checkProgress(objectItem);

        if (stateOverlayEnabled) {
            updateStateOverlay(objectItem);
        }
    }

    private void checkProgress(CODESContentObject objectItem) {
        progressBar.setVisibility(View.GONE);
        // A locked-complete item fills the bar, since 1 out of 1 is 100%.
        if (isCompleted(objectItem)) {
            updateProgress(1,1);
        } else {
            // Items that are not videos leave the bar hidden, because it was set to GONE just
            // above.
            Optional.ofNullable(objectItem)
                .filter(ObjectType.VIDEO::isTypeFor)
                .map(o -> (Video) objectItem)
                .ifPresent(video -> {
                    int duration = (int) video.getDuration();
                    // A zero duration falls back to a maximum of 100, so 30 watched seconds would
                    // draw 30%; a completed video sets progress to the maximum.
                    duration = duration == 0 ? 100 : duration;

                    boolean completed = video.getWatched().map(Watched::isCompleted).orElse(false);
                    int current = completed ? duration : (int) video.getLastWatchedSec();

                    updateProgress(duration, current);
                });
        }
    }

    /**
     * This is true only when the progress-lock constant is on and the item has a gamification
     * state other than "new", such as "completed" or "failed"; missing constants or gamification
     * give false.
     */
    private boolean isCompleted(CODESContentObject objectItem) {
        return constants
            .filter(Constants::isContentCompletedProgressLockEnabled)
            .flatMap(constants -> objectItem.getGamification())
            .map(Gamification::getState)
            .map(state -> !"new".equals(state))
            .orElse(false);
    }

    private void updateProgress(int max, int progress) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void updateTitle(CODESContentObject objectItem) {
        titleOverlay.setText(objectItem.getName());
        titleOverlay.setVisibility(View.VISIBLE);
    }

    private void updateLevelBadge(CODESContentObject objectItem) {
        // The badge is hidden first and shown only when gamification is enabled and the item has a
        // level.
        levelBadgeView.setVisibility(View.GONE);
        constants
            .filter(Constants::isGamificationEnabled)
            .flatMap(c -> objectItem.getGamification())
            .map(Gamification::getLevel)
            .ifPresent(level -> {
                levelBadgeView.setLevel(level);
                levelBadgeView.setVisibility(View.VISIBLE);
            });
    }

    private void updateAvailabilityView(CODESContentObject objectItem) {
        // A value of -1 marks a date as unset. The checks run in order: upcoming, then expired,
        // then new within 7 days. For example, an item live for 3 days with no expiry shows "new",
        // while one live for 10 days hides the tag.
        long nowMillis = System.currentTimeMillis();
        long liveDateMillis = objectItem.getAvailabilityStartDateMillis();
        long expirationMillis = objectItem.getAvailabilityEndDateMillis();

        if (liveDateMillis != -1 && nowMillis < liveDateMillis) {
            availabilityView.setText(R.string.upcoming);
        } else if (expirationMillis != -1 && expirationMillis < nowMillis) {
            availabilityView.setText(R.string.expired);
        } else if (liveDateMillis != -1 && nowMillis - liveDateMillis < TimeUnit.DAYS.toMillis(7)) {
            availabilityView.setText(R.string.new_text);
        } else {
            availabilityView.setVisibility(View.GONE);
            return;
        }

        availabilityView.setVisibility(View.VISIBLE);
    }

    private void updateStateOverlay(CODESContentObject item) {
        // The title colour and banner are reset on each binding so a reused holder does not keep
        // the last item's banner.
        titleOverlay.setTextColor(textColor);
        stateOverlay.setImageDrawable(null);
        stateOverlay.setVisibility(View.GONE);
        item.getGamification()
            .filter(g -> g.isState("completed") || g.isState("failed"))
            .map(Gamification::getState)
            .ifPresent(this::updateForCompletedState);
    }

    private void updateForCompletedState(String state) {
        // A completed or failed item dims its title to half alpha.
        titleOverlay.setTextColor(Utils.adjustAlpha(textColor, 0.5F));

        // The drawable name is built from the state, for example "gamification_banner_failed";
        // when the lookup returns null, the title stays dimmed but no banner appears.
        String name = "gamification_banner_" + state;
        Drawable stateOverlayDrawable = Utils.getDrawableByName(itemView.getContext(), name);
        if (stateOverlayDrawable != null) {
            stateOverlay.setImageDrawable(stateOverlayDrawable);
            stateOverlay.setVisibility(View.VISIBLE);
        }
    }
}
