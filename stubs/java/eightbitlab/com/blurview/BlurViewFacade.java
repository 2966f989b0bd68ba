// Stand-in for BlurView's setup chain: the settings setupWith hands back.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

public interface BlurViewFacade {
    BlurViewFacade windowBackground(Drawable windowBackground);

    BlurViewFacade blurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade blurRadius(float radius);
}
