/*
 * Runs as a loader off the main thread and returns a list of scaled video frames, or null when the
 * view has no size or the video cannot be read. It opens the video once and measures the frame
 * aspect from the first frame. From that it derives how many cells fit, then fetches one frame per
 * cell until done or until the load is cancelled. The retriever is released in finally on every
 * path.
 */
package com.prinorix.videorecording.trim;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Takes frames spread evenly over the video for the trim bar. The bar is filled with as many
 * frames as fit its width at its height and the video's aspect ratio, each scaled to one cell.
 */
public class FrameExtractLoader extends AsyncTaskLoader<List<Bitmap>>
{
    public static final int ID = 1;

    private final int viewWidth;
    private final int viewHeight;
    private final String videoPath;

    public FrameExtractLoader(Context context, int viewWidth, int viewHeight, String videoPath)
    {
        super(context);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.videoPath = videoPath;
    }

    @Override
    public List<Bitmap> loadInBackground()
    {
        // A zero size would leave no usable cell count or cell height below.
        if (viewWidth <= 0 || viewHeight <= 0)
        {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(videoPath);
            // A missing duration makes parseLong throw a NumberFormatException, which the
            // RuntimeException catch turns into null.
            long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // The first frame gives the shape of the frames as decoded, rotation included.
            Bitmap first = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (first == null)
            {
                return null;
            }
            float frameAspect = (float) first.getWidth() / first.getHeight();
            // The cells keep the frame aspect at the view's height. For example, a 1000x100 view
            // with 16:9 frames gives 1000 / 177.8 = 5.6, rounded to 6 cells of 1000 / 6 = 166 px,
            // with 4 px left unused.
            int count = Math.max(1, Math.round(viewWidth / (viewHeight * frameAspect)));
            int cellWidth = Math.max(1, viewWidth / count);

            List<Bitmap> frames = new ArrayList<>(count);
            for (int i = 0; i < count && !isLoadInBackgroundCanceled(); i++)
            {
                // Each frame is taken from the middle of its share of the video.
                long timeUs = (durationMs * 1000L * (2 * i + 1)) / (2L * count);
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null)
                {
                    // A frame that cannot be fetched is skipped, so the list can hold fewer than
                    // count bitmaps.
                    continue;
                }
                frames.add(Bitmap.createScaledBitmap(frame, cellWidth, viewHeight, true));
            }
            // After a cancel, the list holds only the frames taken so far.
            return frames;
        }
        catch (RuntimeException e)
        {
            Timber.e(e, "Failed to extract frames from %s", videoPath);
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                Timber.w(e, "Failed to release the retriever");
            }
        }
    }
}
