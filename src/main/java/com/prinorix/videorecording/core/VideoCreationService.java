package com.prinorix.videorecording.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.VideoPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Background service, which create video file from segments list
 */
public class VideoCreationService extends JobIntentService {
    /**
     * Indicate that splicing begun
     */
    final static int CODE_START = 0;
    /**
     * Indicate that progress is available
     */
    final static int CODE_PROGRESS = 1;
    /**
     * Indicate that splicing fail
     */
    final static int CODE_ERROR = 2;
    /**
     * Indicate that splicing successful finished
     */
    final static int CODE_FINISH = 3;
    /**
     * Job id used to enqueue work for this service
     */
    private static final int JOB_ID = 1012;
    /**
     * Used to extract key receiver from task extras
     */
    private static final String KEY_RECEIVER = "key_receiver";
    /**
     * Used to extract key output path from task extras
     */
    private static final String KEY_OUTPUT_PATH = "key_output_path";
    /**
     * Used to extract key video parts from task extras
     */
    private static final String KEY_VIDEO_PARTS = "key_video_parts";
    /**
     * Used to put key progress in to bundle, extract in {@link #CODE_PROGRESS} callback
     */
    final static String KEY_PROGRESS = "key_progress";
    /**
     * Used to put key output path in to bundle, extract in {@link #CODE_FINISH} callback
     */
    final static String KEY_OUTPUT = "key_output";
    /**
     * Used to put key thumbnail in to bundle, extract in {@link #CODE_FINISH} callback
     */
    final static String KEY_THUMBNAIL = "key_thumbnail";
    /**
     * Max buffer size, when Muxer is using to sequentially write sample data to the output file
     */
    private static final int MAX_SAMPLE_SIZE = 1024 * 1024;
    /**
     * Minimum timestamp difference
     */
    private static final long MIN_TIMESTAMP_DIFF = TimeUnit.MILLISECONDS.toMicros(1);

    /**
     * Reusable buffer for the sample data read from the extractor
     */
    private ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);

    /**
     * Hashmap for init TrackIndex, used when muxer start with tracks configuration and write frame
     */
    private HashMap<String, Integer> muxerMap = new HashMap<>();

    /**
     * Used for correct stitch video snippets
     */
    private long videoPresentationTimeUs = 0;

    /**
     * Result receiver, which will get splicing result, success or fail.
     */
    private ResultReceiver receiver;

    /**
     * Output path, where video file will be written
     */
    private String outputPath;

    /**
     * Container on the output path
     */
    private MediaMuxer muxer;

    /**
     * Expected video duration
     */
    private long expectedVideoDuration;

    /**
     * Method create intent, which will launch service if task don't run
     * @param context context
     * @param receiver result receiver, which will get splicing result, success or fail.
     * @param videoParts list of video snippets
     * @param outputPath video output path
     */
    private static Intent getStartIntent(Context context, VideoCreationReceiver receiver,
                                         ArrayList<VideoPart> videoParts, String outputPath) {
        // The receiver is parcelled into the intent so results travel back to the caller across
        // the service boundary.
        Intent workIntent = new Intent(context, VideoCreationService.class);
        workIntent.putExtra(KEY_RECEIVER, receiver);
        workIntent.putExtra(KEY_VIDEO_PARTS, videoParts);
        workIntent.putExtra(KEY_OUTPUT_PATH, outputPath);
        return workIntent;
    }

    /**
     * Method should be called to launch service
     * @param context context
     * @param receiver result receiver, which will get splicing result, success or fail.
     * @param videoParts list of video snippets
     * @param outputPath video output path
     */
    public static void enqueueWork(Context context, VideoCreationReceiver receiver,
                                   ArrayList<VideoPart> videoParts, String outputPath) {
        // All work shares one job id, so requests are queued and run one at a time by
        // JobIntentService.
        enqueueWork(context, VideoCreationService.class, JOB_ID,
                getStartIntent(context, receiver, videoParts, outputPath));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Fields are overwritten per job; this is safe only because JobIntentService handles one
        // intent at a time.
        receiver = intent.getParcelableExtra(KEY_RECEIVER);
        outputPath = intent.getStringExtra(KEY_OUTPUT_PATH);
        List<VideoPart> videoParts = intent.getParcelableArrayListExtra(KEY_VIDEO_PARTS);
        if (receiver == null) {
            throw new IllegalArgumentException("Receiver is null");
        }
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalArgumentException("Output path is empty");
        }
        if (videoParts == null) {
            throw new IllegalArgumentException("Video parts list is null");
        }
        // An empty list is rejected because the muxer tracks are configured from the first part.
        if (videoParts.size() == 0) {
            throw new IllegalArgumentException("Video parts list is empty");
        }

        receiver.send(CODE_START, Bundle.EMPTY);
        // Part durations are in milliseconds; the total is only used as the denominator for
        // progress.
        long videoDuration = StreamSupport.stream(videoParts)
                .mapToLong(VideoPart::getDuration)
                .sum();

        // Stored in microseconds, the unit of the sample times it is compared with.
        expectedVideoDuration = TimeUnit.MILLISECONDS.toMicros(videoDuration);

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            sendError();
            return;
        }

        // Tracks must be added before muxer.start(); the first part's formats define every track,
        // so later parts must use the same mime types.
        if (!setMuxerIndexMap(videoParts.get(0))) {
            sendError();
            punishMuxer();
            return;
        }

        Timber.i("Start muxer");
        muxer.start();
        // Reset because the service instance can handle several jobs and this offset accumulates
        // across parts.
        videoPresentationTimeUs = 0;

        for (VideoPart videoPart : videoParts) {
            try {
                // The return value is the last video sample time of the part in microseconds, not
                // a frame rate; -1 means the source could not be opened.
                long fps = writeVideoPart(videoPart);
                if (fps >= 0 && !Thread.currentThread().isInterrupted()) {
                    // Shifting the next part by its last video time plus 1 ms keeps timestamps
                    // strictly increasing across parts. For example, parts ending at 4,000,000 us
                    // and 3,000,000 us give offsets 4,001,000 and 7,002,000.
                    videoPresentationTimeUs += fps + MIN_TIMESTAMP_DIFF;
                } else {
                    sendError();
                    punishMuxer();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.d("Exception occur at " + videoPart.getPath() + " fragment splicing " + e.toString());
                sendError();
                punishMuxer();
                return;
            }
        }

        try {
            Timber.i("Stop muxer");
            // stop() finalizes the MP4 container; the file is not readable until this succeeds.
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception occur close muxer %s", e.toString());
            sendError();
            punishMuxer();
            return;
        }

        //Create thumbnail
        String thumbnailPath = createThumbnail();
        // A missing thumbnail fails the whole job, but the finished video file is kept, unlike on
        // earlier failures.
        if (thumbnailPath == null) {
            sendError();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(KEY_OUTPUT, outputPath);
        bundle.putString(KEY_THUMBNAIL, thumbnailPath);
        receiver.send(CODE_FINISH, bundle);
    }

    private void sendError() {
        receiver.send(CODE_ERROR, Bundle.EMPTY);
    }

    /**
     * @return null if processing fails; or thumbnail path after success processing
     */
    private String createThumbnail() {
        // Returns null when a file already exists at the generated path, so an existing thumbnail
        // is never overwritten.
        File thumbnailFile = new File(VideoFileUtils.createThumbnailPath());
        File videoFile = new File(outputPath);
        if (!thumbnailFile.exists()) {
            try {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumbnail == null) {
                    return null;
                }

                FileOutputStream stream = new FileOutputStream(thumbnailFile);
                // PNG is lossless, so the quality argument of 0 is ignored.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 0, stream);
                stream.close();
                return thumbnailFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Method read media file and write to output
     *
     * @param videoPart file reference
     * @return -1 if can't decode; or last video presentation time
     */
    private long writeVideoPart(@NonNull VideoPart videoPart) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPart.getPath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Only video tracks are selected in this pass; audio is copied in a second pass
                // below.
                if (mime.startsWith("video/")) {
                    Timber.d("select %s", mime);
                    extractor.selectTrack(i);
                    // A part whose video mime differs from the first part's aborts splicing
                    // through the RuntimeException.
                    Integer indexTrack = muxerMap.get(mime);
                    if (indexTrack == null) {
                        throw new RuntimeException("Unknown for muxer track format" + mime);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        buffer.clear();
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        boolean isVideoExtractingFinish = false;
        Timber.d("Start slicing %s video file", videoPart.getPath());
        long time;
        long lastVideoPTS = -1;

        while (!isVideoExtractingFinish) {
            // Samples are written starting 100 bytes into the buffer, and the same offset is
            // passed to the muxer, so it must be set again before each read.
            videoBufferInfo.offset = 100;
            try {
                // Read failures are treated as end of stream, so a part can end early without an
                // error.
                videoBufferInfo.size = extractor.readSampleData(buffer, videoBufferInfo.offset);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Splicing error%s", e.getMessage());
                videoBufferInfo.size = -1;
            }

            if (videoBufferInfo.size >= 0) {
                time = extractor.getSampleTime();
                // The offset from earlier parts shifts this part onto the shared output timeline.
                videoBufferInfo.presentationTimeUs = videoPresentationTimeUs + extractor.getSampleTime();
                videoBufferInfo.flags = extractor.getSampleFlags();
                String mime = extractor.getTrackFormat(extractor.getSampleTrackIndex()).getString(MediaFormat.KEY_MIME);
                int trackNdx = muxerMap.get(mime);
                Timber.d("Frame PresentationTimeUs:%s", videoBufferInfo.presentationTimeUs);
                muxer.writeSampleData(trackNdx, buffer, videoBufferInfo);
                lastVideoPTS = time;
                extractor.advance();

                // Progress is reported once for every sample written, which can mean many receiver
                // callbacks per part.
                sendProgress(videoBufferInfo.presentationTimeUs, expectedVideoDuration);

                Timber.d("Frame PresentationTimeUs:" + videoBufferInfo.presentationTimeUs +
                        " Flags:" + videoBufferInfo.flags +
                        " TrackIndex:" + trackNdx +
                        " Size(KB) " + videoBufferInfo.size / 1024);
            } else {
                Timber.d("saw input EOS.");
                videoBufferInfo.size = 0;
                isVideoExtractingFinish = true;
            }
        }
        Timber.d("Finish slicing " + videoPart.getPath() + " video file");

        // Switch from video to audio: unselect the video tracks and select the audio ones, then
        // read again from the extractor's current position.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("video/")) {
                extractor.unselectTrack(i);
                Integer indexTrack = muxerMap.get(mime);
                if (indexTrack == null) {
                    throw new RuntimeException("Unknown for mMuxer track format" + mime);
                }
            }
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                Integer indexTrack = muxerMap.get(mime);
                if (indexTrack == null) {
                    throw new RuntimeException("Unknown for mMuxer track format" + mime);
                }
            }
        }

        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        boolean isAudioExtractingFinish = false;
        buffer.clear();
        // Audio times are made relative to the first audio sample so they line up with video that
        // starts at zero.
        long startAudioSampleTime = extractor.getSampleTime();
        Timber.d("Start slicing " + videoPart.getPath() + " audio file");

        long lastAudioSampleTime = -1;
        while (!isAudioExtractingFinish) {
            audioBufferInfo.offset = 100;
            audioBufferInfo.size = extractor.readSampleData(buffer, audioBufferInfo.offset);
            time = extractor.getSampleTime() - startAudioSampleTime;
            if (audioBufferInfo.size >= 0) {
                // Audio past the last video frame is dropped so the next part does not overlap
                // this one.
                if (time <= lastVideoPTS) {
                    audioBufferInfo.presentationTimeUs = videoPresentationTimeUs + time;
                    audioBufferInfo.flags = extractor.getSampleFlags();

                    // The muxer needs increasing timestamps per track, so a repeated or earlier
                    // time is pushed 1 ms past the previous one.
                    if (audioBufferInfo.presentationTimeUs <= lastAudioSampleTime) {
                        audioBufferInfo.presentationTimeUs = lastAudioSampleTime + MIN_TIMESTAMP_DIFF;
                        Timber.w("fix timestamp from " + (videoPresentationTimeUs + time) + " to "
                                + audioBufferInfo.presentationTimeUs);
                    }

                    String mime = extractor.getTrackFormat(extractor.getSampleTrackIndex()).getString(MediaFormat.KEY_MIME);
                    int trackNdx = muxerMap.get(mime);
                    muxer.writeSampleData(trackNdx, buffer, audioBufferInfo);
                    extractor.advance();
                    lastAudioSampleTime = audioBufferInfo.presentationTimeUs;

                    Timber.d("Audio frame PresentationTimeUs:" + audioBufferInfo.presentationTimeUs +
                            " Flags:" + audioBufferInfo.flags +
                            " TrackIndex:" + trackNdx +
                            " Size(KB) " + audioBufferInfo.size / 1024);
                } else {
                    Timber.d("fake input EOS.");
                    audioBufferInfo.size = 0;
                    isAudioExtractingFinish = true;
                }
            } else {
                Timber.d("saw input EOS.");
                audioBufferInfo.size = 0;
                isAudioExtractingFinish = true;
            }
        }
        Timber.d("Finish slicing " + videoPart.getPath() + " audio file");
        // The extractor is released only on the normal path; the exceptions thrown above skip this
        // call.
        extractor.release();
        return lastVideoPTS;
    }

    /**
     * Set muxer index map
     *
     * @param videoPart file reference
     */
    private boolean setMuxerIndexMap(@NonNull VideoPart videoPart) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPart.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            // Video tracks are added first so they get the lower muxer track indices.
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                int track = muxer.addTrack(format);
                // The map is keyed by mime, so two tracks with the same mime keep only the last
                // index.
                muxerMap.put(mime, track);
            }
        }

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                int track = muxer.addTrack(format);
                Timber.i("%s was added to muxer", mime);
                muxerMap.put(mime, track);
            }
        }
        extractor.release();
        return true;
    }

    /**
     * Stop muxer and remove result file.
     */
    private void punishMuxer() {
        try {
            // The muxer may not be started yet; the resulting exception is logged and ignored so
            // the partial file is still deleted.
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            Timber.w(e.getMessage());
        }

        File outputFile = new File(outputPath);
        //noinspection ResultOfMethodCallIgnored
        outputFile.delete();
    }

    /**
     * Method notify the result receiver about current progress
     *
     * @param currentTimeUs current splicing timestamp, in microseconds
     * @param totalTimeUs   total videos duration, in microseconds
     */
    private void sendProgress(double currentTimeUs, double totalTimeUs) {
        // For example, 2,000,000 us current over 10,000,000 us total gives 20.
        int progress = (int) (currentTimeUs / totalTimeUs * 100);
        Timber.d("progress: " + progress + " current " + currentTimeUs + " total " + totalTimeUs);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PROGRESS, progress);
        receiver.send(CODE_PROGRESS, bundle);
    }
}
