/*
 * Implements ImageManager on top of Glide, routing each display call through a single
 * RequestManager created in init. Until init has run, every method returns without doing anything.
 * Blur, colour-filter, border and rotation transformations are chosen per call, and the listener
 * variants load as a Bitmap so that ImageLoadingListener receives the decoded image. Listener
 * callbacks return false, so Glide still fills the ImageView as usual.
 */
package com.prinorix.ui.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * Holds state set once in init: the request manager and one shared border transformation used by
 * every border variant.
 */
public class GlideManagerImpl implements ImageManager {

    // -------------------------------------------------------------------------------------------------------------
    // LOADING OPTIONS
    // -------------------------------------------------------------------------------------------------------------
    /**
     * radius of blur for image loading
     */
    private static final int BLUR_RADIUS = 25;

    /**
     * radius of blur for background image loading
     */
    private static final int BLUR_BACKGROUND_RADIUS = 15;

    /**
     * sampling of blur for image loading
     */
    private static final int BLUR_SAMPLING = 1;

    /**
     * Background color which place over bg image
     */
    private static final int BLUR_SHADOW_BACKGROUND_COLOR = 0xAA000000;

    /**
     * color of blur shadow
     */
    private static final int BLUR_SHADOW_COLOR = 0x77000000;

    // -------------------------------------------------------------------------------------------------------------
    // INTERNAL VARIABLES
    // -------------------------------------------------------------------------------------------------------------

    private RequestManager requestManager;

    /**
     * transformation for an image with white border
     */
    private Transformation<Bitmap> whiteBorderTransformation;

    // -------------------------------------------------------------------------------------------------------------
    // INITIALIZATION
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void init(Context context) {
        // Glide.with ties the requests to the given context, so later loads follow its lifetime.
        requestManager = Glide.with(context);
        // Built once here and reused by each displayImageWithBorder call instead of being created
        // per load.
        whiteBorderTransformation = new BorderTransformation(context, 0, 10, Color.WHITE, 7);
    }

    // -------------------------------------------------------------------------------------------------------------
    // IMAGE LOADING (PUBLIC METHODS)
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void displayLocalThumbnailImage(String uri, int angle, ImageView imageView) {
        if (requestManager == null) return;
        // Loaded as a bitmap so that the rotation by angle can be applied as a bitmap
        // transformation.
        requestManager.asBitmap().load(uri).apply(RequestOptions.bitmapTransform(new RotateTransformation(angle))).into(imageView);
    }

    @Override
    public void displayImage(String uri, ImageView imageView){
        if (requestManager == null) return;
        requestManager.load(uri).into(imageView);
    }

    @Override
    public void displayImageWithPlaceholder(String uri, ImageView imageView, int placeHolderResourceId) {
        if (requestManager == null) return;
        // The resource is shown only when the load fails; nothing is shown while loading.
        requestManager.load(uri).error(placeHolderResourceId).into(imageView);
    }

    @Override
    public void displayBlurBackgroundImage(Bitmap image, ImageView imageView) {
        if (requestManager == null) return;
        // The transformations run in the order listed: the dark tint first, then the lighter blur,
        // giving a dimmed background.
        requestManager.load(image)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                        new ColorFilterTransformation(BLUR_SHADOW_BACKGROUND_COLOR),
                        new BlurTransformation(BLUR_BACKGROUND_RADIUS, BLUR_SAMPLING)))
                ) .into(imageView);
    }

    @Override
    public void displayBlurImageWithPlaceholder(String uri, ImageView imageView, int placeHolderResourceId) {
        if (requestManager == null) return;
        // The order is the reverse of the background variant: blur first, then a lighter tint on
        // top.
        requestManager.load(uri)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                        new BlurTransformation(BLUR_RADIUS, BLUR_SAMPLING),
                        new ColorFilterTransformation(BLUR_SHADOW_COLOR)))
                )
                .placeholder(placeHolderResourceId)
                .error(placeHolderResourceId)
                .into(imageView);
    }

    @Override
    public void displayImageWithBorder(String uri, ImageView imageView, int placeHolderResourceId) {
        if (requestManager ==  null) return;
        // The placeholder is shown only while loading; no error resource is set.
        requestManager.load(uri)
                .apply(RequestOptions.bitmapTransform(whiteBorderTransformation))
                .placeholder(placeHolderResourceId)
                .into(imageView);
    }

        @Override
        public void displayImage(int imageResource, ImageView imageView){
            if (requestManager == null) return;
            requestManager.load(imageResource).into(imageView);
        }

        @Override
        public void displayImageWithBorder(int imageResource, ImageView imageView) {
            if (requestManager == null) return;
            // Same shared border transformation as the URL variants, applied to a local drawable
            // resource.
            requestManager.load(imageResource)
                    .apply(RequestOptions.bitmapTransform(whiteBorderTransformation))
                    .into(imageView);
        }

        @Override
        public void displayImageWithBorder(String uri, ImageView imageView, int placeHolderResourceId, ImageLoadingListener listener) {
            if (requestManager == null) return;

            // asBitmap makes the listener receive a Bitmap rather than a Drawable.
            requestManager.asBitmap().load(uri)
                    .apply(RequestOptions.bitmapTransform(whiteBorderTransformation))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (listener != null) listener.onLoadingFailed(e);
                            // Returning false lets Glide carry on with its own handling, so the
                            // view is still updated after the listener runs.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (listener != null) listener.onLoadingComplete(bitmap);
                            // Returning false keeps Glide's default behaviour of placing the
                            // bitmap into imageView after the listener call.
                            return false;
                        }
                    }).into(imageView);
        }

        @Override
        public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener){
            if (requestManager == null) return;
            // Same flow as the border variant above, without any transformation.
            requestManager.asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    if (listener != null) listener.onLoadingFailed(e);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (listener != null) listener.onLoadingComplete(bitmap);
                    return false;
                }
            }).into(imageView);
        }

        @Override
        public void loadImage(String uri, ImageLoadingListener listener) {
            if (requestManager == null) return;
            // A CustomTarget is not bound to a view, so the bitmap goes only to the listener; only
            // success is forwarded, as onLoadFailed is not overridden.
            requestManager.asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    if (listener != null) listener.onLoadingComplete(bitmap);
                }

                // The target keeps no reference to the bitmap, so there is nothing to release
                // here.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }

        @Override
        public void stop(){
        }
}
