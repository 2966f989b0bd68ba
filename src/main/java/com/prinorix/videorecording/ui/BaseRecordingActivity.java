/*
 * Drives a segmented camera recording screen. Each press of the record button records one part
 * file, and parts collect in videoList with their durations. Finishing hands all parts to
 * VideoCreationService to join into one video, then opens the preview. The camera feeds
 * FilterProcessor, which draws to the on-screen surface and, while recording, to the video
 * encoder's input surface; the microphone feeds the recorder's audio encoder. The camera is opened
 * in onStart and closed in onStop, and a running part is stopped there too. Subclasses supply the
 * layout, orientation mode, output format and record type.
 */
package com.prinorix.videorecording.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.VideoPart;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.CheckedImageLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Size;
import com.prinorix.videorecording.core.FilterProcessor;
import com.prinorix.videorecording.core.MicrophoneProvider;
import com.prinorix.videorecording.core.ProviderStateListener;
import com.prinorix.videorecording.core.Recorder;
import com.prinorix.videorecording.core.VideoCreationReceiver;
import com.prinorix.videorecording.core.VideoCreationService;
import com.prinorix.videorecording.core.camera.CameraProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Subclasses must call super.onCreate before using filterProcessor, recordButton, finishBtn or
 * clockLayout, because all of them are set there.
 */
abstract class BaseRecordingActivity extends Activity implements View.OnClickListener, VideoCreationReceiver.OnVideoCreationListener, Recorder.OnDurationLimitListener {

    /**
     * Request code for the preview screen; a RESULT_OK reply carrying it deletes the part files
     * and closes this screen.
     */
    static final int CODE_PREVIEW = 1;

    FilterProcessor filterProcessor;

    CheckedImageLayout recordButton;
    View finishBtn;
    /**
     * Both limits are in milliseconds and are filled by initConstants from config seconds;
     * maxRecordDuration is also the progress bar's maximum.
     */
    long minRecordDuration;
    int maxRecordDuration;
    private CameraProvider cameraProvider;
    private Recorder recorder;
    private MicrophoneProvider microphoneProvider;
    private boolean isRecording;
    private ImageView backBtn;
    private View cleanBtn;
    private CheckBox cameraSwitch;
    private TextView tvDuration;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private ProgressBar progressBar;
    private VideoCreationReceiver videoCreationReceiver;
    /**
     * Completed parts in recording order; entries are added on the UI thread through the block
     * posted from onRecordingComplete.
     */
    private ArrayList<VideoPart> videoList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private ProgressDialog waitDialog;
    private DurationLooper timeLooper = new DurationLooper();
    /**
     * Either Optional may be empty; defaults of 0 then apply in initConstants and for appColor.
     */
    Optional<Constants> constants = ConfigurationManager.getConstants();
    Optional<Theme> theme = ConfigurationManager.getTheme();
    View clockLayout;
    int appColor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        // Must run before the progress bar setup below, which reads maxRecordDuration.
        initConstants();
        appColor = theme.map(Theme::getAppColor).orElse(0);

        filterProcessor = new FilterProcessor(getOutputVideoSize(), getCurrentOrientation(), getDeviceDefaultOrientation());
        formatBuilder = new StringBuilder();
        // getDurationString reuses this formatter and empties formatBuilder before each use, so
        // each result holds only the latest text.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        videoCreationReceiver = new VideoCreationReceiver(new Handler());

        recordButton = findViewById(R.id.button_record);
        // Checking the toggle starts a part and unchecking it stops the part; see
        // onRecordButtonPressed.
        recordButton.setOnCheckedChangeListener(this::onRecordButtonPressed);
        backBtn = findViewById(R.id.btn_back);
        backBtn.setImageResource(R.drawable.exit_button_left);

        CODESViewUtils.applyPressedEffect(backBtn);

        finishBtn = findViewById(R.id.btn_finish);
        cleanBtn = findViewById(R.id.btn_clean);
        tvDuration = findViewById(R.id.tv_duration);
        cameraSwitch = findViewById(R.id.camera_switch);
        progressBar = findViewById(R.id.progressBar);
        clockLayout = findViewById(R.id.layout_clock);

        Typeface typeFace = App.graph().fontManager().getPrimaryFont().getTypeFace();

        tvDuration.setTypeface(typeFace);
        backBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        cleanBtn.setOnClickListener(this);

        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(R.string.hey);
        waitDialog.setMessage(getString(R.string.please_wait));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setCancelable(false);

        progressBar.setProgressDrawable(DrawableUtils.generateProgressDrawable(appColor, 0));
        // Progress is counted in milliseconds, the same unit DurationLooper writes.
        progressBar.setMax(maxRecordDuration);
        progressBar.setProgress(0);

        cameraSwitch.setOnCheckedChangeListener((view, checked) -> {
            // Checked selects camera 0 and unchecked selects camera 1. Reopening is skipped when
            // that camera is already open or no camera params exist yet.
            int cameraId = checked ? 0 : 1;

            if (cameraProvider != null
                    && cameraProvider.getCurrentCameraParams() != null
                    && cameraProvider.getCurrentCameraParams().id != cameraId) {


                cameraProvider.openCamera(new CameraProvider.CameraParams(cameraId, getRecordVideoSize().getWidth(), getRecordVideoSize().getHeight()));

                // The dialog stays up and the switch stays disabled until onProviderStarted
                // dismisses the one and re-enables the other, or the fail listener dismisses the
                // dialog.
                waitDialog.show();
                cameraSwitch.setEnabled(false);
            }
        });

        SurfaceView surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The preview surface is registered on creation and removed on destruction, which
                // ties the on-screen output to the surface's lifetime.
                filterProcessor.addFullFrameSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                filterProcessor.removeFullFrameSurface(holder.getSurface());
                filterProcessor.setDisplayOrientation(0);
            }
        });

        initCameraProvider();
    }

    private void initConstants() {
        // Config seconds are truncated before conversion, so 15.7 becomes 15 and then 15000 ms.
        // Missing constants give 0.
        minRecordDuration = constants.map(Constants::getRecordMin).map(Float::intValue).map(TimeUnit.SECONDS::toMillis).orElse(0L);
        maxRecordDuration = constants.map(Constants::getRecordMax).map(Float::intValue).map(TimeUnit.SECONDS::toMillis).map(Long::intValue).orElse(0);
    }

    private void initCameraProvider() {
        cameraProvider = new CameraProvider(getDeviceDefaultOrientation(), getCurrentOrientation());
        // On failure the user can decline, which closes the screen, or retry, which runs
        // openCamera again.
        cameraProvider.addOnCameraFailListener(cameraParams -> {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            DialogUtils.showAlert(
                    this,
                    R.string.hey,
                    R.string.creating_video_camera_fail_massage,
                    android.R.string.no,
                    (dialog, which) -> {
                        dialog.cancel();
                        finish();
                    },
                    android.R.string.yes,
                    (dialog, which) -> {
                        dialog.cancel();
                        openCamera();
                    }
            );
        });
        cameraProvider.addCameraStateListener(new ProviderStateListener<CameraProvider.CameraParams>() {
            @Override
            public void onProviderStarted(CameraProvider.CameraParams params) {
                waitDialog.dismiss();

                // Portrait-mode subclasses rotate the display by 90 degrees; surfaceDestroyed
                // resets it to 0.
                filterProcessor.setDisplayOrientation(isPortraitCameraMode() ? 90 : 0);
                filterProcessor.setDefaultDisplayOrientation(getDeviceDefaultOrientation());
                // The crop rectangle is the full preview size reported by the camera that just
                // started.
                filterProcessor.setCameraProvider(cameraProvider, new Rect(0, 0, params.previewWidth, params.previewHeight));

                // With one camera or fewer the switch is hidden; otherwise it is re-enabled after
                // a switch disabled it.
                if (cameraProvider.getNumberOfCameras() <= 1) {
                    cameraSwitch.setVisibility(View.GONE);
                } else {
                    cameraSwitch.setEnabled(true);
                }
            }

            @Override
            public void onProviderStopped(CameraProvider.CameraParams params) {

            }
        });
    }

    /**
     * Works out the display's natural orientation from the current rotation and configuration. For
     * example, rotation 90 with a portrait configuration means the unrotated display is landscape.
     * Rotation 0 with portrait gives portrait.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {

            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    private int getCurrentOrientation() {
        // The orientation comes from the subclass's camera mode, not from the device.
        return isPortraitCameraMode() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on from start to stop, whether or not a part is recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        openCamera();

        videoCreationReceiver.setListener(this);
    }

    private void openCamera() {
        // Camera 1 is chosen when more than one camera exists, otherwise camera 0; the switch
        // toggle uses the same ids.
        int cameraId = cameraProvider.getNumberOfCameras() <= 1 ? 0 : 1;
        waitDialog.show();

        cameraProvider.openCamera(new CameraProvider.CameraParams(cameraId, getRecordVideoSize().getWidth(), getRecordVideoSize().getHeight()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A running part is stopped before the camera is closed.
        if (isRecording && recorder != null) {
            stopRecording();
        }
        waitDialog.dismiss();

        cameraProvider.closeCamera();
        // The listener is detached while the screen is stopped; onStart reattaches it.
        videoCreationReceiver.setListener(null);
    }

    @Override
    protected void onDestroy() {
        cameraProvider.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == CODE_PREVIEW) {
            // The task copies the part paths when it is constructed, so later changes to videoList
            // do not change which files it deletes.
            new RemovePartsAsync(videoList).execute();

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_finish:
                onFinishPressed();
                break;
            case R.id.btn_clean:
                onCleanPressed();
                break;
        }
    }

    private void onRecordButtonPressed(boolean isChecked) {
        if (isChecked) {
            onStartPressed();
        } else {
            stopRecording();
        }
    }

    private void onStartPressed() {
        // Without a login token no part starts. The alert's action queues the record route and
        // then the loginregister route, and closes this screen.
        if (TextUtils.isEmpty(App.getInstance().getToken())) {
            DialogUtils.showLoginAlert(this, R.string.record_login, R.string.event_recording_alert, (dialog, which) -> {
                AnalyticsManager.logEvent(R.string.event_recording_alert, "Alert", "Login/Register");
                RoutingManager.addNavRoute("record");
                RoutingManager.addNavRoute("loginregister");
                finish();
            });
        } else {
            startRecording();
        }

    }

    void onCleanPressed() {
        tvDuration.setText(getDurationString(0));
        progressBar.setProgress(0);
        videoList.clear();
    }

    private void onFinishPressed() {
        // The minimum-length alert appears when there are no parts or their total is under
        // minRecordDuration; the figure shown is the minimum in whole seconds.
        if (videoList.size() <= 0 || getTotalDuration() < minRecordDuration || minRecordDuration <= 1) {
            DialogUtils.showAlert(this, R.string.hey, getString(R.string.record_minimum, TimeUnit.MILLISECONDS.toSeconds(minRecordDuration)));
            return;
        }

        // Each call enqueues a new job over the current part list and a freshly created output
        // path.
        VideoCreationService.enqueueWork(this, videoCreationReceiver, videoList, VideoFileUtils.createFullVideoPath());
    }

    @Override
    public void onBackPressed() {
        // While a part is recording, back shows a toast instead of closing the screen.
        if (isRecording) {
            DialogUtils.showShortToast(this, R.string.creating_video_back_while_recording);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onVideoCreationStarted() {
        // A new horizontal dialog scaled 0 to 100 is built for each job; progress that arrives
        // while progressDialog is still null is dropped.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.creating_video);
        progressDialog.show();
    }

    @Override
    public void onVideoCreationProgress(int progress) {
        Timber.d("progress %s", progress);

        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onVideoCreationError() {
        dismissProgressDialog();

        DialogUtils.showAlert(this, R.string.creating_video_error_title, R.string.creating_video_error_message);
    }

    void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onVideoCreationFinished(String videoFile, String thumbnailFile) {
        dismissProgressDialog();

        Timber.d("finished video: %s", videoFile);
        Timber.d("finished thumbnail: %s", thumbnailFile);


        // The preview screen reports back to onActivityResult with CODE_PREVIEW.
        VideoPreviewActivity.startWith(this, videoFile, thumbnailFile, getRecordType(), getRecordFormat(), null, CODE_PREVIEW);
    }

    abstract int getContentView();

    abstract boolean isPortraitCameraMode();

    abstract RecordFormat getRecordFormat();

    abstract RecordType getRecordType();

    /**
     * Hook that runs on the UI thread after each part, whether or not the part was kept; it is
     * empty by default.
     */
    void onRecordPartComplete() {
    }

    @Override
    public void finish() {
        // Clears the receiver whenever this screen closes through finish, including from the login
        // alert and the camera-fail alert.
        videoCreationReceiver.clear();

        super.finish();
    }

    void stopRecording() {
        // Does nothing until the first part's recorder exists.
        if (recorder == null) return;
        Timber.d("Stop recording");
        // Teardown reverses onRecordingStarted: the recorder and its encoder surface are detached
        // from FilterProcessor, then the microphone is stopped, and only then is the recorder
        // stopped.
        filterProcessor.setRecorder(null);
        if (recorder.getVideoEncoder() != null) {
            filterProcessor.removeFullFrameSurface(recorder.getVideoEncoder().getInputSurface());
        }
        if (microphoneProvider != null) {
            microphoneProvider.stop();
            microphoneProvider.setAudioEncoder(null);
            microphoneProvider = null;
        }
        if (recorder != null)
        {
            recorder.stopRecording();
        }

        isRecording = false;
        hideViews(isRecording);
    }

    long getTotalDuration() {
        // Sum of the completed part durations in milliseconds; 0 when there are no parts.
        return StreamSupport.stream(videoList)
                .mapToLong(VideoPart::getDuration)
                .sum();
    }

    /**
     * Extra milliseconds added to the recorder's limit beyond the configured maximum.
     */
    private static final int ADDITIONAL_DURATION = 900;

    void startRecording() {
        long d = getTotalDuration();

        // Refuses a new part when less than 300 ms of the budget is left. For example, with a
        // 60000 ms maximum, any total of 59700 ms or more is refused.
        if (d >= maxRecordDuration - 300) {
            DialogUtils.showShortToast(this, R.string.max_record_duration);
            return;
        }

        // Time recorded so far, narrowed to int for the limit calculation below.
        int realDuration = (int) d;


        // Set before the microphone starts, so back and onStop already treat the screen as
        // recording while the recorder is still being set up.
        isRecording = true;

        microphoneProvider = new MicrophoneProvider();
        microphoneProvider.start(new ProviderStateListener<Void>() {
            @Override
            public void onProviderStarted(Void param) {
                // Each part is written to its own newly created file path.
                File file = new File(VideoFileUtils.createVideoPartPath());

                recorder = new Recorder();
                recorder.setOnDurationLimitListener(BaseRecordingActivity.this);
                // The limit is the time that remains plus ADDITIONAL_DURATION. For example, a
                // 60000 ms maximum with 20000 ms recorded gives 60000 + 900 - 20000 = 40900 ms.
                recorder.startRecording(file.getAbsolutePath(),
                        new Rect(0, 0, getOutputVideoSize().getWidth(), getOutputVideoSize().getHeight()),
                        maxRecordDuration + ADDITIONAL_DURATION - realDuration,
                        new Recorder.OnRecordingStateListener() {
                            @Override
                            public void onRecordingStarted() {
                                // Wiring is skipped if any piece is gone, for example after
                                // stopRecording has set microphoneProvider to null.
                                if (recorder != null && recorder.getAudioEncoder() != null && recorder.getVideoEncoder() != null && 
                                        microphoneProvider != null && timeLooper != null && filterProcessor != null) {
                                    // Order: the clock starts, then audio is routed into the
                                    // encoder, then frames are routed into the encoder surface,
                                    // then the recorder is handed to FilterProcessor.
                                    timeLooper.start();
                                    microphoneProvider.setAudioEncoder(recorder.getAudioEncoder());
                                    filterProcessor.addFullFrameSurface(recorder.getVideoEncoder().getInputSurface());
                                    filterProcessor.setRecorder(recorder);
                                }
                            }

                            @Override
                            public void onRecordingComplete(String filePath, long recordDuration) {
                                // Runs off the UI thread; the videoList update and
                                // onRecordPartComplete are posted to the UI thread.
                                Timber.d("onRecordingComplete " + filePath + " duration " + recordDuration);
                                timeLooper.stop();

                                runOnUiThread(() -> {
                                    // Parts with zero or negative duration are dropped, but they
                                    // still trigger onRecordPartComplete.
                                    if (recordDuration > 0) {
                                        videoList.add(new VideoPart(filePath, recordDuration));
                                    }

                                    onRecordPartComplete();
                                });
                            }
                        });

            }

            @Override
            public void onProviderStopped(Void state) {

            }
        });

        hideViews(isRecording);
    }

    private void hideViews(boolean isHide) {
        // Finish, clean and the camera switch are disabled while recording and enabled otherwise.
        finishBtn.setEnabled(!isHide);
        cleanBtn.setEnabled(!isHide);
        cameraSwitch.setEnabled(!isHide);
    }

    private String getDurationString(long durationMs) {
        // For example, 75500 ms gives 75 s, shown as 1:15. Minutes wrap at 60, so hours are not
        // shown.
        long totalSeconds = durationMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;

        // The formatter appends to formatBuilder, so the builder is emptied first.
        formatBuilder.setLength(0);
        return formatter.format("%01d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onDurationLimitReached() {
        // The limit callback is moved onto the UI thread because it stops recording and updates
        // views.
        runOnUiThread(() -> {
            stopRecording();
            DialogUtils.showShortToast(this, R.string.max_record_duration);
            timeLooper.stop();
            // The clock and bar are pinned to the configured maximum, not to the measured time.
            tvDuration.setText(getDurationString(maxRecordDuration));
            progressBar.setProgress(maxRecordDuration);
        });
    }


    /**
     * Deletes the part files off the UI thread; a failed delete is logged and the remaining files
     * are still processed.
     */
    private static class RemovePartsAsync extends AsyncTask<Void, Void, Void> {

        private List<File> mFilesToRemove = new ArrayList<>();

        RemovePartsAsync(List<VideoPart> videoList) {
            for (VideoPart videoPart : videoList) {
                mFilesToRemove.add(new File(videoPart.getPath()));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (File file : mFilesToRemove) {
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    Size getRecordVideoSize() {
        // The camera capture size is fixed at 1280x720, independent of the output format.
        return new Size(1280, 720);
    }

    Size getOutputVideoSize() {
        // The output size comes from the subclass's format and sizes both the encoder and
        // FilterProcessor.
        return getRecordFormat().getSize();
    }

    /**
     * Drives the on-screen clock. Every 100 ms it adds the wall time since the last tick to a
     * running total that starts from the completed parts, so the display shows the length
     * including earlier parts.
     */
    private class DurationLooper {
        private long start = 0;
        private long sysLast;

        /**
         * The handler is bound to the thread that constructs the activity. Each message updates
         * the views and reposts the runnable, which keeps the loop going.
         */
        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // For example, start at 20000 with 103 ms since the last tick gives 20103, shown
                // as 0:20.
                start += System.currentTimeMillis() - sysLast;

                tvDuration.setText(getDurationString(start));
                progressBar.setProgress((int) start);

                sysLast = System.currentTimeMillis();

                mHandler.postDelayed(mRunnable, 100);

                return true;
            }
        });

        public void start() {
            // Restarting from the completed total keeps the clock continuous across parts.
            start = getTotalDuration();

            // Any pending tick is dropped first so that two loops never run at once.
            mHandler.removeCallbacks(mRunnable);
            sysLast = System.currentTimeMillis();
            mHandler.postDelayed(mRunnable, 100);
        }

        public void stop() {
            // Removes both the pending runnable and any queued message, which ends the loop.
            mHandler.removeCallbacksAndMessages(null);
        }

        private Runnable mRunnable = () -> mHandler.sendEmptyMessage(1);
    }

}
