/*
 * Base RecyclerView item holder that builds one shared row layout, swaps a per-type image layout
 * into its ViewStub, and reads theme values once at construction. update is the per-bind entry
 * point. It records the bound object, fills the title overlay and inline text, then settles the
 * thumbnail format and row style. It calls applyTheme only when one of those changed, and
 * applyTheme resizes the item, the content view and the image padding from the current format.
 * Clicks go to the listener the adapter sets, and subclasses adjust behaviour through
 * supportInlineOverlay, hasDetailsBellow and showDetails.
 */
package com.prinorix.ui.adapter.holder;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.InlineAction;
import com.prinorix.entity.InlineText;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.manager.thumbnail.ThumbnailFormatFactory;
import com.prinorix.settings.DebugSettings;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Size;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Inline heading and details fonts use 0.7 as their scale factor (details through the
     * minimum-scale variant); the action label uses 0.9.
     */
    private static final float INLINE_TEXT_MINIMUM_SCALE_FACTOR = 0.7f;
    private static final float INLINE_TEXT_ACTION_SCALE_FACTOR = 0.9f;

    /**
     * Read once when the class is initialized from the system display metrics, so it keeps the
     * width measured at that moment even after the screen rotates.
     */
    protected static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;

    /**
     * Theme and constants are fetched when each holder is created; if either Optional is empty,
     * every derived value below falls back to 0, 0f or false.
     */
    protected Optional<Theme> theme = ConfigurationManager.getTheme();
    protected Optional<Constants> constants = ConfigurationManager.getConstants();
    protected final Arguments arguments;
    protected ViewGroup contentView;

    protected ImageView image;
    protected ImageManager imageManager = App.graph().imageManager();
    protected FontManager fontManager = App.graph().fontManager();
    /**
     * Starting format; update and applyTheme replace it, and applyTheme compares against it to
     * decide whether to resize.
     */
    ThumbnailFormat format = ThumbnailFormatFactory.create(null);
    private GeneralRecyclerItemsAdapter.OnEventListener eventListener;
    private TextView titleOverlay;
    private TextView inlineTextHeading;
    private TextView inlineTextDetails;
    private TextView inlineTextAction;
    /**
     * Set at the start of every update, even to null, because applyTheme and updateLayoutParams
     * size the item by whether this object has inline text.
     */
    private CODESContentObject currentObject = null;
    private final boolean forceWideScreenAssetsThumbnails;
    final boolean roundCorners;
    final int contentThumbRadius;
    final boolean contentBorderEnabled;
    final int borderColor;
    final int borderThicknessPx;
    final int shadowRadius;
    final int shadowColor;
    final float shadowOpacity;
    final int textColor;
    final int appColor;
    final int edgeMarginPx;
    final int postBackgroundColor;
    final int postStatusAttributeColor;
    final float userImagePercentRadius;
    final boolean disableShadow;
    /**
     * Row style last applied. update compares it ignoring case, but updateLayoutParams selects
     * grid sizing only for the exact lowercase value "grid".
     */
    String style = null;
    protected ImageView info;
    private final boolean showPlayListOverlay;
    private final boolean showUserListOverlay;
    private final int overlayBackgroundColor;
    private final int inlineTextColor;
    private final int inlineBackgroundColor;
    private final int inlineSelectedTextColor;
    private final int inlineSelectedBackgroundColor;
    private final int inlineContentPaddingPx;

    /**
     * The parent in arguments must be non-null because its context inflates the row. The row is
     * inflated without attaching, as RecyclerView requires for holder views.
     */
    public BaseItemViewHolder(Arguments arguments) {
        super(LayoutInflater.from(arguments.getParent().getContext())
                .inflate(R.layout.item_row_inline, arguments.getParent(), false));

        this.arguments = arguments;

        // The stub is replaced by the caller's layout before the lookups below, so views declared
        // in that layout can be found by id.
        ViewStub stub = itemView.findViewById(R.id.view_stub_image);
        stub.setLayoutResource(arguments.getLayoutResId());
        stub.inflate();

        forceWideScreenAssetsThumbnails = theme.map(Theme::isForceWideScreenAssetsThumbnails).orElse(false);

        roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
        // Radius scaled by the holder's scale factor and truncated, e.g. radius 12 at scale 0.5
        // gives 6.
        contentThumbRadius = theme.map(Theme::getContentThumbRadius).map(radius -> (int)(radius * arguments.getScaleFactor())).orElse(0);
        contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
        borderColor = theme.map(Theme::getContentBorderColor).orElse(0);
        borderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);
        shadowRadius = theme.map(Theme::getShadowRadius).orElse(0);
        shadowColor = theme.map(Theme::getShadowColor).orElse(0);
        shadowOpacity = theme.map(Theme::getShadowOpacity).orElse(0f);
        textColor = theme.map(Theme::getAssetsTextColor).orElse(0);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        postBackgroundColor = theme.map(Theme::getPostBackgroundColor).orElse(0);
        postStatusAttributeColor = theme.map(Theme::getPostStatusAttributeColor).orElse(0);

        userImagePercentRadius = theme.map(Theme::getUserImagePercentRadius).orElse(0f);
        disableShadow = theme.map(Theme::isDisableContentImageShadows).orElse(false);
        showPlayListOverlay = theme.map(Theme::isShowPlaylistOverlay).orElse(false);
        showUserListOverlay = theme.map(Theme::isShowUserlistOverlay).orElse(false);
        overlayBackgroundColor = theme.map(Theme::getOverlayTextBackgroundColor).orElse(0);
        inlineTextColor = fontManager.getInlineTextFont().getColor();
        inlineBackgroundColor = theme.map(Theme::getInlineTextBackgroundColor).orElse(0);
        // Selected colours are chosen for contrast: dark inline text gives white text on a black
        // background when selected, light text gives the reverse.
        inlineSelectedTextColor = Utils.isDark(inlineTextColor) ? Color.WHITE : Color.BLACK;
        inlineSelectedBackgroundColor = Utils.isDark(inlineTextColor) ? Color.BLACK : Color.WHITE;
        // Half the edge margin, e.g. 20 px becomes 10 px, used as the inset around the content
        // view when inline text is shown.
        inlineContentPaddingPx = (int)(edgeMarginPx * 0.5F);

        contentView = itemView.findViewById(R.id.item_layout);
        image = itemView.findViewById(R.id.image);
        info = itemView.findViewById(R.id.info);

        // setUpInfoButton dereferences info, so every layout used here must contain R.id.info.
        setUpInfoButton();

        // supportInlineOverlay is overridable and runs inside this constructor, before subclass
        // fields are initialized, so overrides must not rely on their own fields.
        if (supportInlineOverlay()) {
            initInlineText();
        }

        initTitleOverlay();
        CODESViewUtils.applyPressedEffect(itemView);
    }

    /**
     * The overlay height is the overlay font size passed through Utils.convertDpToPixels, plus the
     * edge margin, times the scale factor. For example, a converted size of 28 with margin 20 at
     * scale 0.5 gives 24. Layouts without R.id.titleOverlay are skipped.
     */
    private void initTitleOverlay() {
        titleOverlay = itemView.findViewById(R.id.titleOverlay);

        if (titleOverlay == null) {
            return;
        }

        float textHeight = (float) Utils.convertDpToPixels(fontManager.getOverlayTextFont().getSize()) + edgeMarginPx;
        titleOverlay.getLayoutParams().height = (int) (textHeight * arguments.getScaleFactor());
        titleOverlay.setBackgroundColor(overlayBackgroundColor);
        titleOverlay.setPadding(0, 0, 0, 0);

        Utils.applyFontWithMaximumScaleFactor(titleOverlay, fontManager.getOverlayTextFont(), arguments.getScaleFactor());

    }

    /**
     * Scale factors outside (0, 1] are treated as 1, so a default scale of 0 still yields a usable
     * icon. The 20 dp padding enlarges the touch area, and applying it only on the left and bottom
     * pushes the icon toward the top-right. The button starts hidden.
     */
    private void setUpInfoButton() {
        float scaleFactor = arguments.getScaleFactor();
        if (scaleFactor <= 0 || scaleFactor > 1) {
            scaleFactor = 1;
        }

        int size = Utils.convertDpToPixels((Common.isLandscapeOrientation() ? 30 : 25) * scaleFactor);
        int paddingPx = Utils.convertDpToPixels(20);
        info.getLayoutParams().width = size + paddingPx;
        info.getLayoutParams().height = size + paddingPx;
        info.setPadding(paddingPx, 0, 0, paddingPx);
        CODESViewUtils.applyPressedEffect(info);
        info.setVisibility(View.GONE);
    }

    /**
     * Inline spacing is three quarters of the edge margin, e.g. 20 gives 15. The heading gets a
     * doubled top margin of 30, and the action label gets right padding of 10 dp plus that amount.
     */
    private void initInlineText() {
        inlineTextHeading = itemView.findViewById(R.id.headingView);
        inlineTextDetails = itemView.findViewById(R.id.detailsView);
        inlineTextAction = itemView.findViewById(R.id.inlineActionView);

        int padding = (int) (edgeMarginPx * 0.75F);
        CODESViewUtils.setMargins(inlineTextHeading, padding, padding * 2, padding, 0);
        CODESViewUtils.setMarginsStartEnd(inlineTextDetails, padding);
        inlineTextAction.setPadding(0, 0, Utils.convertDpToPixels(10) + padding, padding);

        Utils.applyFontWithScaleFactor(inlineTextHeading, fontManager.getInlineTextFont(), INLINE_TEXT_MINIMUM_SCALE_FACTOR);
        Utils.applyFontWithMinimumScaleFactor(inlineTextDetails, fontManager.getInlineTextFont(), INLINE_TEXT_MINIMUM_SCALE_FACTOR);
        Utils.applyFontWithScaleFactor(inlineTextAction, fontManager.getInlineTextFont(), INLINE_TEXT_ACTION_SCALE_FACTOR);
        inlineTextAction.setTextColor(appColor);
        itemView.setBackgroundColor(inlineBackgroundColor);
    }

    public HolderType getHolderType() {
        return arguments.getType();
    }

    /**
     * Writes into the given params rather than creating new ones. Grid style uses a screen-derived
     * cell; otherwise the width comes from the format, and the height comes from the format or is
     * WRAP_CONTENT when details sit below the image.
     */
    private void updateLayoutParams(ViewGroup.LayoutParams params) {
        Size size = format.getRowSizePx(arguments.getScaleFactor(), isPresentInlineText(currentObject));
        if ("grid".equals(style)) {
            Size targetSize = gridStyleCellSize(format, theme, size);
            params.width = targetSize.getWidth();
            params.height = targetSize.getHeight();
        } else {
            params.width = size.getWidth();
            if (hasDetailsBellow()) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = size.getHeight();
            }
        }
    }

    /**
     * The cell width is screen width divided by items per row, minus half the collection margin.
     * The height keeps the format's aspect ratio. For example, 1080 px, 3 per row and margin 24
     * give 360 - 12 = 348, and a 320x180 format gives 348 / 320 * 180 = 195 after truncation.
     */
    private static Size gridStyleCellSize(ThumbnailFormat format, Optional<Theme> theme, Size pxSize) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int collectionMargin = theme.map(Theme::getCollectionMarginPx).orElse(0);
        int cellWidth = (int) ((float) metrics.widthPixels / format.getItemsPerRowCount() - collectionMargin / 2.0F);
        int cellHeight = (int) ((float) cellWidth / pxSize.getWidth() * pxSize.getHeight());
        return new Size(cellWidth, cellHeight);
    }

    /**
     * In a vertical non-grid list, the format switches to widescreen and sizing is skipped
     * entirely. Otherwise itemView is cast to RoundRectLayout, so the root of item_row_inline must
     * be one. When details are below, the aspect ratio is not fixed and the item's borders are
     * turned off instead.
     */
    void applyTheme() {
        if (isVerticalOrientation()) {
            format = ThumbnailFormatFactory.create("widescreen");
            return;
        }

        Size size = format.getRowSizePx(arguments.getScaleFactor(), isPresentInlineText(currentObject));
        RoundRectLayout layout = (RoundRectLayout) itemView;
        updateLayoutParams(layout.getLayoutParams());

        if (!hasDetailsBellow()) {
            layout.setAspectRatio((double) size.getWidth() / size.getHeight());
        } else {
            layout.setSupportSelectedBorder(false);
            layout.setSupportBorder(false);
        }

        int imageMargin = 0;

        // With inline text, the content is inset on all sides and shrunk to the item height minus
        // both insets, keeping its previous width/height ratio. For example, 320x180 content in a
        // 200 px item with a 10 px inset becomes 180 high and 320 wide.
        if (isPresentInlineText(currentObject)) {
            CODESViewUtils.setMargins(contentView, inlineContentPaddingPx);
            float ratio = contentView.getLayoutParams().width / (float)contentView.getLayoutParams().height;
            int heightContent = layout.getLayoutParams().height - 2 * inlineContentPaddingPx;
            contentView.getLayoutParams().height = heightContent;
            // keep the content's aspect ratio at the new height
            contentView.getLayoutParams().width = (int)(heightContent * ratio);

            if (contentView instanceof RoundRectLayout) {
                if (roundCorners) {
                    ((RoundRectLayout)contentView).setCornerRadius(contentThumbRadius);
                }
                ((RoundRectLayout)contentView).setSupportSelectedBorder(false);
                ((RoundRectLayout)contentView).setSupportBorder(false);
            }

            layout.setSupportSelectedBorder(false);
            layout.setSupportBorder(false);
        } else {
            updateLayoutParams(contentView.getLayoutParams());
        }

        if (contentBorderEnabled) {
            layout.setBorderPx(borderColor, borderThicknessPx);
        }

        if (roundCorners) {
            layout.setCornerRadius(contentThumbRadius);
        }

        // The image is padded by the converted shadow radius plus the edge margin, leaving room
        // for the shadow. With shadows disabled, the padding is reset to 0, which also clears
        // padding from an earlier bind.
        if (!disableShadow) {
            imageMargin = Utils.convertDpToPixels(shadowRadius) + edgeMarginPx;

            layout.setShadow(Utils.adjustAlpha(shadowColor, shadowOpacity), shadowRadius);
        }

        if (image != null) {
            image.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
        }
    }

    /**
     * A debug test inline text takes precedence over the object's own. A null object always counts
     * as having none.
     */
    private static boolean isPresentInlineText(CODESContentObject codesObject) {
        return codesObject != null && DebugSettings.get()
                .getTestInlineText()
                .or(codesObject::getInlineText)
                .isPresent();
    }

    /**
     * The object's thumbnail format, or widescreen for forced or authenticated-user rows, always
     * ends up as the format. The row format only triggers a reapply. For example, with previous
     * format A, row format B and object format A, the format goes B then A and applyTheme still
     * runs. A null object stores null and returns before anything is rebound.
     */
    public void update(int position, CODESContentObject codesObject, Row row) {
        this.currentObject = codesObject;

        if (codesObject == null) {
            return;
        }
        updateOverlay(codesObject, row);

        if (supportInlineOverlay() && isPresentInlineText(codesObject)) {
            updateInlineText(codesObject);
        }

        boolean shouldApplyTheme = false;

        // When a row is given, its format must be non-null because equals is called on it.
        if (row != null && !row.getFormat().equals(this.format)) {
            this.format = row.getFormat();
            shouldApplyTheme = true;
        }

        final boolean forAuthenticatedUser = row != null && row.forAuthenticatedUser();
        ThumbnailFormat thumbnailFormat = arguments.isForceWideScreen() || forAuthenticatedUser
                ? ThumbnailFormatFactory.create("widescreen")
                : codesObject.getThumbnailFormat();

        if (!thumbnailFormat.equals(this.format)) {
            this.format = thumbnailFormat;
            shouldApplyTheme = true;
        }

        // A null row style leaves the previous style in place instead of clearing it.
        if (row != null && row.getStyle() != null && !row.getStyle().equalsIgnoreCase(style)) {
            this.style = row.getStyle();
            shouldApplyTheme = true;
        }

        // On non-TV devices, table-style rows inside a pager stretch the image to screen width.
        // The content view gets rounded corners, no borders and a half-margin inset only when
        // round corners are enabled.
        if (!Common.isTV() && row != null && row.getIsInPager() && row.isStyleTable()) {
            setFullImageWidth(codesObject);
            if (contentView != null) {
                if (contentView instanceof RoundRectLayout && roundCorners) {
                    ((RoundRectLayout) contentView).setCornerRadius(contentThumbRadius);
                    ((RoundRectLayout) contentView).setSupportSelectedBorder(false);
                    ((RoundRectLayout) contentView).setSupportBorder(false);
                    CODESViewUtils.setMargins(contentView, edgeMarginPx / 2);
                }
            }
        }

        // Applied once, after all three checks, so several changes in one bind cost a single
        // resize.
        if (shouldApplyTheme) {
            applyTheme();
        }

        updateImage(codesObject, forAuthenticatedUser);
        // Replaced on every bind so the click reports the object currently shown, not one from an
        // earlier binding.
        itemView.setOnClickListener(view -> onClickObject(itemView, codesObject));
    }

    /**
     * A debug overlay text overrides the object's. On non-TV devices, rows for authenticated users
     * fall back to the object name for playlists or episode videos when the matching theme flag is
     * on. The overlay is hidden when the result is still empty.
     */
    private void updateOverlay(CODESContentObject codesObject, Row row) {
        if (titleOverlay == null) {
            return;
        }

        String overlayText = DebugSettings.get().getTestOverlayText().orElse(codesObject.getOverlayText());
        if (TextUtils.isEmpty(overlayText) && !Common.isTV()) {
            if (row != null && row.forAuthenticatedUser()) {
                if (showPlayListOverlay && ObjectType.PLAYLIST.isTypeFor(codesObject)) {
                    overlayText = codesObject.getName();
                }

                if (showUserListOverlay && ObjectType.VIDEO.isTypeFor(codesObject)) {
                    Video video = ((Video) codesObject);
                    if (video.checkVideoType("episode")) {
                        overlayText = codesObject.getName();
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(overlayText)) {
            titleOverlay.setText(StringUtils.convertStringPlaceholder(overlayText));
            titleOverlay.setVisibility(View.VISIBLE);
        } else {
            titleOverlay.setVisibility(View.GONE);
        }

    }

    /**
     * Uses the same debug-first source as isPresentInlineText. Heading and details are each hidden
     * when empty after placeholder conversion. TV only recolours for selection and leaves the
     * action view untouched; other devices show the action with a link route when one exists.
     */
    private void updateInlineText(CODESContentObject codesObject) {
        Optional<InlineText> optionalInlineText = DebugSettings.get()
                .getTestInlineText()
                .or(codesObject::getInlineText);

        String inlineHeadingText = optionalInlineText
                .map(InlineText::getHeading)
                .map(StringUtils::convertStringPlaceholder)
                .orElse(null);
        if (!TextUtils.isEmpty(inlineHeadingText)) {
            inlineTextHeading.setText(inlineHeadingText);
            inlineTextHeading.setVisibility(View.VISIBLE);
        } else {
            inlineTextHeading.setVisibility(View.GONE);
        }

        String inlineDetailsText = optionalInlineText
                .map(InlineText::getDetails)
                .map(StringUtils::convertStringPlaceholder)
                .orElse(null);
        if (!TextUtils.isEmpty(inlineDetailsText)) {
            inlineTextDetails.setText(inlineDetailsText);
            inlineTextDetails.setVisibility(View.VISIBLE);
        } else {
            inlineTextDetails.setVisibility(View.GONE);
        }

        if (Common.isTV()) {
            updateTVSelection();
        } else {
            InlineAction action = optionalInlineText
                    .map(InlineText::getAction)
                    .orElse(null);

            if (action != null) {
                inlineTextAction.setVisibility(View.VISIBLE);
                inlineTextAction.setText(StringUtils.convertStringPlaceholder(action.getText()));
                inlineTextAction.setOnClickListener(view -> RoutingManager.route(action.getLink()));
                CODESViewUtils.applyPressedEffect(inlineTextAction);
            } else {
                inlineTextAction.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Reads itemView's selection state at bind time; setSelected below does not call this, so
     * colours follow the selection on the next inline text update.
     */
    private void updateTVSelection() {
        if (itemView.isSelected()) {
            inlineTextHeading.setTextColor(inlineSelectedTextColor);
            inlineTextDetails.setTextColor(inlineSelectedTextColor);
            itemView.setBackgroundColor(inlineSelectedBackgroundColor);
        } else {
            inlineTextHeading.setTextColor(inlineTextColor);
            inlineTextDetails.setTextColor(inlineTextColor);
            itemView.setBackgroundColor(inlineBackgroundColor);
        }
    }

    /**
     * Checked both in the constructor and in update; returning false leaves the inline views
     * unlooked-up and never bound.
     */
    protected boolean supportInlineOverlay() {
        return true;
    }

    /**
     * URL choice, later steps overriding earlier ones: the plain thumbnail, then the widescreen
     * URL under debug column or post modes, then the widescreen URL when non-null and either
     * force-widescreen is set with the theme flag, or the row is for an authenticated user. The &&
     * binds tighter than ||. An empty URL loads nothing and leaves the image view as it is.
     */
    protected void updateImage(CODESContentObject codesObject, boolean forAuthenticatedUser) {
        String imageUrl = codesObject.getThumbnailUrl();

        if ((Common.DEBUG_COLUMN > 1 || Common.DEBUG_POST) && !TextUtils.isEmpty(codesObject.getWidescreenThumbnailUrl())) {
            imageUrl = codesObject.getWidescreenThumbnailUrl();
        }

        if ((arguments.isForceWideScreen() && forceWideScreenAssetsThumbnails || forAuthenticatedUser)
                && codesObject.getWidescreenThumbnailUrl() != null) {
            imageUrl = codesObject.getWidescreenThumbnailUrl();
        }

        if (image != null && !TextUtils.isEmpty(imageUrl)) {
            if (!Common.isTV()) {
                image.setAdjustViewBounds(!TextUtils.isEmpty(imageUrl));
            }

            imageManager.displayImage(imageUrl, image);
        }
    }

    /**
     * Set by the adapter; while it is null, clicks and login alerts are dropped.
     */
    public void setOnEventListener(GeneralRecyclerItemsAdapter.OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    void onClickObject(View v, CODESContentObject codesObject) {
        if (eventListener != null) {
            eventListener.onClickObject(v, codesObject);
        }
    }

    void showLoginAlert(int messageResId, int analyticsEventResId) {
        if (eventListener != null) {
            eventListener.showLoginAlert(messageResId, analyticsEventResId);
        }
    }

    /**
     * Subclasses returning true get WRAP_CONTENT height, no fixed aspect ratio, and no item
     * borders in applyTheme.
     */
    boolean hasDetailsBellow() {
        return false;
    }

    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }

    /**
     * The height is written only when it differs from the current layout height.
     */
    void setImageHeight(int imageHeight) {
        if (image != null && imageHeight != image.getLayoutParams().height) {
            image.getLayoutParams().height = imageHeight;
        }
    }

    private boolean isFullScreenWidth() {
        return format.getItemsPerRowCount() <= 1 && isVerticalOrientation();
    }

    /**
     * True only when the parent's layout manager is a vertical LinearLayoutManager that is not a
     * GridLayoutManager. The casts assume the parent is a RecyclerView and its manager is a
     * LinearLayoutManager.
     */
    private boolean isVerticalOrientation() {
        return Optional.ofNullable(arguments)
                .map(Arguments::getParent)
                .map(parent -> (RecyclerView) parent)
                .map(RecyclerView::getLayoutManager)
                .map(layout -> (LinearLayoutManager)layout)
                .filter(layout -> !(layout instanceof GridLayoutManager))
                .map(layout -> layout.getOrientation() == RecyclerView.VERTICAL)
                .orElse(false);
    }

    /**
     * The image takes the full screen width and the height that keeps the object's thumbnail
     * aspect ratio, e.g. 1080 / 1.78 gives 606. Nothing changes when that height is already set or
     * the object is null.
     */
    void setFullImageWidth(final CODESContentObject codesObject) {
                if (image != null) {
            Optional.ofNullable(codesObject)
                    .map(CODESContentObject::getThumbnailFormat)
                    .map(ThumbnailFormat::getAspectRatio)
                    .map(aspectRatio -> (int)(SCREEN_WIDTH / aspectRatio))
                    .filter(height -> height != image.getLayoutParams().height)
                    .ifPresent(height -> {
                        image.getLayoutParams().height = height;
                        image.getLayoutParams().width = SCREEN_WIDTH;
                    });
                }
            }

    /**
     * Returns true when detail links are enabled: asset details for asset holders, the video
     * detail view for other holders, or general details for any holder. It always returns true on
     * TV.
     */
    boolean isHideInfoButton() {
        boolean showAssetDetails = theme.map(Theme::isAssetsShowDetails).orElse(false);
        boolean showGeneralDetails = theme.map(Theme::isGeneralShowDetails).orElse(false);
        boolean isVideoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);
        boolean showDetailsLinks = (arguments.isAssets() && showAssetDetails)
                || (!arguments.isAssets() && isVideoDetailViewEnabled) || showGeneralDetails;
        return showDetailsLinks || Common.isTV();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void showDetails(boolean phone) {
    }

    /**
     * Kind of item a holder renders, carried in Arguments and returned by getHolderType.
     */
    @SuppressWarnings("unused")
    public enum HolderType {
        BOOK, VIDEO, SIMPLE, CHARACTER, GAME, NEWS, FOOTER, POST,
        POST_SQUARE, CATEGORY, IMAGE, MARKUP, USER, USER_STATS, USER_HEADER,
        NOTIFICATION,
        COMMENT,
        HASHTAG,
        POLL_CHOICE
    }

    /**
     * Construction parameters for a holder. The parent and layout id must be set before the holder
     * is built. The scale factor defaults to 0, which scales theme sizes to zero, though the info
     * button treats it as 1. setForceWideScreen and setAssets return nothing, so they cannot be
     * chained like the other setters.
     */
    public static class Arguments {
        private ViewGroup parent;
        private float scaleFactor;
        private int layoutResId;
        private boolean forceWideScreen;
        private HolderType type;
        private boolean isAssets;

        int getLayoutResId() {
            return layoutResId;
        }

        public Arguments setLayoutResId(final int layoutResId) {
 this.layoutResId = layoutResId; return this;
        }

        float getScaleFactor() {
            return scaleFactor;
        }

        public Arguments setScaleFactor(final float scaleFactor) {
 this.scaleFactor = scaleFactor; return this;
        }

        public HolderType getType() {
            return type;
        }

        public Arguments setType(final HolderType type) {
 this.type = type; return this;
        }

        public ViewGroup getParent() {
            return parent;
        }

        public Arguments setParent(final ViewGroup parent) {
 this.parent = parent; return this;
        }

        public boolean isForceWideScreen() {
            return forceWideScreen;
        }

        public void setForceWideScreen(final boolean forceWideScreen) {
 this.forceWideScreen = forceWideScreen;
        }

        public boolean isAssets() {
            return isAssets;
        }

        public void setAssets(final boolean assets) {
 isAssets = assets;
        }
    }
}
