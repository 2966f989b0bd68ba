/*
 * Shows a list of image URLs in a zoomable, scrolling gallery with thumbnails. startWithContext
 * checks its input and packs the URLs into the launch intent. onCreate reads them back, wraps each
 * one in a loader that displays it through the app's image manager, and hands the loaders to the
 * gallery view.
 */
package com.prinorix.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.ui.BaseAppCompatActivity;
import com.prinorix.ui.manager.ImageManager;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GalleryActivity extends BaseAppCompatActivity {

    /**
     * The intent extra key shared by the launcher and onCreate.
     */
    private static final String KEY_LIST_URLS = "gallery.activity.key_list_urls";

    /**
     * Opens Gallery Activity with Context
     *
     * @param context - Context
     * @param listUrls - List with urls to images
     * @return - image was open of not
     */
    public static boolean startWithContext(Context context, List<String> listUrls) {
        if (context == null) {
            Timber.e("Can't open image because context is null");
            return false;
        }

        if (listUrls == null || listUrls.isEmpty()) {
            Timber.e("Can't open images because list urls is empty");
            return false;
        }

        Intent intent = new Intent(context, GalleryActivity.class);
        // Copied into an ArrayList because the extra setter takes that type.
        intent.putStringArrayListExtra(KEY_LIST_URLS, new ArrayList<>(listUrls));

        // Starting an activity from a non-Activity context requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ArrayList<String> listUrls = getIntent().getStringArrayListExtra(KEY_LIST_URLS);
        // The activity can be launched without this extra, so it closes instead of showing an
        // empty gallery.
        if (listUrls == null || listUrls.isEmpty()) {
            Timber.e("Can't open images because list urls is empty");
            finish();
            return;
        }

        List<MediaInfo> infos = new ArrayList<>(listUrls.size());
        for (String url : listUrls) {
            infos.add(MediaInfo.mediaLoader(new UILImageLoader(url)));
        }

        ScrollGalleryView scrollGalleryView = findViewById(R.id.scroll_gallery_view);
        scrollGalleryView.setThumbnailSize(100)
                .setZoom(true)
                .setFragmentManager(getSupportFragmentManager())
                .addMedia(infos);
    }

    /**
     * Loads both the full view and the thumbnail from the same URL through the shared image
     * manager. The success callback is left unused.
     */
    private static class UILImageLoader implements MediaLoader {

        private ImageManager mImageManager;
        private String mUrl;

        public UILImageLoader(String url) {
            mImageManager = App.graph().imageManager();
            mUrl = url;
        }

        @Override
        public boolean isImage() {
            // Every item is reported as an image rather than a video.
            return true;
        }

        @Override
        public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
            mImageManager.displayImage(mUrl, imageView);
        }

        @Override
        public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
            mImageManager.displayImage(mUrl, thumbnailView);
        }

    }
}
