/*
 * Screen for recording a rendition: it plays the source video in a player while the recording flow
 * from BaseRecordingActivity runs, then hands the recorded file to trimming or preview. onCreate
 * reads the Video from the intent, sizes the views, and shows the thumbnail. Lifecycle callbacks
 * forward to RenditionPlayerDelegate, which owns the player. Starting recording plays the source
 * and stopping pauses it. When the source ends mid-recording, the record button is clicked to
 * stop, and a completed part after the end clicks finish. Files over the configured rendition
 * duration limit go through VideoTrimActivity before VideoPreviewActivity.
 */
package com.prinorix.videorecording.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;
import com.prinorix.videorecording.trim.VideoTrimActivity;
import com.google.android.exoplayer2.ui.PlayerView;

public class RenditionActivity extends BaseRecordingActivity implements RenditionPlayerDelegate.RenditionPlayerListener {
    private final static String KEY_VIDEO = "video";
    private final static String KEY_FORMAT = "format";
    /**
     * Matched in onActivityResult to recognise results coming back from the trim screen.
     */
    protected static final int CODE_VIDEO_TRIM = 12;

    /**
     * Read from the serializable intent extra in onCreate. Later code dereferences it without a
     * null check.
     */
    private Video video;

    private ImageView thumbnailVideoView;
    private SurfaceView surfaceView;
    private PlayerView playerView;
    private LinearLayout detailsView;

    private TextView recordingLabelView;
    private TextView renditionTitleView;
    private TextView renditionSubTitleView;

    private RenditionPlayerDelegate renditionPlayerDelegate;

    /**
     * The Video is sent as a serializable extra, which onCreate reads back under the same key.
     */
    public static void startActivity(Context context, RecordObject recordObject) {
        context.startActivity(
            new Intent(context, RenditionActivity.class)
                .putExtra(KEY_VIDEO, recordObject.getVideo())
                .putExtra(KEY_FORMAT, recordObject.getFormat())
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, so the orientation is set before base setup runs.
        setUpOrientation();
        super.onCreate(savedInstanceState);

        // Created before onStart, which forwards to it and may build the player.
        renditionPlayerDelegate = new RenditionPlayerDelegate(this);
        video = (Video) getIntent().getSerializableExtra(KEY_VIDEO);

        surfaceView = findViewById(R.id.surface_view);
        playerView = findViewById(R.id.view_player);
        thumbnailVideoView = findViewById(R.id.view_video_thumbnail);
        detailsView = findViewById(R.id.view_details);
        recordingLabelView = findViewById(R.id.view_recording_label);
        renditionTitleView = findViewById(R.id.view_rendition_title);
        renditionSubTitleView = findViewById(R.id.view_rendition_subtitle);

        // Both rely on theme and on the views found above, so they must run after those lookups.
        updateBackground();
        updateDetails();
        applySquareFormat();
        clockLayout.setVisibility(View.GONE);
        thumbnailVideoView.setVisibility(View.VISIBLE);

        App.graph().imageManager().displayImage(video.getThumbnailUrl(), thumbnailVideoView);
    }

    @Override
    int getContentView() {
        return R.layout.rendition_activity;
    }

    private void setUpOrientation() {
        // On TV the orientation is left alone. Elsewhere it is locked to sensor landscape or
        // sensor portrait, following Common.isLandscapeOrientation().
        if (!Common.isTV()) {
            setRequestedOrientation(Common.isLandscapeOrientation() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        renditionPlayerDelegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        renditionPlayerDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renditionPlayerDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        renditionPlayerDelegate.onStop();
    }

    @Override
    void startRecording() {
        thumbnailVideoView.setVisibility(View.GONE);

        if (renditionPlayerDelegate.isVideoFinished()) {
            DialogUtils.showAlert(this, R.string.hey, R.string.record_max_reached);
            recordButton.setChecked(false);
        } else {
            super.startRecording();
            renditionPlayerDelegate.play(true);
        }
    }

    @Override
    void stopRecording() {
        super.stopRecording();
        renditionPlayerDelegate.play(false);
    }

    @Override
    void onCleanPressed() {
        super.onCleanPressed();
        renditionPlayerDelegate.reset();
        thumbnailVideoView.setVisibility(View.VISIBLE);
    }

    private void updateBackground() {
        View rootView = findViewById(R.id.layout_root_rendition);
        // Without a theme the background is left unchanged.
        theme.map(t -> t.getAppBackground(this))
            .ifPresent(
                background -> Utils.setBackground(this, rootView, background)
            );

    }

    private void updateDetails() {
        Typeface primaryFont = App.graph().fontManager().getPrimaryFont().getTypeFace();
        // Without a theme, the color defaults to 0, which is transparent in Android's ARGB ints,
        // and the margins default to 0.
        int appMainColor = theme.map(Theme::getAppColor).orElse(0);
        int edgeMargin = theme.map(Theme::getEdgeMarginPx).orElse(0);

        recordingLabelView.setTypeface(primaryFont);
        // Black at 70% alpha.
        recordingLabelView.setTextColor(Utils.adjustAlpha(Color.BLACK, 0.7f));
        recordingLabelView.setText(R.string.record_rendition);
        CODESViewUtils.setMarginsStartEnd(recordingLabelView, edgeMargin);

        renditionTitleView.setTypeface(primaryFont);
        renditionTitleView.setTextColor(appMainColor);
        renditionTitleView.setText(video.getName());
        CODESViewUtils.setMarginsStartEnd(renditionTitleView, edgeMargin);

        renditionSubTitleView.setTypeface(primaryFont);
        renditionSubTitleView.setTextColor(Color.BLACK);
        renditionSubTitleView.setText(video.getBriefOrDescription());
        CODESViewUtils.setMarginsStartEnd(renditionSubTitleView, edgeMargin);
    }

    /**
     * Stacks a square surface, a 16:9 player and the details view, all equally wide, into the
     * available height of 16 + 9 = 25 units plus two margins. For example, with 1000 px available
     * and 10 px margins, one unit is 980 / 25 = 39.2. The surface is then 627×627 and the player
     * 627×352.
     */
    private void applySquareFormat() {
        int margin = Utils.convertDpToPixels(5);

        float widthRatio = 16;
        float heightRatio = 9 + widthRatio;
        int availableHeight = getAvailableHeightPx(getResources());
        float computedRatio = (availableHeight - 2 * margin) / heightRatio;

        ViewGroup.LayoutParams surfaceViewParams = surfaceView.getLayoutParams();
        surfaceViewParams.width = surfaceViewParams.height = (int) (widthRatio * computedRatio);
        playerView.getLayoutParams().width = (int) (widthRatio * computedRatio);
        playerView.getLayoutParams().height = (int) (9 * computedRatio);
        CODESViewUtils.setMarginTop(playerView, margin);
        detailsView.getLayoutParams().width = (int) (widthRatio * computedRatio);
        CODESViewUtils.setMarginTop(detailsView, margin);
    }

    /**
     * Screen height minus the fixed details height and a bottom allowance. In landscape the
     * allowance is the status bar height plus the theme edge margin; in portrait it is the
     * rendition bottom bar height.
     */
    private int getAvailableHeightPx(Resources resources) {
        int paddingBottomHeight = Common.isLandscapeOrientation() ?
            resources.getDimensionPixelSize(R.dimen.status_bar_height) +
                theme.map(Theme::getEdgeMarginPx).orElse(0) :
            resources.getDimensionPixelSize(R.dimen.rendition_bottom_bar_height);
        return resources.getDisplayMetrics().heightPixels
            - (paddingBottomHeight + resources.getDimensionPixelSize(R.dimen.rendition_details_height));
    }

    @Override
    RecordFormat getRecordFormat() {
        return RecordFormat.SQUARE;
    }

    @Override
    RecordType getRecordType() {
        return RecordType.RENDITION;
    }

    @Override
    boolean isPortraitCameraMode() {
        return !Common.isLandscapeOrientation();
    }

    @Override
    public PlayerView getPlayerView() {
        return playerView;
    }

    @Override
    public Video getVideo() {
        return video;
    }

    /**
     * A checked record button means recording is active. Clicking it stops recording through the
     * normal button path.
     */
    @Override
    public void onVideoEnded() {
        if (recordButton.isChecked()) {
            recordButton.performClick();
        }
    }

    @Override
    public void onVideoCreationFinished(String filePath, String thumbnailPath) {
        dismissProgressDialog();

        if (ConfigurationManager.exceededRenditionDurationLimit(getTotalDuration())) {
            DialogUtils.showMessageAlert(this, R.string.record_trim_warning, (dialog, which) -> {
                openTrimmingScreen(filePath, thumbnailPath);
            });
        } else {
            VideoPreviewActivity.startWith(this, filePath, thumbnailPath, getRecordType(), getRecordFormat(), video, 1);
        }
        thumbnailVideoView.setVisibility(View.VISIBLE);
    }

    private void openTrimmingScreen(String originVideoFilePath, String thumbnailPath) {
        VideoTrimActivity.startForResult(
                this,
                originVideoFilePath,
                thumbnailPath,
                VideoFileUtils.createTrimVideoPath(),
                CODE_VIDEO_TRIM
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, including those from the trim screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_VIDEO_TRIM) {
                onTrimCompleted(data);
            }
        }
    }

    /**
     * The extra keys must match what VideoTrimActivity returns. The original file is deleted and
     * the preview opened only when a trimmed path exists with a positive duration. Otherwise
     * nothing happens and the original file remains.
     */
    private void onTrimCompleted(Intent data) {
        String originVideoPath = data.getStringExtra("key_origin_video_file");
        String thumbPath = data.getStringExtra("key_thumbnail_path");
        String trimmedVideoPath = data.getStringExtra("key_trimmed_video_path");
        int trimmedVideoDuration = data.getIntExtra("key_trimmed_video_duration", 0);
        if (trimmedVideoPath != null && trimmedVideoDuration > 0) {
            VideoFileUtils.deleteFile(originVideoPath);
            dismissProgressDialog();
            VideoPreviewActivity.startWith(this, trimmedVideoPath, thumbPath, getRecordType(), getRecordFormat(), video, 1);
        }
    }

    @Override
    void onRecordPartComplete() {
        if (renditionPlayerDelegate.isVideoFinished()) {
            finishBtn.performClick();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
