/*
 * Static helpers that check for null before touching a view, so callers can pass views that may be
 * absent from the current layout. The margin helpers act only when the view's layout params carry
 * margins, and every setter writes the params back with setLayoutParams so the change is laid out.
 * The header helpers turn a section's header video into pixel sizes from the screen metrics and
 * the theme. The blur helpers snapshot the activity window into a small bitmap, box-blur it in
 * place and show it in an image view.
 */
package com.prinorix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.thumbnail.ThumbnailFormat;

import java8.util.Optional;

/**
 * Null-safe view helpers: visibility, margins, sizes, backgrounds, the pressed effect and the
 * section video header. A null view is ignored everywhere.
 */
public final class CODESViewUtils {

    /**
     * Overlay drawn over a view while it is pressed, by touch or by the remote's center key.
     */
    private static final int PRESSED_OVERLAY_COLOR = 0x40000000;

    /**
     * Shadow sizes in dp, converted to pixels when the shadow is applied, so the shadow looks the
     * same across densities.
     */
    private static final float DEFAULT_SHADOW_RADIUS_DP = 2f;
    private static final float DEFAULT_SHADOW_OFFSET_DP = 1f;

    /**
     * The blurred backdrop is drawn at this fraction of the screen size and stretched back up.
     */
    private static final int BLUR_DOWNSCALE = 8;
    /**
     * Neighbours averaged on each side of a pixel, so up to 9 per line; at the 1/8 downscale this
     * reaches about 32 screen pixels each way.
     */
    private static final int BLUR_RADIUS = 4;

    /**
     * Width over height; used when the header video has no thumbnail format, and always in
     * portrait.
     */
    private static final float DEFAULT_HEADER_ASPECT_RATIO = 16f / 9f;

    private CODESViewUtils() {}

    // region visibility and content

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Sets the visibility of the child with the given id, if the parent and the child exist.
     */
    public static void setVisibility(View parent, @IdRes int id, int visibility) {
        if (parent != null) {
            // findViewById may return null; the single-view overload then does nothing.
            setVisibility(parent.findViewById(id), visibility);
        }
    }

    public static void setText(TextView view, @StringRes int resId) {
        if (view != null) {
            view.setText(resId);
        }
    }

    public static void setImage(ImageView view, @DrawableRes int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Sets the background color of the child with the given id, if the parent and the child exist.
     */
    public static void setBackgroundColor(View parent, @IdRes int id, int color) {
        if (parent != null) {
            setBackgroundColor(parent.findViewById(id), color);
        }
    }

    public static void setDefaultShadowLayer(TextView view) {
        if (view != null) {
            final float offset = Utils.convertDpToPixels(DEFAULT_SHADOW_OFFSET_DP);
            // A black shadow shifted down and right by the same offset.
            view.setShadowLayer(Utils.convertDpToPixels(DEFAULT_SHADOW_RADIUS_DP), offset, offset, Color.BLACK);
        }
    }

    /**
     * Darkens the view while it is pressed. The effect follows the view's pressed state, so it
     * shows for touches and for the remote's center key alike; it takes the view's foreground.
     */
    public static void applyPressedEffect(View view) {
        if (view != null) {
            final StateListDrawable foreground = new StateListDrawable();
            // Order matters: a StateListDrawable uses the first state that matches, and the empty
            // state set matches everything, so it must come last.
            foreground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PRESSED_OVERLAY_COLOR));
            foreground.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            // This replaces any foreground the view already had.
            view.setForeground(foreground);
        }
    }

    // endregion

    // region margins

    public static void setMargins(View view, int margin) {
        setMargins(view, margin, margin, margin, margin);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        final ViewGroup.MarginLayoutParams params = getMarginParams(view);
        if (params != null) {
            // Start and end are set too because, once set, they take precedence over left and
            // right when the layout direction is resolved; left becomes start and right becomes
            // end.
            params.setMargins(left, top, right, bottom);
            params.setMarginStart(left);
            params.setMarginEnd(right);
            view.setLayoutParams(params);
        }
    }

    public static void setMarginsStartEnd(View view, int margin) {
        final ViewGroup.MarginLayoutParams params = getMarginParams(view);
        if (params != null) {
            // Both pairs are written so the margin holds in either layout direction.
            params.leftMargin = margin;
            params.rightMargin = margin;
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            view.setLayoutParams(params);
        }
    }

    public static void setMarginStart(View view, int margin) {
        final ViewGroup.MarginLayoutParams params = getMarginParams(view);
        if (params != null) {
            params.leftMargin = margin;
            params.setMarginStart(margin);
            view.setLayoutParams(params);
        }
    }

    public static void setMarginEnd(View view, int margin) {
        final ViewGroup.MarginLayoutParams params = getMarginParams(view);
        if (params != null) {
            params.rightMargin = margin;
            params.setMarginEnd(margin);
            view.setLayoutParams(params);
        }
    }

    public static void setMarginTop(View view, int margin) {
        final ViewGroup.MarginLayoutParams params = getMarginParams(view);
        if (params != null) {
            // Top has no direction, so only topMargin changes.
            params.topMargin = margin;
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the top margin to the size of a dimension resource.
     */
    public static void setMarginTopWithRes(View view, @DimenRes int dimenResId) {
        if (view != null) {
            // The resource is turned into whole pixels for the current display density.
            setMarginTop(view, view.getResources().getDimensionPixelSize(dimenResId));
        }
    }

    /**
     * Null when the view is null or its layout params carry no margins.
     */
    private static ViewGroup.MarginLayoutParams getMarginParams(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Containers such as LinearLayout and FrameLayout give MarginLayoutParams; plain
            // ViewGroup.LayoutParams have no margin fields, and the helpers then do nothing.
            return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        }
        return null;
    }

    // endregion

    // region sizes

    public static void scale(View view, float scale) {
        if (view != null) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Sets the height from the width and the aspect ratio (width / height). The width is the
     * view's fixed layout width, or the screen width when it has none; e.g. a 1920 px wide screen
     * and 16:9 give 1080 px.
     */
    public static void adjustHeight(View view, float aspectRatio) {
        if (view != null && view.getLayoutParams() != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // Only a positive width is a fixed size; MATCH_PARENT, WRAP_CONTENT and 0 fall back to
            // the full display width from the system resources.
            final int width = params.width > 0 ? params.width : Resources.getSystem().getDisplayMetrics().widthPixels;
            // The cast truncates: a 1000 px width at 16:9 gives 562 px, not 563.
            params.height = (int) (width / aspectRatio);
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the given height and a width from the aspect ratio (width / height); e.g. 180 px and
     * 16:9 give 320 px.
     */
    public static void adjustHeight(View view, int height, float aspectRatio) {
        if (view != null && view.getLayoutParams() != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            // The cast truncates: 100 px at 4:3 gives 133 px.
            params.width = (int) (height * aspectRatio);
            view.setLayoutParams(params);
        }
    }

    // endregion

    // region video header

    /**
     * The size of the section's header video player, or 0 x 0 when the section has no header
     * video. On TV and landscape screens the height is the theme's share of the screen height
     * (0.4 by default) and the width follows the video's aspect ratio; in portrait the player takes
     * the screen width at 16:9.
     */
    public static Size headerVideoSize(Section section, Optional<Theme> theme) {
        final Optional<Video> video = ConfigurationManager.getSectionVideoHeader(section);
        if (!video.isPresent()) {
            // A zero size marks a section without a header video; updateVideoHeader relies on
            // this.
            return new Size(0, 0);
        }
        final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Each map step can come out empty, so a video without a thumbnail format falls back to
        // 16:9.
        final float aspectRatio = video.map(CODESContentObject::getThumbnailFormat)
                .map(ThumbnailFormat::getAspectRatio)
                .orElse(DEFAULT_HEADER_ASPECT_RATIO);
        if (Common.isTV() || Common.isLandscapeOrientation()) {
            final float factor = theme.map(Theme::getLandscapeHeaderHeightFactor).orElse(0.4f);
            final int height = (int) (screenHeight * factor);
            // A 1080 px tall screen with factor 0.4 gives a 432 px height and, at 16:9, a 768 px
            // width.
            return new Size((int) (height * aspectRatio), height);
        }
        // Portrait ignores the video's own ratio; a 1080 px wide screen gives a 607 px height.
        return new Size(screenWidth, (int) (screenWidth / DEFAULT_HEADER_ASPECT_RATIO));
    }

    /**
     * Gives the header view the height of the section's header video, 0 when there is none.
     *
     * @return true when the section shows a video header
     */
    public static boolean updateVideoHeader(Section section, View headerView, Optional<Theme> theme) {
        final int height = headerVideoSize(section, theme).getHeight();
        if (headerView != null && headerView.getLayoutParams() != null) {
            final ViewGroup.LayoutParams params = headerView.getLayoutParams();
            // A height of 0 collapses the header when the section has no video.
            params.height = height;
            headerView.setLayoutParams(params);
        }
        // The result depends only on the section, so it is true even when the view is null or has
        // no layout params.
        return height > 0;
    }

    // endregion

    // region blur

    /**
     * Fills the image view with a blurred picture of the activity's screen as it is behind the
     * given view. Drawn once the view is laid out.
     */
    public static void drawBlurBackground(View view, FragmentActivity activity, ImageView blurView) {
        if (view == null || activity == null || blurView == null) {
            return;
        }
        // The capture runs later on the UI thread, not during this call; if the window is still
        // smaller than 8 px on a side, the sizes below come out 0 and it gives up.
        view.post(() -> {
            final View screen = activity.getWindow().getDecorView();
            final int width = screen.getWidth() / BLUR_DOWNSCALE;
            // A 1080 × 1920 window gives a 135 × 240 bitmap.
            final int height = screen.getHeight() / BLUR_DOWNSCALE;
            if (width <= 0 || height <= 0) {
                return;
            }
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Shrinking the canvas lets the full-size window draw into the small bitmap in one
            // pass.
            canvas.scale(1f / BLUR_DOWNSCALE, 1f / BLUR_DOWNSCALE);
            // The view itself is left out of the picture so that only what lies behind it shows.
            final int visibility = view.getVisibility();
            view.setVisibility(View.INVISIBLE);
            screen.draw(canvas);
            // The original visibility is restored right after the snapshot, so the view is hidden
            // only for the draw.
            view.setVisibility(visibility);
            // Blurring the small bitmap keeps the work low, and stretching it up with CENTER_CROP
            // softens it further.
            boxBlur(bitmap, BLUR_RADIUS);
            blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            blurView.setImageBitmap(bitmap);
        });
    }

    /**
     * Two passes of a horizontal then vertical box blur over the bitmap, in place.
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 2; pass++) {
            // The horizontal pass reads pixels into buffer, a row of width pixels 1 apart with
            // rows width apart; the vertical pass reads buffer back into pixels, a column of
            // height pixels width apart with columns 1 apart, so each round ends with the result
            // in pixels. Two rounds soften the hard edges a single box leaves.
            blurLines(pixels, buffer, width, height, 1, width, radius);
            blurLines(buffer, pixels, height, width, width, 1, radius);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel with its neighbours within the radius along one direction: length pixels
     * a line, step apart, lines lineStep apart.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            final int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends of the line and count follows it, so edge
                // pixels average fewer neighbours rather than counting missing ones as black; with
                // radius 4 the first pixel averages 5.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    final int pixel = in[start + k * step];
                    // The unsigned shift reads alpha 255 as 255 instead of a negative number.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                // Each average is at most 255, so the channels fit back into their own bytes
                // without overlapping.
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    // endregion
}
