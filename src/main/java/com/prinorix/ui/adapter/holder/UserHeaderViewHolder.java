/*
 * Builds a full-width header for a user's gamification profile: a level banner image, the level
 * name, a progress bar colored by level, and an optional details row with level number and points.
 * Theme flags, read once at construction, decide whether the level name is hidden and whether the
 * details row is shown. The constructor sizes the banner and the details layout. On update, a
 * UserInfo drives each part from its optional Gamification, and the whole row routes with "user"
 * and the user's uid when clicked.
 */
package com.prinorix.ui.adapter.holder;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.row.Level;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class UserHeaderViewHolder extends BaseItemViewHolder {

    private ImageView bannerView;
    private TextView levelNameView;
    private ProgressBar progressBar;
    private View progressDetailsLayout;
    private TextView progressDetailsTitleView;
    private TextView progressDetailsValueView;
    private boolean disableLevelName;
    private boolean progressDetailsEnabled;

    public UserHeaderViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.USER_HEADER));

        // A missing theme makes both flags false.
        disableLevelName = theme.map(Theme::isStatsHeaderLevelNameDisabled).orElse(false);
        progressDetailsEnabled = theme.map(Theme::isStatsHeaderProgressDetailsEnabled).orElse(false);

        FontManager.Font levelNameFont = fontManager.getMenuCellFont();

        // Both the item and its content are forced to the parent's width.
        itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        bannerView = itemView.findViewById(R.id.bannerView);
        levelNameView = itemView.findViewById(R.id.levelNameView);
        progressBar = itemView.findViewById(R.id.progressBar);

        progressDetailsLayout = itemView.findViewById(R.id.progressDetailsLayout);
        progressDetailsTitleView = itemView.findViewById(R.id.progressDetailsTitleView);
        progressDetailsValueView = itemView.findViewById(R.id.progressDetailsValueView);

        CODESViewUtils.setBackgroundColor(itemView.findViewById(R.id.item_layout), postBackgroundColor);

        // Based on the whole device screen width from Resources.getSystem(), not the parent's
        // width. Example: 1080 px gives 607 px after the int cast.
        bannerView.getLayoutParams().height = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.5625f); // 56.25% of the width to keep default aspect ratio 16:9 for bannerView image

        Utils.applyFont(levelNameView, fontManager.getPrimaryFont(), levelNameFont.getColor());

        CODESViewUtils.setMargins(levelNameView, edgeMarginPx, 0, edgeMarginPx, edgeMarginPx);

        setUpProgressBar(levelNameFont);
    }

    private void setUpProgressBar(FontManager.Font levelNameFont) {
        // The shorter default height is used when details are off; with details on, the taller
        // dimension is used and the two detail texts also get margins and fonts.
        int progressDetailsHeightResId = R.dimen.profile_stats_progress_height;
        if (progressDetailsEnabled) {
            progressDetailsHeightResId = R.dimen.profile_stats_progress_with_details_height;

            CODESViewUtils.setMarginsStartEnd(progressDetailsTitleView, edgeMarginPx);
            CODESViewUtils.setMarginsStartEnd(progressDetailsValueView, edgeMarginPx);

            Utils.applyFont(progressDetailsTitleView, fontManager.getPrimaryFont(), levelNameFont.getColor());
            Utils.applyFont(progressDetailsValueView, fontManager.getPrimaryFont(), levelNameFont.getColor());
        }
        progressDetailsLayout.getLayoutParams().height = itemView.getResources().getDimensionPixelSize(progressDetailsHeightResId);

        // Starts with appColor; updateProgress replaces this drawable with the level color on each
        // bind.
        progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(appColor, Utils.adjustAlpha(Color.BLACK, 0.3f)));
    }

    @Override
    protected boolean supportInlineOverlay() {
        // Returns false, turning off the base class's inline overlay support for this holder.
        return false;
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // Other objects keep the previous banner, texts and click listener.
        if (!(object instanceof UserInfo))
            return;

        UserInfo userInfo = (UserInfo) object;

        updateBannerImage(userInfo);

        updateLevelName(userInfo);

        updateProgress(userInfo.getGamification());

        updateProgressDetails(userInfo.getGamification());

        itemView.setOnClickListener(view -> RoutingManager.route("user", userInfo.getUid()));
    }

    private void updateBannerImage(UserInfo userInfo) {
        // Null when the gamification, level or thumbnail is absent. Null or empty leaves
        // bannerView with whatever image it already had.
        String levelThumbnailUrl = userInfo.getGamification().map(Gamification::getLevel).map(Level::getThumbnailUrl).orElse(null);
        if (!TextUtils.isEmpty(levelThumbnailUrl)) {
            imageManager.displayImageWithPlaceholder(levelThumbnailUrl, bannerView, R.drawable.profile_placeholder);
        }
    }

    private void updateLevelName(UserInfo userInfo) {
        // With the name enabled but absent, the view keeps the text and visibility it already had.
        if (disableLevelName) {
            levelNameView.setVisibility(View.GONE);
        } else {
            userInfo.getGamification().map(Gamification::getLevel)
                    .map(Level::getName).ifPresent(levelName -> {
                        levelNameView.setText(levelName);
                        levelNameView.setVisibility(View.VISIBLE);
                    });
        }
    }

    private void updateProgress(Optional<Gamification> gamification) {
        // Fixed 0–100 scale; the value from getProgressFromGamification is set as is.
        int max = 100;
        int progress = Utils.getProgressFromGamification(gamification);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);

        // Falls back to appColor when there is no level or color; parseColor also receives
        // appColor as its second argument.
        int levelColor = gamification.map(Gamification::getLevel)
                .map(Level::getColor)
                .map(levelColorValue -> Utils.parseColor(levelColorValue, appColor))
                .orElse(appColor);
        progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(levelColor, Utils.adjustAlpha(Color.BLACK, 0.3f)));
    }

    private void updateProgressDetails(Optional<Gamification> gamification) {

        if (this.progressDetailsEnabled) {

            // Update Level
            String levelValue = gamification.map(Gamification::getLevel)
                    .map(Level::getValue)
                    .orElse("0");
            progressDetailsTitleView.setText(itemView.getContext().getString(R.string.stats_progress_details_title, levelValue));
            progressDetailsTitleView.setVisibility(View.VISIBLE);

            // Update points
            String pointsValue = gamification.map(Gamification::getPoints)
                    .map(points -> Utils.parseLongValue(points, 0L))
                    .filter(points -> points > 0)
                    .map(String::valueOf)
                    .orElse("0");
            // Update points required
            String requiredPointsValue = gamification.map(Gamification::getLevel)
                    .map(Level::getPointsTop)
                    .map(pointsRequired -> Utils.parseLongValue(pointsRequired, 0L))
                    .filter(pointRequired -> pointRequired > 0)
                    .map(pointRequired -> String.format("%1$s/%2$s", pointsValue, pointRequired))
                    .orElse(pointsValue);


            progressDetailsValueView.setText(requiredPointsValue);
            progressDetailsValueView.setVisibility(View.VISIBLE);


        } else {
            // Only the two texts are hidden; the layout keeps the height fixed in
            // setUpProgressBar.
            progressDetailsTitleView.setVisibility(View.GONE);
            progressDetailsValueView.setVisibility(View.GONE);
        }

    }
}
