/*
 * Base for content tiles that show a title and a description with the image. The constructor takes
 * a snapshot of the theme and constants flags, which default to false or transparent when absent.
 * Subclasses opt in by calling setUpTitle and setUpDescription, and update fills only the views
 * that were set up. Titles gain a UHD prefix for 4K videos and shows. Descriptions are the
 * object's own text, with an optional season and episode prefix, or in minimal-details mode a
 * short summary chosen by type.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Size;
import com.prinorix.utils.Utils;

public abstract class DetailsBaseItemViewHolder extends BaseItemViewHolder {

    /**
     * These flags are copied once per holder, so a later theme change does not reach holders that
     * already exist.
     */
    private final boolean contentDetailsDisableSubtitle;
    private final boolean italicContentFontsEnabled;
    private final int homeItemDetailsColor;
    private final boolean showMinimalDetails;
    private final boolean showSeasonEpisodeNum;
    private final boolean videoDetailViewEnabled;

    /**
     * setUpTitle and setUpDescription may replace these with italic variants before applying them.
     */
    private FontManager.Font primaryFont;
    private FontManager.Font secondaryFont;

    /**
     * These stay null until setUpTitle and setUpDescription run, and update and showDetails skip
     * whichever one is null.
     */
    private TextView detailsTitle;
    private TextView detailsDescription;

    DetailsBaseItemViewHolder(Arguments arguments) {
        super(arguments);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();

        contentDetailsDisableSubtitle = theme.map(Theme::isContentDetailsDisableSubtitle).orElse(false);
        italicContentFontsEnabled = theme.map(Theme::isItalicContentFontsEnabled).orElse(false);
        showMinimalDetails = theme.map(Theme::isGeneralShowMinimalDetails).orElse(false);
        videoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);
        homeItemDetailsColor = theme.map(Theme::getHomeItemDetailsColor).orElse(Color.TRANSPARENT);
        showSeasonEpisodeNum = theme.map(Theme::isShowSeasonEpisodeNum).orElse(false);
    }

    /**
     * Must run after the base constructor, because it reads itemView, textColor and edgeMarginPx.
     * The italic swap overwrites the primaryFont field, which in this class only this method
     * reads.
     */
    void setUpTitle() {
        if (italicContentFontsEnabled) {
            primaryFont = App.graph().fontManager().getPrimaryItalicFont();
        }
        detailsTitle = itemView.findViewById(R.id.detailsTitle);
        Utils.applyFont(detailsTitle, primaryFont, textColor);
        CODESViewUtils.setMargins(detailsTitle, edgeMarginPx);
    }

    void setUpDescription() {
        if (italicContentFontsEnabled) {
            secondaryFont = App.graph().fontManager().getSecondaryItalicFont();
        }
        detailsDescription = itemView.findViewById(R.id.detailsDescription);
        Utils.applyFont(detailsDescription, secondaryFont, textColor);

        // Minimal mode fixes the description at exactly three lines, so a short summary such as
        // "(LIVE)" still takes three lines of space.
        if (showMinimalDetails) {
            detailsDescription.setLines(3);
        }
        detailsDescription.setPadding(edgeMarginPx, 0, 0, 0);
    }

    /**
     * Sizes the layout from the row format at the holder's scale factor, so 320 by 180 px gives an
     * aspect ratio of about 1.78. The new params are LinearLayout params, so the layout is
     * expected to sit in a LinearLayout. Corners, border and shadow follow the theme fields, and
     * shadowOpacity adjusts the alpha of the shadow color.
     */
    void applyThemeForImageLayout(RoundRectLayout imageView) {

        Size size = format.getRowSizePx(arguments.getScaleFactor(), false);

        int imageWidth = size.getWidth();
        int imageHeight = size.getHeight();

        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        imageView.setAspectRatio(((double) imageWidth) / imageHeight);

        if (roundCorners) {
            imageView.setCornerRadius(contentThumbRadius);
        }

        if (contentBorderEnabled) {
            imageView.setBorderPx(borderColor, borderThicknessPx);
        }

        imageView.setShadow(Utils.adjustAlpha(shadowColor, shadowOpacity), shadowRadius);
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);
        // Update title and description
        if (detailsTitle != null) {
            String title = object.getName();

            // Only a Video or Show with isSupport4K gets the prefix. It comes from a format string
            // resource that takes the name as its argument.
            if (object instanceof Video) {
                // Check for UHD
                if (((Video) object).isSupport4K()) {
                    title = itemView.getContext().getString(R.string.uhd_prefix, title);
                }
            } else if (object instanceof Show) {
                // Check for UHD
                if (((Show) object).isSupport4K()) {
                    title = itemView.getContext().getString(R.string.uhd_prefix, title);
                }
            }
            detailsTitle.setText(title);

            // Outside the "assets" section, compared without case, the title uses the theme's home
            // details color. When the row is null or in assets, whatever color was applied before
            // stays.
            if (row != null) {
                if (!"assets".equalsIgnoreCase(row.getSection())) {
                    detailsTitle.setTextColor(homeItemDetailsColor);
                }
            }
        }

        if (detailsDescription != null) {
            String description = object.getDescription();

            // Show season and episode
            if (showSeasonEpisodeNum && object instanceof Video) {
                Video video = (Video) object;
                if (video.getSeasonNum() != null && video.getEpisodeNum() != null) {
                    description = "S" + video.getSeasonNum() + "E" + video.getEpisodeNum() + " - " + description;
                }
            }

            // Minimal mode replaces the description entirely, which discards any season prefix
            // built above.
            if (showMinimalDetails) {
                if (ObjectType.VIDEO.isTypeFor(object)) {
                    Video video = (Video) object;
                    // A live video always shows "(LIVE)". Otherwise the bracketed duration appears
                    // only when the video detail view is off or the holder shows assets; in every
                    // other case the description is empty.
                    if (video.isLive()) {
                        description = "(LIVE)\n";
                    } else if (!videoDetailViewEnabled || arguments.isAssets()) {
                        description = "(" + Utils.stringForTime((int) video.getDuration()) + ")\n";
                    } else {
                        description = "";
                    }
                } else if (ObjectType.SHOW.isTypeFor(object)) {
                    if (!videoDetailViewEnabled || arguments.isAssets()) {
                        Show show = (Show) object;
                        // Only a count of exactly 1 takes the singular resource, so 0 and 2 both
                        // take the plural one. The same rule applies to collections and playlists
                        // below.
                        int numEpisodes = (int) show.getChildren();
                        description = numEpisodes +
                                // Add word for plural or singular
                                " " + (numEpisodes == 1 ?
                                App.getInstance().getApplicationContext().getString(R.string.episode) :
                                App.getInstance().getApplicationContext().getString(R.string.episodes));
                    } else {
                        description = "";
                    }

                } else if (ObjectType.COLLECTION.isTypeFor(object)) {
                    if (!videoDetailViewEnabled || arguments.isAssets()) {
                        Collection collection = (Collection) object;
                        int numItems = collection.getChildren();
                        description = numItems +
                                // Add word for plural or singular
                                " " + (numItems == 1 ?
                                App.getInstance().getApplicationContext().getString(R.string.item) :
                                App.getInstance().getApplicationContext().getString(R.string.items));
                    } else {
                        description = "";
                    }

                } else if (ObjectType.PLAYLIST.isTypeFor(object)) {
                    if (!videoDetailViewEnabled || arguments.isAssets()) {
                        CODESPlaylist playlist = (CODESPlaylist) object;
                        int numItems = playlist.getChildren();
                        description = numItems +
                                // Add word for plural or singular
                                " " + (numItems == 1 ?
                                App.getInstance().getApplicationContext().getString(R.string.item) :
                                App.getInstance().getApplicationContext().getString(R.string.items));
                    } else {
                        description = "";
                    }
                } else {
                    // Any other object type gets an empty description in minimal mode.
                    description = "";
                }
            }

            detailsDescription.setText(description);

            if (row != null) {
                if (!"assets".equalsIgnoreCase(row.getSection())) {
                    detailsDescription.setTextColor(homeItemDetailsColor);
                }
            }
        }
        // Disable the subtitle
        if (contentDetailsDisableSubtitle && detailsDescription != null) {
            // Runs after the text is set, and GONE makes the description take no space at all.
            detailsDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDetails(boolean show) {
        super.showDetails(show);
        // Acts only on TV and only when both views exist. INVISIBLE hides the text but keeps its
        // layout space, so the tile does not change size.
        if (detailsTitle == null || detailsDescription == null || !Common.isTV()) {
            return;
        }
        if (show) {
            detailsTitle.setVisibility(View.VISIBLE);
            detailsDescription.setVisibility(View.VISIBLE);
        } else {
            detailsTitle.setVisibility(View.INVISIBLE);
            detailsDescription.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    boolean hasDetailsBellow() {
        return true;
    }

    @Override
    protected boolean supportInlineOverlay() {
        return false;
    }
}
