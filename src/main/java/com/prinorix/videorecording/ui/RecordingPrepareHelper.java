/*
 * Prepares a video for recording by checking premium status, choosing a rendition format, and
 * requiring camera and microphone permissions before opening the record or rendition screen. When
 * both permissions are already granted, the matching action runs at once. Otherwise the missing
 * ones are requested, and onRequestPermissionsResult, which the host activity forwards, runs the
 * same action once they are granted. For the rendition path, setRecordObject must come first. The
 * video is then downloaded with a spinner showing, unless it is already downloaded or loading.
 * onDownloadComplete opens the rendition screen with the downloaded copy and clears the stored
 * object.
 */
package com.prinorix.videorecording.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Rendition;
import com.prinorix.entity.Video;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.storage.DownloadCompletedEvent;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;

import timber.log.Timber;

public class RecordingPrepareHelper {
    /** Permission request codes */
    private final static int REQUEST_CODE_RECORDING_PERMISSIONS = 12;
    /**
     * Each code picks the action onRequestPermissionsResult resumes: 12 opens the record screen,
     * and 13 starts the download-for-rendition flow.
     */
    private final static int REQUEST_CODE_RENDITION_PERMISSIONS = 13;

    /**
     * The implementation must also be an Activity, because it is cast to Activity and Context
     * below. It is set to null in onDestroy.
     */
    private RecordingPrepareActivity activity;

    /**
     * Reused while showing. It is nulled on hide, so the next show builds a new dialog.
     */
    private ProgressDialog progressVideoDownloadingDialog = null;
    /**
     * The pending record for the rendition path. downloadVideoForRecording and openRenditionScreen
     * do nothing while it is null, and openRenditionScreen clears it.
     */
    private RecordObject recordObject = null;

    public RecordingPrepareHelper(RecordingPrepareActivity activity) {
        this.activity = activity;
    }

    /**
     * Non-premium users only get a toast. With two or more renditions, the user picks one, and the
     * item's value, a format string, becomes the RecordObject's format. With one rendition or
     * none, it routes directly.
     */
    public static void onRenditionIconClick(Context context, Video video) {
        if (!UserInfoLiveData.isPremiumUser()) {
            DialogUtils.showLongToast(context, R.string.rendition_locked);
            return;
        }

        if (video != null && context != null) {
            List<ChoiceItem<String>> renditions = video.getRenditions().map(rendition -> renditionToChoiceItem(context, rendition)).collect(Collectors.toList());
            if (renditions.size() > 1) {
                DialogUtils.showChoiceDialog(context, renditions, item -> RoutingManager.route(new RecordObject(video, item.getValue())));
            } else {
                // For example, a single rendition with its own format routes with that format. No
                // renditions routes with "square", the lowercased SQUARE name.
                RoutingManager.route(new RecordObject(video, video.getRenditions().findFirst()
                        .map(Rendition::getFormat)
                        .orElse(RecordFormat.SQUARE.name().toLowerCase())));
            }
        }
    }

    /**
     * A null rendition still yields an item, titled with the generic rendition string and valued
     * "square".
     */
    private static ChoiceItem<String> renditionToChoiceItem(Context context, Rendition rendition) {
        String itemTitle = rendition != null ? rendition.getTitle() : context.getString(R.string.rendition);
        String rendValue = Optional.ofNullable(rendition).map(Rendition::getFormat).orElse(RecordFormat.SQUARE.name().toLowerCase());
        return new ChoiceItem<>(itemTitle, rendValue);
    }

    public void routeToRecordPermission() {
        // If both permissions are granted, the record screen opens now. Otherwise a request with
        // code 12 is sent and the result comes back through onRequestPermissionsResult.
        checkRecordingPermissions((Activity) activity, activity::openRecordScreen, REQUEST_CODE_RECORDING_PERMISSIONS);
    }

    public void routeToRenditionPermission() {
        checkRecordingPermissions((Activity) activity, this::downloadVideoForRecording, REQUEST_CODE_RENDITION_PERMISSIONS);
    }

    /**
     * When the video is already downloaded or loading, it goes straight to openRenditionScreen.
     * Otherwise the spinner shows and the download starts, and onDownloadComplete continues the
     * flow.
     */
    private void downloadVideoForRecording() {
        if (recordObject != null) {
            if (!App.graph().downloadsManager().isRenditionVideoDownloadedOrLoading(recordObject.getVideoId())) {
                Timber.d("download for recording started %s", recordObject.getVideoId());
                showProgressDialog();
                App.graph().downloadsManager().startDownloadForRecording(recordObject.getVideo());
            } else {
                Timber.d("download for recording exist %s", recordObject.getVideoId());
                openRenditionScreen();
            }
        }
    }

    private void showProgressDialog() {
        if (progressVideoDownloadingDialog == null) {
            progressVideoDownloadingDialog = new ProgressDialog((Context) activity);
        }

        progressVideoDownloadingDialog.setTitle(R.string.preparing_for_recording);
        progressVideoDownloadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressVideoDownloadingDialog.show();
    }

    private void hideProgressDialog() {
        if (progressVideoDownloadingDialog != null) {
            progressVideoDownloadingDialog.dismiss();
            progressVideoDownloadingDialog = null;
        }
    }

    /**
     * Only the permissions not yet granted are requested. For example, if CAMERA is granted but
     * RECORD_AUDIO is not, the request holds just RECORD_AUDIO.
     */
    private void checkRecordingPermissions(Activity activity, Runnable success, int requestCode) {
        List<String> deniedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!deniedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        } else {
            success.run();
        }
    }

    /**
     * Request codes other than the two above are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RECORDING_PERMISSIONS: {
                checkPermissionResults(grantResults, activity::openRecordScreen);
                break;
            }
            case REQUEST_CODE_RENDITION_PERMISSIONS: {
                checkPermissionResults(grantResults, this::downloadVideoForRecording);
                break;
            }
        }
    }

    private void checkPermissionResults(int[] grantResults, Runnable doOnSuccess) {
        // Counts explicit denials; an empty result array, as from an interrupted request, counts
        // as denied.
        boolean allGranted = grantResults.length > 0 && IntStreams.of(grantResults).filter(value -> value == PackageManager.PERMISSION_DENIED).count() == 0;
        if (allGranted) {
            Timber.d("Permissions granted");
            doOnSuccess.run();
        } else {
            // The denial message is attached to the activity's rootLayout view, so the host layout
            // must contain that id.
            DialogUtils.showPermissionDeniedMessage(((Activity)activity).findViewById(R.id.rootLayout), R.string.snack_bar_permission_camera);
            Timber.w("Permissions denied");
        }
    }

    /**
     * The event is used only for the log line. The screen opened depends on the stored
     * recordObject.
     */
    public void onDownloadComplete(DownloadCompletedEvent event) {
        Timber.d("download for recording complete %s", event.getEpisode().getEpisode().getId());
        openRenditionScreen();
    }

    /**
     * Looks up the downloaded copy by the stored id and wraps it with the stored format. If the id
     * is null or nothing is found, no screen opens. Either way the spinner is hidden and the
     * record is cleared, so later calls do nothing until setRecordObject runs again.
     */
    private void openRenditionScreen() {
        if (recordObject != null) {
            String format = recordObject.getFormat();
            java8.util.Optional.ofNullable(recordObject.getVideoId())
                    .flatMap(id -> App.graph().downloadsManager().getDownloadedVideoById(id))
                    .map(video -> new RecordObject(video, format))
                    .ifPresent(
                            recordObject -> activity.openRenditionScreen(recordObject)
                    );
        }
        hideProgressDialog();
        recordObject = null;
    }

    public void setRecordObject(RecordObject recordObject) {
        this.recordObject = recordObject;
    }

    /**
     * Dismisses any visible spinner and drops the activity reference. The helper should not be
     * used after this.
     */
    public void onDestroy() {
        hideProgressDialog();
        activity = null;
    }

    /**
     * Implemented by the host activity, which routing and permission results call back into.
     */
    public interface RecordingPrepareActivity {
        void openRecordScreen();
        void openRenditionScreen(RecordObject recordObject);
    }
}
