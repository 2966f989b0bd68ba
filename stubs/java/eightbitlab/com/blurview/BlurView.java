// Small working replacement for BlurView: draws a blurred copy of what lies behind it in the view
// it was set up with, then its overlay colour, then its own children.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {
    // The background is blurred at an eighth of the view's size, which also softens it.
    private static final float SCALE = 1f / 8;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] ownLocation = new int[2];
    private final int[] rootLocation = new int[2];
    private int overlayColor = Color.TRANSPARENT;
    private ViewGroup rootView;
    private Drawable windowBackground;
    private BlurAlgorithm blurAlgorithm;
    private float blurRadius = 16f;
    private Bitmap snapshot;
    private boolean capturing;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    public BlurViewFacade setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade windowBackground(Drawable windowBackground) {
        this.windowBackground = windowBackground;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade blurAlgorithm(BlurAlgorithm algorithm) {
        this.blurAlgorithm = algorithm;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade blurRadius(float radius) {
        this.blurRadius = radius;
        invalidate();
        return this;
    }

    /**
     * Blurs only when this view redraws; the library also refreshes the blur on each pre-draw of
     * the root.
     */
    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the snapshot, this view leaves itself out.
        if (capturing) {
            return;
        }
        if (rootView != null && blurAlgorithm != null && getWidth() > 0 && getHeight() > 0) {
            drawBlurredBackground(canvas);
        }
        canvas.drawColor(overlayColor);
        super.draw(canvas);
    }

    private void drawBlurredBackground(Canvas canvas) {
        int width = Math.max(1, (int) (getWidth() * SCALE));
        int height = Math.max(1, (int) (getHeight() * SCALE));
        if (snapshot == null || snapshot.getWidth() != width || snapshot.getHeight() != height) {
            snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        snapshot.eraseColor(Color.TRANSPARENT);
        getLocationInWindow(ownLocation);
        rootView.getLocationInWindow(rootLocation);

        Canvas snapshotCanvas = new Canvas(snapshot);
        snapshotCanvas.scale(SCALE, SCALE);
        snapshotCanvas.translate(rootLocation[0] - ownLocation[0], rootLocation[1] - ownLocation[1]);
        if (windowBackground != null) {
            windowBackground.draw(snapshotCanvas);
        }
        capturing = true;
        try {
            rootView.draw(snapshotCanvas);
        } finally {
            capturing = false;
        }

        Bitmap blurred = blurAlgorithm.blur(snapshot, blurRadius * SCALE);
        canvas.save();
        canvas.scale(1 / SCALE, 1 / SCALE);
        canvas.drawBitmap(blurred, 0, 0, bitmapPaint);
        canvas.restore();
    }
}
