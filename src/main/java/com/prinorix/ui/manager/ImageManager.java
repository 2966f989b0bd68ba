package com.prinorix.ui.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Represents interface of manager, which will handle downloading and displaying images
 */
public interface ImageManager {

    /**
     * Initialize the manager with context
     * @param context Represent the context for image manager
     */
    void init(Context context);

    /**
     * Display the thumbnail of the local image
     * @param imageUrl Represents url of the local image
     * @param orientation Represents rotation applied to the image
     * @param imageView Represents imageView loading image to
     */
    void displayLocalThumbnailImage(String imageUrl, int orientation, ImageView imageView);

    /**
     * Display image
     * @param imageUrl Represents url of loading image
     * @param imageView Represents imageView loading image to
     */
    void displayImage(String imageUrl, ImageView imageView);

    /**
     * Display image
     * @param imageUrl Represents url of loading image
     * @param imageView Represents imageView loading image to
     * @param placeHolderResourceId Represent resource id for place holder image, that will be shown
     *                              if the image fails to load
     */
    void displayImageWithPlaceholder(String imageUrl, ImageView imageView, int placeHolderResourceId);

    /**
     * Display blurred background image
     * @param image Represents image that requires blur
     * @param imageView Represents imageView loading image to
     */
    void displayBlurBackgroundImage(Bitmap image, ImageView imageView);

    /**
     * Display blurred image
     * @param imageUrl Represents image url that requires blur
     * @param imageView Represents imageView loading image to
     * @param placeHolderResourceId Represent resource id for place holder image
     */
    void displayBlurImageWithPlaceholder(String imageUrl, ImageView imageView, int placeHolderResourceId);

    /**
     * Display image with whiteBorderTransformation border
     * @param imageUrl Represents image url that requires white border
     * @param imageView Represents imageView loading image to
     * @param placeHolderResourceId Represent resource id for place holder image, that will be used as long
     *                              as no image loaded into imageView
     */
    void displayImageWithBorder(String imageUrl, ImageView imageView, int placeHolderResourceId);

        /**
         * Display image with whiteBorderTransformation border
         * @param imageResource Represents image resource ID that requires white border
         * @param imageView Represents imageView loading image to
        */
        void displayImageWithBorder(int imageResource, ImageView imageView);

        /**
         * Display image with whiteBorderTransformation border and call ImageLoadingListener
         * @param imageUrl Represents image url that requires white border
         * @param imageView Represents imageView loading image to
         * @param placeHolderResourceId Represent resource id for place holder image
         * @param listener Represents image listener
        */
        void displayImageWithBorder(String imageUrl, ImageView imageView, int placeHolderResourceId, ImageLoadingListener listener);

        /**
         * Display image
         * @param imageResourceId Represent resource id of the image to display
         * @param imageView Represents imageView loading image to
        */
        void displayImage(int imageResourceId, ImageView imageView);

        /**
         * Display image and report the loaded bitmap or the failure to the listener, which may be
         * null.
         */
        void displayImage(String imageUrl, ImageView imageView, ImageLoadingListener listener);

        /**
         * Load an image without a view and hand the bitmap to the listener.
         */
        void loadImage(String imageUrl, ImageLoadingListener listener);

        /**
         * Stop image loading; an implementation may leave this empty.
         */
        void stop();
}
