/*
 * Exercises video recording end to end through Robolectric shadows for the camera, permissions,
 * dialogs, toasts and media. It covers permission requests on the record route and merging
 * recorded parts through the creation service into a preview. It also covers the upload path for a
 * user who needs a parent's approval and for one who does not, the premium lock on renditions,
 * trimming and the camera thread's lifetime. Media is described to the app through
 * ShadowMediaFileExtractor tracks and ShadowMediaMetadataRetriever metadata, so merged and trimmed
 * sizes and lengths come out as exact numbers. A second test drives VideoCreationReceiver by hand
 * to check how results are held, replayed and dropped around its listener.
 */
package com.prinorix.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.Video;
import com.prinorix.entity.VideoPart;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.videorecording.core.VideoCreationReceiver;
import com.prinorix.videorecording.core.VideoCreationService;
import com.prinorix.videorecording.trim.TrimProgressView;
import com.prinorix.videorecording.trim.VideoTrimActivity;
import com.prinorix.videorecording.ui.RecordingActivity;
import com.prinorix.videorecording.ui.RecordingPrepareHelper;
import com.prinorix.videorecording.ui.VideoPreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;
import standin.host.ShadowMediaFileExtractor;

/** Recording: the permissions, the camera screen, the preview of a recorded video and its upload. */
@RunWith(AppRunner.class)
public class RecordingTest {

    /**
     * One bound for every wait in this class; each wait's assertion fails if its condition is
     * still false when the bound runs out.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    private Backend backend;
    /**
     * Set by the long test; the helpers below do not read it and work from the latest dialog
     * instead.
     */
    private AppHost host;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aViewerRecordsMergesAndUploadsRenditionsAreLockedAndAClipIsTrimmed() throws Exception {
        host = AppHost.launchToMainScreen();
        SignIn.asDemo(host);

        // The record route asks for the camera and the microphone: denied, the main screen stays;
        // allowed, the camera screen opens.
        RoutingManager.route("nav://record");
        host.idle();
        // The request is read from the current activity's shadow and kept, so the second route can
        // be checked for a fresh request by identity.
        ShadowActivity.PermissionsRequest request = shadowOf(host.current()).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        host.answerPermissions(false);
        assertTrue(host.current() instanceof CODESMainActivity);
        RoutingManager.route("nav://record");
        host.idle();
        // A different request object shows that the route asked again after the denial instead of
        // giving up.
        assertTrue(request != shadowOf(host.current()).getLastRequestedPermission());
        // While the new request is unanswered the main screen stays current; only granting it
        // opens the camera screen.
        assertTrue(host.screen(), host.current() instanceof CODESMainActivity);
        host.answerPermissions(true);
        assertTrue(host.idleUntil(() -> host.current() instanceof RecordingActivity, WAIT));
        RecordingActivity recording = (RecordingActivity) host.current();

        // The camera runs through its provider, and the filters list its twelve effects.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
        ViewGroup filters = recording.findViewById(R.id.filters_recycler_view);
        // The filter list is read only after the latest dialog has closed, and its adapter must
        // hold twelve items.
        assertEquals(12, ((androidx.recyclerview.widget.RecyclerView) filters).getAdapter().getItemCount());

        // Finishing needs at least record_min (3 s) of parts.
        recording.findViewById(R.id.btn_finish).performClick();
        host.idle();
        // No parts have been recorded yet, so finishing falls short of the minimum and only the
        // warning shows.
        assertTrue(dialogShows("Record at least 3 seconds"));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        // The recorded parts are merged into one video, with its thumbnail; the preview opens with it.
        String video = merge(recording, 2000, 1500);
        assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof VideoPreviewActivity, WAIT));
        // The preview receives the merged file's path in the video_path extra, which is the same
        // path merge() returned.
        assertEquals(video, ((VideoPreviewActivity) host.current()).getIntent().getStringExtra("video_path"));
        // All video frames of both parts, and the sound up to each part's last frame: 60 + 45 frames, 85 + 64 sound frames.
        assertEquals((60 + 45) * 256 + (85 + 64) * 64, new File(video).length());
        VideoPreviewActivity preview = (VideoPreviewActivity) host.current();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btn_send).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btn_save).getVisibility());

        // The seed user may not upload videos: the app asks for a parent's approval by email.
        ((EditText) preview.findViewById(R.id.et_video_name)).setText("Porch");
        preview.findViewById(R.id.btn_send).performClick();
        // For the demo user the send asks the backend through permission_upload and shows this
        // approval dialog instead of uploading.
        assertTrue(host.idleUntil(() -> dialogShows("Your parent needs to approve this post."), WAIT));
        assertNotNull(backend.lastEvent("permission_upload"));
        // The neutral button leads on to the email form instead of closing the flow.
        button(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertTrue(dialogShows("Enter your parent's email address"));
        ((EditText) views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0))
                .setText("parent@example.org");
        // The first visible EditText in the dialog is taken as the email field, and the positive
        // button submits it.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.idleUntil(() -> dialogShows("We sent an approval email to your parent."), WAIT));
        // The form post carries the entered address and names its form parent_email.
        assertEquals("parent@example.org", backend.lastEvent("form_post_handler").get("email"));
        assertEquals("parent_email", backend.lastEvent("form_post_handler").get("form"));
        // No upload request reached the backend, so the need for approval blocks the upload
        // itself.
        assertNull(backend.lastEvent("upload_user_video"));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Back leaves the preview for the recording screen, and the next Back returns to the main
        // screen.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof RecordingActivity, WAIT));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, WAIT));

        // A user who may upload videos: the video goes up, and both screens close.
        SignIn.as(host, "kit", "kit12345");
        RoutingManager.route("nav://record");
        assertTrue(host.idleUntil(() -> host.current() instanceof RecordingActivity, WAIT));
        // One part of 4000 ms: 4000 / 33 gives 121 video frames and 4000 / 23 + 2 gives 175 sound
        // frames.
        merge((RecordingActivity) host.current(), 4000);
        assertTrue(host.idleUntil(() -> host.current() instanceof VideoPreviewActivity, WAIT));
        VideoPreviewActivity upload = (VideoPreviewActivity) host.current();
        ((EditText) upload.findViewById(R.id.et_video_name)).setText("Garden");
        ((EditText) upload.findViewById(R.id.et_video_description)).setText("Tomatoes at dusk");
        upload.findViewById(R.id.btn_send).performClick();
        assertTrue(host.idleUntil(() -> dialogShows("Your video was uploaded."), WAIT));
        assertEquals("Garden", backend.lastEvent("upload_user_video").get("name"));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, WAIT));
        // lastEvent gives the latest event of each kind, so this shows that the permission check
        // for this user came before the upload it allowed.
        assertTrue(backend.events().indexOf(backend.lastEvent("permission_upload")) < backend.events().indexOf(backend.lastEvent("upload_user_video")));

        // A rendition of a video is for premium members: the unpaid viewer gets the premium prompt,
        // and no permission request or download follows.
        AtomicReference<Video> seedlings = new AtomicReference<>();
        // The lookup answers through a callback, and the AtomicReference carries the video out of
        // it. The checked DataRequestException is rethrown unchecked because the callback cannot
        // throw it.
        App.graph().apiClient().findObjectById("clip-6", response -> {
            try {
                seedlings.set((Video) response.getData().getObjects().get(0));
            } catch (DataRequestException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(host.idleUntil(() -> seedlings.get() != null, WAIT));
        assertEquals(2, seedlings.get().getRenditions().count());
        assertFalse(UserInfoLiveData.isPremiumUser());
        ShadowActivity.PermissionsRequest before = shadowOf(host.current()).getLastRequestedPermission();
        RecordingPrepareHelper.onRenditionIconClick(host.current(), seedlings.get());
        host.idle();
        assertEquals("Renditions are for premium members only", ShadowToast.getTextOfLatestToast());
        // The same request object as before means that no permission request was made.
        assertTrue(before == shadowOf(host.current()).getLastRequestedPermission());
        assertTrue(host.current() instanceof CODESMainActivity);

        // Trimming a clip longer than the rendition limit (15 s): the whole 40 s clip is refused, the
        // first 12 s are cut into the destination file.
        File longClip = clip("long.mp4", 40000);
        String trimmed = VideoFileUtils.createTrimVideoPath();
        // 1200 video frames 33 333 µs apart span 39 999 600 µs, and 1723 sound frames 23 220 µs
        // apart span 40 008 060 µs, both about the 40 s that the clip's header states.
        ShadowMediaFileExtractor.addTrack(longClip.getAbsolutePath(),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), 1200, 256, 33_333);
        ShadowMediaFileExtractor.addTrack(longClip.getAbsolutePath(),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 1723, 64, 23_220);
        media(longClip.getAbsolutePath(), 40000, 1280, 720);
        // Metadata for the destination is registered before trimming, with the 12 s that the
        // result is expected to report.
        media(trimmed, 12000, 1280, 720);
        // Started for a result from the main screen with request code 7, giving the clip, a
        // thumbnail and the destination path.
        VideoTrimActivity.startForResult(host.current(), longClip.getAbsolutePath(), thumbnail().getAbsolutePath(), trimmed, 7);
        assertTrue(host.idleUntil(() -> host.current() instanceof VideoTrimActivity, WAIT));
        VideoTrimActivity trim = (VideoTrimActivity) host.current();
        TrimProgressView bar = trim.findViewById(R.id.trim_progress_view);
        assertTrue(host.idleUntil(() -> bar.getVisibility() == View.VISIBLE, WAIT));
        // The bar's maximum starts at the full 40000 ms of the clip.
        assertEquals(40000, bar.getMaxValue());
        trim.findViewById(R.id.btn_done).performClick();
        host.idle();
        assertTrue(dialogShows(trim.getString(R.string.video_trim_too_long_message)));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Lowering the bar's maximum by 12000 ms, to 28000, is what lets the second press of Done
        // go through.
        bar.setMaxValue(40000 - 12000);
        trim.findViewById(R.id.btn_done).performClick();
        assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof CODESMainActivity, WAIT));
        // The result is read from the trim activity's shadow once it has finished and the main
        // screen is back.
        Intent result = shadowOf(trim).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        assertEquals(trimmed, result.getStringExtra(VideoTrimActivity.KEY_TRIMMED_VIDEO_PATH));
        assertEquals(12000, result.getIntExtra(VideoTrimActivity.KEY_TRIMMED_VIDEO_DURATION, 0));
        // The input holds 1200 × 256 + 1723 × 64 = 417 472 bytes of samples, so the trimmed file
        // must be non-empty and smaller than that.
        assertTrue(new File(trimmed).length() > 0 && new File(trimmed).length() < 1200 * 256 + 1723 * 64);

        // Recording a part: while it records, finishing and clearing are off; a second press stops
        // it, and then they are on again and Back leaves the screen, which ends its camera thread.
        List<Thread> earlierCameraThreads = AppHost.threads("CameraInstanceTread");
        RoutingManager.route("nav://record");
        assertTrue(host.idleUntil(() -> host.current() instanceof RecordingActivity, WAIT));
        RecordingActivity camera = (RecordingActivity) host.current();
        List<Thread> cameraThread = AppHost.threads("CameraInstanceTread");
        cameraThread.removeAll(earlierCameraThreads);
        assertEquals(1, cameraThread.size());
        assertTrue(camera.findViewById(R.id.btn_finish).isEnabled());
        camera.findViewById(R.id.button_record).performClick();
        host.idle();
        assertFalse(camera.findViewById(R.id.btn_finish).isEnabled());
        assertFalse(camera.findViewById(R.id.btn_clean).isEnabled());
        camera.findViewById(R.id.button_record).performClick();
        host.idle();
        assertTrue(camera.findViewById(R.id.btn_finish).isEnabled());
        assertTrue(camera.findViewById(R.id.btn_clean).isEnabled());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, WAIT));
        // The screen's own camera thread must end once the screen is left.
        assertTrue(host.idleUntil(() -> !cameraThread.get(0).isAlive(), WAIT));
    }

    @Test
    public void creationResultsWaitForTheScreenAndADetachedScreenDropsThem() {
        // The listener records each callback as a string in arrival order, so whole sequences can
        // be compared.
        List<String> heard = new ArrayList<>();
        VideoCreationReceiver.OnVideoCreationListener screen = new VideoCreationReceiver.OnVideoCreationListener() {
            @Override
            public void onVideoCreationStarted() {
                heard.add("started");
            }

            @Override
            public void onVideoCreationProgress(int progress) {
                heard.add("progress " + progress);
            }

            @Override
            public void onVideoCreationError() {
                heard.add("error");
            }

            @Override
            public void onVideoCreationFinished(String outputPath, String thumbnailPath) {
                heard.add("finished " + outputPath + " " + thumbnailPath);
            }
        };
        // Results go through a Handler on the main looper, so a result sent while a listener is
        // attached reaches it only after the main looper is idled.
        VideoCreationReceiver receiver = new VideoCreationReceiver(new Handler(Looper.getMainLooper()));
        Bundle finished = new Bundle();
        // The finished result carries the output and thumbnail paths under key_output and
        // key_thumbnail.
        finished.putString("key_output", "/v.mp4");
        finished.putString("key_thumbnail", "/v.png");
        // While the screen is stopped the results are kept, and given to it when it starts again.
        receiver.send(0, Bundle.EMPTY);
        // Code 0 is heard as started and code 3 as finished with its paths; code 1, further down,
        // is heard as progress.
        receiver.send(3, finished);
        shadowOf(Looper.getMainLooper()).idle();
        // With no listener set, nothing is heard yet and both results are held.
        assertTrue(heard.isEmpty());
        receiver.setListener(screen);
        // Setting the listener replays the held results at once and in the order they were sent,
        // without another idle.
        assertEquals(List.of("started", "finished /v.mp4 /v.png"), heard);
        // A screen that stops drops what was kept; an attached screen hears each result as it comes.
        heard.clear();
        receiver.setListener(null);
        // Sent while no listener is set, this result is held.
        receiver.send(2, Bundle.EMPTY);
        shadowOf(Looper.getMainLooper()).idle();
        // A second detach drops the result held since the first, so the attach that follows hears
        // nothing.
        receiver.setListener(null);
        receiver.setListener(screen);
        assertTrue(heard.isEmpty());
        Bundle progress = new Bundle();
        progress.putInt("key_progress", 40);
        receiver.send(1, progress);
        shadowOf(Looper.getMainLooper()).idle();
        // Once a listener is attached, a result is heard as soon as the main looper delivers it,
        // with its progress value.
        assertEquals(List.of("progress 40"), heard);
    }

    /**
     * The recording screen's finish with the parts the device's camera and encoders recorded (30
     * frames and about 43 AAC frames a second): the creation service merges them into the output
     * and reports to the screen's receiver. Gives the output's path.
     */
    private static String merge(RecordingActivity recording, int... partsMs) throws IOException {
        // Each part gets a file at a fresh part path with a video track and a sound track
        // registered, and its length is added to the total used for the merged file's metadata.
        ArrayList<VideoPart> parts = new ArrayList<>();
        int total = 0;
        for (int ms : partsMs) {
            // Where the recorder puts a part; names come from the clock's milliseconds.
            File part = new File(VideoFileUtils.createVideoPartPath());
            // Two parts made in the same millisecond would share a name, so the loop asks again
            // until the name is unused.
            while (part.exists()) {
                part = new File(VideoFileUtils.createVideoPartPath());
            }
            assertTrue(part.createNewFile());
            // Video frames number ms / 33 at 256 bytes each: 2000 ms gives 60 and 1500 ms gives
            // 45, as the size check in the test counts.
            ShadowMediaFileExtractor.addTrack(part.getAbsolutePath(),
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), ms / 33, 256, 33_333);
            // Sound frames number ms / 23 + 2 at 64 bytes each: 2000 ms gives 88, of which the
            // size check counts 85.
            ShadowMediaFileExtractor.addTrack(part.getAbsolutePath(),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), ms / 23 + 2, 64, 23_220);
            // Each VideoPart pairs a part's path with its length in ms.
            parts.add(new VideoPart(part.getAbsolutePath(), ms));
            total += ms;
        }
        String output = VideoFileUtils.createFullVideoPath();
        // The device's retriever reads the merged file's length and a frame for the thumbnail.
        media(output, total, 480, 270);
        // The service is handed the screen's own receiver, read from its private
        // videoCreationReceiver field, so its results reach the screen. The call returns the
        // output path at once, and callers then wait for the preview screen.
        VideoCreationService.enqueueWork(recording, ReflectionHelpers.getField(recording, "videoCreationReceiver"),
                parts, output);
        return output;
    }

    /** An MP4's start as the device's muxer writes it: its file type and a movie header with the length. */
    private static File clip(String name, int durationMs) throws IOException {
        // Written to the app's cache directory under the given name, replacing any earlier file
        // with that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new ByteBuffer is zero-filled and big-endian, the byte order that MP4 box fields use,
        // so the movie header's unwritten fields stay zero.
        ByteBuffer mp4 = ByteBuffer.allocate(8 + 16 + 8 + 108);
        // A 16-byte file type box: its size, its type, the major brand and one more int.
        mp4.putInt(16).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0x200);
        mp4.putInt(8 + 108).put("moov".getBytes());
        // Version and flags, creation time and modification time are zero. A timescale of 1000
        // units a second puts the duration in milliseconds, so 40000 is 40 s.
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp4.array());
        }
        return file;
    }

    /** What the device's media retriever reads from a video file: its size, length and frames. */
    private static void media(String path, int durationMs, int width, int height) {
        // Each value is stored as a string, which is the form in which the retriever returns
        // metadata.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // One 160×90 bitmap is shared by every registered frame.
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        // Adds a frame every 100 000 µs from 0 up to and including the end, so 12 000 ms gives 121
        // frames.
        for (long us = 0; us <= durationMs * 1000L; us += 100_000) {
            ShadowMediaMetadataRetriever.addFrame(path, us, frame);
        }
        // The thumbnail is the frame in the middle.
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000L / 2, frame);
    }

    private static File thumbnail() throws IOException {
        // A 96×54 PNG in the cache directory, passed to the trim screen as its thumbnail path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merged.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static View button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is either a framework AlertDialog or an AndroidX one; any other kind
        // fails the cast.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    private static boolean dialogShows(String text) {
        // Only the latest dialog is checked, and it must be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
            // The match is on the whole text, not on a substring.
            if (text.contentEquals(view.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the visible views of the given type in pre-order. Only each view's own visibility is
     * checked, so the children of a hidden group are still searched.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
