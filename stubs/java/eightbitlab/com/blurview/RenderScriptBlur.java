// Small working replacement for BlurView's RenderScript blur: the same box blur done in plain
// Java (a horizontal then a vertical pass), since RenderScript is gone from current Android.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;

public class RenderScriptBlur implements BlurAlgorithm {
    private final boolean canModifyBitmap;

    /**
     * The context is ignored here, while the library uses it to create RenderScript.
     */
    public RenderScriptBlur(Context context, boolean canModifyBitmap) {
        this.canModifyBitmap = canModifyBitmap;
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float blurRadius) {
        // The library's ScriptIntrinsicBlur is a Gaussian blur and rejects a radius over 25, but
        // this box blur takes any radius, rounded and never below 1.
        int radius = Math.max(1, Math.round(blurRadius));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, buffer, width, height, radius, true);
        boxBlur(buffer, pixels, width, height, radius, false);
        Bitmap target = canModifyBitmap && bitmap.isMutable() ? bitmap
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
        return target;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int j = Math.max(0, Math.min(length - 1, i + k));
                    int color = horizontal ? in[line * width + j] : in[j * width + line];
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                }
                int count = radius * 2 + 1;
                int index = horizontal ? line * width + i : i * width + line;
                out[index] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
