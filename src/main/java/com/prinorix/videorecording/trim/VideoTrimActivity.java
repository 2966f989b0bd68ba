/*
 * Lets the user pick a start and end point inside a recorded video, hands that range to
 * VideoTrimService, and returns the trimmed file's path and duration to the caller as the activity
 * result. onCreate reads the source's size and duration, sizes the preview, and starts a
 * frame-extraction loader once the trim bar has a real size. A spinner stays up until both the
 * VideoView has prepared and the frames have arrived, tracked by isVideoReady and isFramesReady.
 * VideoStateLooper plays the selected range and moves the trim bar's middle marker on a 100 ms
 * tick. Pressing done checks the range length, then enqueues the trim, whose progress comes back
 * through TrimReceiver into onTrimStart, onTrimError or onTrimFinish.
 */
package com.prinorix.videorecording.trim;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.view.custom.AspectFrameLayout;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SimpleAnimationListenerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VideoTrimActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Bitmap>>,
        TrimProgressView.OnTrimSeekListener, VideoTrimService.OnTrimVideoListener
{
    public static final String KEY_ORIGIN_VIDEO_FILE = "key_origin_video_file";
    public static final String KEY_THUMBNAIL_PATH = "key_thumbnail_path";
    public static final String KEY_TRIMMED_VIDEO_PATH = "key_trimmed_video_path";
    public static final String KEY_TRIMMED_VIDEO_DURATION = "key_trimmed_video_duration";
    /**
     * Values carried in KEY_ORIENTATION; setUpOrientation treats a missing extra as landscape.
     */
    protected static final int ORIENTATION_LANDSCAPE = 0;
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final String KEY_ORIENTATION = "key_orientation";
    protected static final String KEY_DEST_VIDEO_FILE = "key_dest_video_file";
    protected static final int MIN_DIFF_LENGTH = 500;
    /**
     * In milliseconds; a source of this length or shorter is rejected in onCreate, and the same
     * value is handed to the trim bar as its minimum allowed value.
     */
    protected static final int MIN_ALLOWED_VIDEO_LENGTH = 2000;

    private TrimProgressView trimView;
    private VideoView videoView;
    private ImageView thumbnailView;
    private View playView;
    private TextView minVideoTimeView;
    private TextView maxVideoTimeView;
    private TextView playVideoTimeView;

    private TransparentProgressDialog progressDialog;

    private Animation playAnimation;
    private Animation stopAnimation;
    private Animation textFadeInAnimation;
    private Animation textFadeOutAnimation;

    private VideoStateLooper stateLooper;

    /**
     * Shared by every stringForTime call; the builder is cleared each time so the Formatter's
     * output does not pile up.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Source length in milliseconds, taken from the container metadata in onCreate.
     */
    private int videoDuration;
    private boolean isVideoReady;
    private boolean isFramesReady;
    private boolean isVideoPlaying;

    /**
     * Built in onCreate, but it has no listener until onClickDoneButton sets one, so any result
     * before that is dropped.
     */
    private VideoTrimService.TrimReceiver receiver;

    private String originalVideoPath;
    private String videoThumbnailPath;

    private String destinationVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature inside this call has to run before any content is set, which is why
        // it comes ahead of super.onCreate and setContentView.
        setUpOrientation();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer_port);

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        stateLooper = new VideoStateLooper();

        trimView = findViewById(R.id.trim_progress_view);
        videoView = findViewById(R.id.video_preview);
        thumbnailView = findViewById(R.id.thumbnailView);
        playView = findViewById(R.id.btn_play);
        minVideoTimeView = findViewById(R.id.tv_min_video_pos);
        maxVideoTimeView = findViewById(R.id.tv_max_video_pos);
        playVideoTimeView = findViewById(R.id.tv_play_video_pos);

        originalVideoPath = getIntent().getStringExtra(KEY_ORIGIN_VIDEO_FILE);
        videoThumbnailPath = getIntent().getStringExtra(KEY_THUMBNAIL_PATH);
        destinationVideoPath = getIntent().getStringExtra(KEY_DEST_VIDEO_FILE);
        AspectFrameLayout aspectLayout = findViewById(R.id.aspect_layout);

        // Kept hidden until onLoadFinished has frames to show.
        trimView.setVisibility(View.INVISIBLE);
        trimView.setTrimSeekListener(this);

        // The Handler binds to the main thread's looper, so TrimReceiver's callbacks run there and
        // can touch views directly.
        receiver = new VideoTrimService.TrimReceiver(new Handler());

        // Metadata is read synchronously on the main thread before the layout is sized.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(originalVideoPath);
        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try
        {
            retriever.release();
        }
        catch (IOException ignored)
        {
            // The metadata has been read; a failed release loses nothing here.
        }

        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);
        // The ratio is always the longer side over the shorter, so it is at least 1 in either
        // orientation; 1920x1080 and 1080x1920 both give about 1.78.
        float aspectRatio;
        if (width < height)
        {
            aspectRatio = ((float) height) / width;
        }
        else
        {
            aspectRatio = ((float) width) / height;
        }
        aspectLayout.setAspectRatio(aspectRatio);
        videoDuration = Integer.parseInt(durationStr);
        // Exactly 2000 ms is rejected as well; finish() does not return early, so the rest of
        // onCreate still runs.
        if (videoDuration <= MIN_ALLOWED_VIDEO_LENGTH)
        {
            DialogUtils.showShortToast(getApplicationContext(), R.string.video_trim_too_short);
            finish();
        }

        playView.setOnClickListener(view -> {
            stateLooper.start();
            thumbnailView.setVisibility(View.GONE);
        });
        // Whichever finishes second, the prepared listener or onLoadFinished, sees both flags set
        // and dismisses this spinner.
        showProgressDialog();

        // Before layout the trim bar's width and height are zero, so frame extraction waits for
        // the first layout pass.
        trimView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removing itself first means the loader is started only once, even though
                        // later layouts fire this observer again.
                        trimView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        Bundle bundle = new Bundle();
                        bundle.putInt("key_view_width", trimView.getWidth());
                        bundle.putInt("key_view_height", trimView.getHeight());
                        bundle.putString("key_video_path", originalVideoPath);
                        // restartLoader drops any earlier loader with this ID and creates a fresh
                        // one through onCreateLoader with these sizes.
                        getLoaderManager().restartLoader(FrameExtractLoader.ID, bundle, VideoTrimActivity.this);
                    }
                });

        videoView.setVideoPath(originalVideoPath);
        App.graph().imageManager().displayImage(videoThumbnailPath, thumbnailView);
        thumbnailView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(mp -> {
            isVideoReady = true;
            if (isFramesReady)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        });

        // A tap on the video area only pauses playback that is already running; it never starts
        // it.
        findViewById(R.id.video_layout).setOnClickListener(v -> {
            if (isVideoPlaying)
            {
                stateLooper.stop();
            }
        });

        // The fade-out hides the play button for good (GONE) when it ends; stopAnimation below
        // brings it back as VISIBLE.
        playAnimation = AnimationUtils.loadAnimation(this, R.anim.play_btn_fade_out);
        playAnimation.setAnimationListener(new SimpleAnimationListenerImpl()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                playView.setVisibility(View.GONE);
            }
        });

        stopAnimation = AnimationUtils.loadAnimation(this, R.anim.play_btn_fade_in);
        stopAnimation.setAnimationListener(new SimpleAnimationListenerImpl()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                playView.setVisibility(View.VISIBLE);
            }
        });

        // Visibility is set at the start of the fade-in so the fade can be seen, and at the end of
        // the fade-out so the text disappears only afterwards.
        textFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_fade_in);
        textFadeInAnimation.setAnimationListener(new SimpleAnimationListenerImpl()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                playVideoTimeView.setVisibility(View.VISIBLE);
            }
        });

        textFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_fade_out);
        textFadeOutAnimation.setAnimationListener(new SimpleAnimationListenerImpl()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                playVideoTimeView.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(v -> onClickDoneButton());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    private void setUpOrientation()
    {
        // TV devices keep their default orientation and window features.
        if (Common.isTV())
        {
            return;
        }
        int requestedOrientation = getIntent().getIntExtra(KEY_ORIENTATION, ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (requestedOrientation == ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true and shows an alert when the selected length, in milliseconds, is over the
     * configured limit; the caller enqueues the trim only when this returns false.
     */
    private boolean checkVideoLength(long diff)
    {
        if (ConfigurationManager.exceededRenditionDurationLimit(diff))
        {
            DialogUtils.showAlert(this, R.string.video_trim_too_long_title, R.string.video_trim_too_long_message);
            return true;
        }
        return false;
    }

    /**
     * Playback is stopped first so the preview is not running while the service works, and the
     * listener is attached before enqueueing so onTrimStart is not missed.
     */
    private void onClickDoneButton()
    {
        File original = new File(originalVideoPath);
        File destination = new File(destinationVideoPath);
        if (isVideoPlaying)
        {
            stateLooper.stop();
        }
        receiver.setListener(this);
        if (!checkVideoLength(trimView.getMaxValue() - trimView.getMinValue()))
        {
            // Start and end are passed in milliseconds straight from the trim bar's thumbs.
            VideoTrimService.enqueueWork(this, receiver, original, destination, trimView.getMinValue(), trimView.getMaxValue());
        }
    }

    /**
     * Only drags by the user seek the preview and update the label; moves made in code are
     * ignored.
     */
    @Override
    public void onMinThumbMove(int value, boolean fromUser)
    {
        if (fromUser)
        {
            videoView.seekTo(value);
            minVideoTimeView.setText(stringForTime(value));
        }
    }

    @Override
    public void onMaxThumbMove(int value, boolean fromUser)
    {
        if (fromUser)
        {
            videoView.seekTo(value);
            maxVideoTimeView.setText(stringForTime(value));
        }
    }

    /**
     * The play button hides while the trim bar is being touched and returns on release.
     */
    @Override
    public void onIsTouched(boolean touchState)
    {
        playView.setVisibility(touchState ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called both in onCreate and from onTrimStart; each call replaces the stored dialog, so
     * dismissProgressDialog only closes the most recent one.
     */
    protected void showProgressDialog()
    {
        progressDialog = new TransparentProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    protected void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (videoView != null)
        {
            videoView.stopPlayback();
        }
        if (stateLooper != null)
        {
            stateLooper.stop();
        }
        super.onDestroy();
    }

    /**
     * forceLoad starts extraction right away instead of waiting for the loader's start; any other
     * ID gets null.
     */
    @Override
    public Loader<List<Bitmap>> onCreateLoader(int id, Bundle args)
    {
        if (id == FrameExtractLoader.ID)
        {
            int width = args.getInt("key_view_width");
            int height = args.getInt("key_view_height");
            String videoPath = args.getString("key_video_path");
            Loader<List<Bitmap>> loader = new FrameExtractLoader(this, width, height, videoPath);
            loader.forceLoad();
            return loader;
        }
        return null;
    }

    /**
     * With null data the trim bar stays hidden and the spinner is never dismissed here.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<List<Bitmap>> loader, List<Bitmap> data)
    {
        if (loader.getId() == FrameExtractLoader.ID && data != null)
        {
            trimView.setVisibility(View.VISIBLE);
            trimView.addVideoFrames(data);
            trimView.setTotalMaxValue(videoDuration);
            trimView.setMinAllowedValue(MIN_ALLOWED_VIDEO_LENGTH);
            isFramesReady = true;
            minVideoTimeView.setText(stringForTime(0));
            maxVideoTimeView.setText(stringForTime(videoDuration));

            if (isVideoReady)
            {
                dismissProgressDialog();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Bitmap>> loader)
    {

    }

    @Override
    public void onTrimStart()
    {
        showProgressDialog();
    }

    @Override
    public void onTrimError()
    {
        dismissProgressDialog();
        DialogUtils.showShortToast(getApplicationContext(), R.string.video_trim_error);
    }

    /**
     * The videoDuration parameter is the trimmed file's length from the service and shadows the
     * field holding the source length.
     */
    @Override
    public void onTrimFinish(String videoPath, int videoDuration)
    {
        dismissProgressDialog();
        Intent intent = new Intent();
        intent.putExtra(KEY_ORIGIN_VIDEO_FILE, originalVideoPath);
        intent.putExtra(KEY_THUMBNAIL_PATH, videoThumbnailPath);
        intent.putExtra(KEY_TRIMMED_VIDEO_PATH, videoPath);
        intent.putExtra(KEY_TRIMMED_VIDEO_DURATION, videoDuration);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Drives the position display from wall-clock time rather than from the VideoView, in
     * milliseconds: current starts at the left thumb and playback stops once it reaches the right
     * thumb.
     */
    private class VideoStateLooper
    {
        private int current;

        private long sysTimeLast;

        private int max;

        /**
         * Created with the activity on the main thread, so each tick runs there and may update
         * views.
         */
        private Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Advance the play position by the wall-clock time elapsed since the last tick
                current += System.currentTimeMillis() - sysTimeLast;
                // If a tick arrives 105 ms after the last one, current grows by 105, so a late
                // tick does not make the marker fall behind.
                sysTimeLast = System.currentTimeMillis();
                playVideoTimeView.setText(stringForTime(current));
                trimView.setMiddle(current);
                // Once the right thumb is reached playback stops; otherwise the runnable is posted
                // again 100 ms later and sends the next tick message.
                if (current >= max)
                {
                    stop();
                }
                else
                {
                    handler.postDelayed(runnable, 100);
                }
                return true;
            }
        });

        private Runnable runnable = () -> {
            handler.sendEmptyMessage(0);
        };

        public void start()
        {
            // Both bounds are fixed at start, so thumb moves made during playback do not change
            // the range being played.
            current = trimView.getMinValue();
            max = trimView.getMaxValue();
            sysTimeLast = System.currentTimeMillis();
            trimView.playMode(true);
            trimView.setMiddle(trimView.getMinValue());
            playView.startAnimation(playAnimation);
            videoView.seekTo(trimView.getMinValue());
            playVideoTimeView.setText(stringForTime(current));
            playVideoTimeView.startAnimation(textFadeInAnimation);
            videoView.start();
            isVideoPlaying = true;
            handler.post(runnable);
        }

        public void stop()
        {
            // Passing null removes both the pending runnable and any queued tick, so no further
            // tick runs after stop.
            handler.removeCallbacksAndMessages(null);
            videoView.pause();
            playVideoTimeView.startAnimation(textFadeOutAnimation);
            playView.startAnimation(stopAnimation);
            isVideoPlaying = false;
            trimView.playMode(false);
        }
    }

    /**
     * Fractional seconds are truncated; 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s and
     * "1:02:05", while 65,000 ms gives "01:05".
     */
    private String stringForTime(long timeMs)
    {
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }


    /**
     * Throws IllegalArgumentException when the video or destination path is empty or the video
     * file does not exist; the thumbnail path is not checked.
     */
    private static Intent getStartIntent(Context context, String videoPath, String thumbnailPath, String destinationPath,
                                         boolean isPortrait)
    {
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(destinationPath))
        {
            throw new IllegalArgumentException("Video path is empty or null");
        }
        File file = new File(videoPath);
        if (!file.exists())
        {
            throw new IllegalArgumentException("Video file does not exits");
        }
        Intent intent = new Intent(context, VideoTrimActivity.class);
        intent.putExtra(KEY_ORIGIN_VIDEO_FILE, videoPath);
        intent.putExtra(KEY_THUMBNAIL_PATH, thumbnailPath);
        intent.putExtra(KEY_DEST_VIDEO_FILE, destinationPath);
        intent.putExtra(KEY_ORIENTATION, isPortrait ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
        return intent;
    }

    /**
     * Requests portrait when Common reports the current orientation is not landscape; the result
     * arrives as RESULT_OK with the trimmed path and duration extras set in onTrimFinish.
     */
    public static void startForResult(Activity activity, String videoPath, String thumbnailPath,
                                      String destinationPath, int requestCode)
    {
        activity.startActivityForResult(getStartIntent(activity, videoPath, thumbnailPath, destinationPath, !Common
                .isLandscapeOrientation()), requestCode);
    }

}
