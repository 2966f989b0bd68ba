// Stand-in for BlurView's blur algorithm interface.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Declares only blur, unlike the library's fuller interface.
 */
public interface BlurAlgorithm {
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
