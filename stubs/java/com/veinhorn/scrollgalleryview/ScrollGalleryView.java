// Small working replacement for the scroll gallery: a large image over a row of thumbnails. Each
// image comes from its item's loader; the thumbnail chosen or focused is shown large, and with
// zoom on a click on the large image toggles between fitting and filling the screen.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {
    // Nothing here waits for a load to finish.
    private static final MediaLoader.SuccessCallback LOADED = () -> { };

    /**
     * One image view with no swiping between items, unlike the library's paging gallery.
     */
    private final ImageView imageView;
    private final LinearLayout thumbnailRow;
    private final List<MediaInfo> media = new ArrayList<>();
    private final List<ImageView> thumbnails = new ArrayList<>();
    private int thumbnailSize = 100;
    private boolean zoom;
    private FragmentManager fragmentManager;
    private int current = -1;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The library zooms by pinching; here the only zoom is this click toggle.
        imageView.setOnClickListener(v -> {
            if (zoom) {
                imageView.setScaleType(imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER
                        ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }
        });
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        HorizontalScrollView thumbnailScroll = new HorizontalScrollView(context);
        thumbnailRow = new LinearLayout(context);
        thumbnailRow.setOrientation(HORIZONTAL);
        thumbnailScroll.addView(thumbnailRow);
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        for (ImageView thumbnail : thumbnails) {
            thumbnail.setLayoutParams(new LayoutParams(size, size));
        }
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        imageView.setClickable(zoom);
        return this;
    }

    /**
     * Only stored here; the library's gallery needs this manager for its image pages.
     */
    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            addThumbnail(info);
        }
        if (current < 0 && !media.isEmpty()) {
            show(0);
        }
        return this;
    }

    private void addThumbnail(MediaInfo info) {
        final int index = media.size();
        media.add(info);
        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setFocusable(true);
        thumbnail.setOnClickListener(v -> show(index));
        thumbnail.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                show(index);
            }
        });
        thumbnails.add(thumbnail);
        thumbnailRow.addView(thumbnail, new LayoutParams(thumbnailSize, thumbnailSize));
        info.getLoader().loadThumbnail(getContext(), thumbnail, LOADED);
    }

    private void show(int index) {
        if (index == current) {
            return;
        }
        current = index;
        for (int i = 0; i < thumbnails.size(); i++) {
            thumbnails.get(i).setAlpha(i == index ? 1f : 0.5f);
        }
        media.get(index).getLoader().loadMedia(getContext(), imageView, LOADED);
    }
}
