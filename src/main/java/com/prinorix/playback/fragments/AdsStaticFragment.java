/*
 * Shows a single static image ad from the first package of the current sync cue. updateUi fits the
 * image view to the package's declared width and height within the screen, then loads the image
 * with this fragment as the listener. Whether the load completes or fails, tryPlay starts the ad
 * timer or resumes the ads, so playback moves on after every load attempt.
 */
package com.prinorix.playback.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.cues.ad.AdStatic;
import com.prinorix.entity.cues.ad.StaticPackage;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.Size;
import com.prinorix.utils.Utils;

public class AdsStaticFragment extends AdsBaseFragment implements ImageLoadingListener {

    private ImageManager imageManager;
    private ImageView mainImageView;

    public AdsStaticFragment() {
        imageManager = App.graph().imageManager();
    }

    public static AdsStaticFragment newInstance() {
        return new AdsStaticFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ads_static, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the image view is kept, because it is the only view that is resized and filled.
        mainImageView = view.findViewById(R.id.imageView1);
    }

    @Override
    protected void attachContent() {
        // Fills and sizes the image first, then hides the loading layout.
        updateUi();
        updateLoadingLayoutVisibility(false);
    }

    @Override
    protected void initContent() {
        // updateUi touches mainImageView, so it waits until the view exists.
        if (getView() != null) {
            updateUi();
        }
    }

    @Override
    public void updateUi() {
        super.updateUi();
        if (bound) {
            // Assumes the first package of the current sync cue is an AdStatic and uses its first
            // package.
            StaticPackage cueStatic = ((AdStatic) adsService.getCurrentSyncCue().getPackages().get(0)).getFirstPackage();
            String imageUrl = cueStatic.getUrl();
            try {
                // The declared width and height arrive as strings and are parsed here.
                Size size = calculateImageSize(Integer.parseInt(cueStatic.getWidth()), Integer.parseInt(cueStatic.getHeight()));
                ViewGroup.LayoutParams lp = mainImageView.getLayoutParams();
                lp.width = size.getWidth();
                lp.height = size.getHeight();
                mainImageView.setLayoutParams(lp);
            } catch (NumberFormatException e) {
                // Keep the layout's own size when the dimensions cannot be read.
            }
            // Passing this as the listener routes the result to onLoadingComplete or
            // onLoadingFailed.
            imageManager.displayImageWithBorder(imageUrl, mainImageView, R.drawable.empty, this);
        }
    }

    @Override
    public void onLoadingFailed(Throwable throwable) {
        // A failed load still proceeds, so a missing image does not hold up the ad.
        tryPlay();
    }

    @Override
    public void onLoadingComplete(Bitmap bitmap) {
        tryPlay();
    }

    /**
     * Does nothing until the service is bound. It starts the timer when the cue is not playing
     * yet, and otherwise resumes.
     */
    private void tryPlay() {
        if (bound) {
            if (!adsService.isCuePlaying()) {
                adsService.startTimer();
            } else {
                adsService.resumeAds();
            }
        }
    }

    // Scales the image down to fit the screen minus margins, keeping its aspect ratio.
    private static Size calculateImageSize(int width, int height) {
        // Leaves 60dp on each side. On a 1080x1920px screen where 60dp is 180px, the bounds are
        // 720x1560.
        int screenMargin = Utils.convertDpToPixels(60) * 2;
        float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - screenMargin;
        float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels - screenMargin;

        float imageRatio = (float)width / (float)height;
        float finalWidth = width;
        float finalHeight = height;
        // Width is checked first. For a 1000x500 image (ratio 2) this gives 720x360, and the
        // height check then passes. Images smaller than the bounds are not enlarged.
        if (finalWidth > screenWidth) {
            finalWidth = screenWidth;
            finalHeight = finalWidth / imageRatio;
        }
        // The height check runs after the width check, so an image that is still too tall shrinks
        // again, keeping both limits and the ratio.
        if (finalHeight > screenHeight) {
            finalHeight = screenHeight;
            finalWidth = finalHeight * imageRatio;
        }

        // The cast truncates, so each side rounds down to whole pixels.
        return new Size((int) finalWidth, (int) finalHeight);
    }

}
