/*
 * Builds its children once in init from the theme: a full-height picture at the right edge, an
 * optional gradient over the picture's left half, and a vertical column with logo, title and
 * description on the left. onAttachedToWindow then replaces the layout height with the theme
 * value. updateObject fills the texts and picture for the selected item. The picture and text
 * views are kept as fields so updateObject can reach them.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

/**
 * Large banner at the top of a TV section, used instead of the toolbar and footer: the selected
 * item's picture on the right, and the logo, name and description on the left.
 */
public class TVBanner extends FrameLayout {

    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    /**
     * Last URL passed to the image loader, used to skip loading the same picture again.
     */
    @Nullable
    private String currentImageUrl;

    public TVBanner(Context context) {
        super(context);
        init();
    }

    public TVBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Optional<Theme> theme = ConfigurationManager.getTheme();
        // A missing theme leaves a color of 0, which is fully transparent.
        int backgroundColor = theme.map(Theme::getBannerBackgroundColor).orElse(0);
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        setBackgroundColor(backgroundColor);

        // The picture takes the right 60% of the banner.
        int imageWidth = Utils.percentFromScreenWidth(60);
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(imageWidth, LayoutParams.MATCH_PARENT, Gravity.END));

        // The gradient blends the picture's left edge into the banner background.
        if (theme.map(Theme::isBannerGradientEnabled).orElse(false)) {
            View gradient = new View(getContext());
            int solid = backgroundColor != 0 ? backgroundColor : Color.BLACK;
            // Clearing the alpha byte gives the same color fully transparent, so the fade changes
            // only opacity and not hue.
            gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{solid, solid & 0x00FFFFFF}));
            // The right margin shifts the gradient left by its own width; e.g. with a 1000px
            // picture it is 500px wide and ends 500px from the right edge, so it lies over the
            // left half of the picture and fades from solid to clear towards the right.
            addView(gradient, new LayoutParams(imageWidth / 2, LayoutParams.MATCH_PARENT, Gravity.END));
            ((LayoutParams) gradient.getLayoutParams()).rightMargin = imageWidth / 2;
        }

        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Double margin on the left, top and right, and a single one at the bottom.
        textLayout.setPadding(edgeMarginPx * 2, edgeMarginPx * 2, edgeMarginPx * 2, edgeMarginPx);
        // Added after the picture and gradient, so the frame draws it over them.
        addView(textLayout, new LayoutParams(Utils.percentFromScreenWidth(50), LayoutParams.MATCH_PARENT, Gravity.START));

        // The logo height is a percentage of the screen height, 7 by default.
        int logoHeight = Utils.percentFromScreenHeight(theme.flatMap(Theme::getBannerLogoHeight).orElse(7));
        ImageView logoView = new ImageView(getContext());
        logoView.setAdjustViewBounds(true);
        logoView.setScaleType(ImageView.ScaleType.FIT_START);
        logoView.setImageResource(R.drawable.logo);
        // The logo width follows its aspect ratio from the fixed height, and FIT_START keeps it at
        // the left.
        textLayout.addView(logoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoHeight));

        FontManager fontManager = App.graph().fontManager();
        titleView = new TextView(getContext());
        Utils.applyFont(titleView, fontManager.getBannerFont());
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = edgeMarginPx;
        textLayout.addView(titleView, titleParams);

        descriptionView = new TextView(getContext());
        Utils.applyFont(descriptionView, fontManager.getBannerSubFont());
        descriptionView.setMaxLines(3);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = edgeMarginPx / 2;
        textLayout.addView(descriptionView, descriptionParams);
    }

    /**
     * The theme banner height, a percentage of the screen height, replaces the height from the
     * layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a theme the height is 0 and the layout's own height stays.
        float bannerHeight = ConfigurationManager.getTheme().map(Theme::getBannerHeight).orElse(0f);
        int height = Utils.percentFromScreenHeight(bannerHeight);
        // Layout is only requested when the height differs, so attaching again with the same
        // height costs no extra pass.
        if (height > 0 && getLayoutParams() != null && getLayoutParams().height != height) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * The picture is the item's overlay image, which falls back to its banner and thumbnails; it
     * is reloaded only when it changes.
     */
    public void updateObject(@Nullable CODESContentObject object) {
        if (object == null) {
            // A null item leaves the previous title, description and picture on screen.
            return;
        }
        titleView.setText(object.getName());
        descriptionView.setText(object.getBriefOrDescription());

        String imageUrl = object.getOverlayUrl();
        // TextUtils.equals treats two nulls as equal, so an item without a picture that follows
        // another without one starts no load.
        if (!TextUtils.equals(imageUrl, currentImageUrl)) {
            currentImageUrl = imageUrl;
            App.graph().imageManager().displayImage(imageUrl, imageView);
        }
    }
}
