/*
 * Callback that receives the loaded bitmap, or the throwable on failure.
 */
package com.prinorix.ui.manager;

import android.graphics.Bitmap;

public interface ImageLoadingListener {
    void onLoadingComplete(Bitmap bitmap);
    void onLoadingFailed (Throwable throwable);
}
