/*
 * Copies a time range of a video into a new MP4 by passing its compressed audio and video samples
 * straight from MediaExtractor to MediaMuxer, with no decoding. enqueueWork packs the paths, the
 * start and end in milliseconds and a ResultReceiver into the work intent, and onHandleWork runs
 * on the JobIntentService worker thread. It selects the audio and video tracks, sizes one sample
 * buffer, copies the rotation hint, seeks, and copies samples until the source ends or a sample
 * passes the end time. It then reads the output's duration and reports CODE_START, CODE_ERROR or
 * CODE_FINISH, which TrimReceiver turns back into OnTrimVideoListener calls.
 */
package com.prinorix.videorecording.trim;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Trim video without any re-encoding. The start position is moved to the nearest
 * synchronization/key frame before it, therefore it doesn't guarantee exact cut.
 */

public class VideoTrimService extends JobIntentService
{
    public static final String KEY_START_COMMAND = "key_start_command";
    public static final String KEY_SOURCE_VIDEO_PATH = "key_source_video_path";
    public static final String KEY_DEST_VIDEO_PATH = "key_dest_video_path";
    public static final String KEY_START_TIME = "key_start_time";
    public static final String KEY_END_TIME = "key_end_time";
    public static final String KEY_RECEIVER = "key_receiver";
    /**
     * Result codes sent to the receiver; TrimReceiver maps each one to a listener method.
     */
    private static final int CODE_START = 1;
    private static final int CODE_ERROR = 2;
    private static final int CODE_FINISH = 3;
    private static final String KEY_TRIM_VIDEO_PATH = "key_trim_video_path";
    private static final String KEY_TRIM_VIDEO_DURATION = "key_trim_video_duration";

    /**
     * JobIntentService expects the same job ID for all work enqueued for this class.
     */
    private static final int JOB_ID = 1012;

    /**
     * Used only when none of the selected tracks reports a maximum input size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        String sourcePath = intent.getStringExtra(KEY_SOURCE_VIDEO_PATH);
        String destPath = intent.getStringExtra(KEY_DEST_VIDEO_PATH);
        // Despite the names these hold milliseconds as sent by enqueueWork; they are multiplied by
        // 1000 where compared with extractor times in microseconds, and -1 marks a missing extra.
        int startTimeUs = intent.getIntExtra(KEY_START_TIME, -1);
        int endTimeUs = intent.getIntExtra(KEY_END_TIME, -1);
        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);

        // A start of 0 is accepted, but the end must be positive; on these failures the exception
        // is thrown before any result reaches the receiver.
        if (TextUtils.isEmpty(sourcePath) ||
                TextUtils.isEmpty(destPath) ||
                startTimeUs < 0 ||
                endTimeUs <= 0 ||
                receiver == null)
        {
            throw new IllegalArgumentException("Wrong arguments");
        }

        // Sent before any work so the caller can show its spinner through onTrimStart.
        receiver.send(CODE_START, Bundle.EMPTY);

        MediaExtractor extractor = new MediaExtractor();

        try
        {
            extractor.setDataSource(sourcePath);
        }
        catch (IOException e)
        {
            Timber.e("extractor error: %s", e.getMessage());
            receiver.send(CODE_ERROR, Bundle.EMPTY);
            return;
        }

        final int trackCount = extractor.getTrackCount();

        MediaMuxer muxer;
        try
        {
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (IOException e)
        {
            Timber.e("muxer error: %s", e.getMessage());
            receiver.send(CODE_ERROR, Bundle.EMPTY);
            return;
        }

        // Maps extractor track numbers to muxer track numbers; only the selected audio and video
        // tracks are added, and the extractor returns samples only from selected tracks, so the
        // lookup in the copy loop finds a match.
        Map<Integer, Integer> indexMap = new HashMap<>(trackCount);
        int bufferSize = -1;
        for (int i = 0; i < trackCount; i++)
        {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectCurrentTrack = mime.startsWith("audio/") || mime.startsWith("video/");
            if (selectCurrentTrack)
            {
                extractor.selectTrack(i);
                int muxerTrackIndex = muxer.addTrack(format);
                indexMap.put(i, muxerTrackIndex);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    // Keeps the largest maximum input size among selected tracks so one buffer
                    // holds a sample from any of them; 8192 for audio and 500000 for video gives
                    // 500000.
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }
        if (bufferSize < 0)
        {
            bufferSize = DEFAULT_BUFFER_SIZE;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sourcePath);
        // The source's rotation is copied as the muxer's orientation hint, which has to be set
        // before muxer.start.
        String extractedMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (extractedMetadata != null)
        {
            int videoRotation = Integer.parseInt(extractedMetadata);
            if (videoRotation >= 0)
            {
                muxer.setOrientationHint(videoRotation);
            }
        }

        boolean sawEOS = false;
        // With start 0 no seek is needed; otherwise 1500 ms becomes 1,500,000 us and the extractor
        // moves to the closest sync sample.
        if (startTimeUs > 0)
        {
            extractor.seekTo(startTimeUs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        ByteBuffer dstBuf = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try
        {
            muxer.start();
            while (!sawEOS)
            {
                bufferInfo.offset = 0;
                // readSampleData returns a negative size once no samples remain, which ends the
                // loop.
                bufferInfo.size = extractor.readSampleData(dstBuf, bufferInfo.offset);

                if (bufferInfo.size < 0)
                {
                    Timber.d("Saw input EOS.");
                    sawEOS = true;
                    bufferInfo.size = 0;
                }
                else
                {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    // Samples of all tracks arrive interleaved, so copying stops at the first
                    // sample of any track later than the end; with an end of 4000 ms a sample at
                    // exactly 4,000,000 us is still written.
                    if (endTimeUs > 0 && bufferInfo.presentationTimeUs > endTimeUs * 1000L)
                    {
                        Timber.d("The current sample is over the trim end time.");
                        sawEOS = true;
                    }
                    else
                    {
                        bufferInfo.flags = extractor.getSampleFlags();
                        int trackIndex = extractor.getSampleTrackIndex();
                        // The same buffer is reused for every sample, so each one is written
                        // before advance reads the next.
                        muxer.writeSampleData(indexMap.get(trackIndex), dstBuf, bufferInfo);
                        extractor.advance();
                    }
                }
            }

            // stop finalizes the MP4; the finally block releases the muxer on both the success and
            // the error path.
            muxer.stop();
        }
        catch (IllegalStateException e)
        {
            // Swallow the exception due to malformed source.
            Timber.w("The source video file is malformed");
            receiver.send(CODE_ERROR, Bundle.EMPTY);
            return;
        }
        finally
        {
            muxer.release();
        }


        // The duration is read back from the written file in milliseconds; any failure here,
        // including a missing value, is reported as an error.
        int videoDuration = 0;
        try
        {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(destPath);
            videoDuration = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (Exception e)
        {
            Timber.e("MediaMetadataRetriever read error: %s", e.getMessage());
            receiver.send(CODE_ERROR, Bundle.EMPTY);
            return;
        }

        // Path and duration travel in the result bundle under keys that TrimReceiver reads back.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TRIM_VIDEO_PATH, destPath);
        bundle.putInt(KEY_TRIM_VIDEO_DURATION, videoDuration);
        receiver.send(CODE_FINISH, bundle);
    }

    public static void enqueueWork(Context context, TrimReceiver receiver, File sourceFile, File dstFile,
                                   int startTimeMs, int endTimeMs)
    {
        // The application context is stored in the intent, and the receiver is parcelled with it
        // so the worker can report back to this receiver's handler.
        Intent intent = new Intent(KEY_START_COMMAND, null, context.getApplicationContext(),
                VideoTrimService.class)
                .putExtra(KEY_SOURCE_VIDEO_PATH, sourceFile.getAbsolutePath())
                .putExtra(KEY_DEST_VIDEO_PATH, dstFile.getAbsolutePath())
                .putExtra(KEY_START_TIME, startTimeMs)
                .putExtra(KEY_END_TIME, endTimeMs)
                .putExtra(KEY_RECEIVER, receiver);
        enqueueWork(context, VideoTrimService.class, JOB_ID, intent);
    }

    public interface OnTrimVideoListener
    {
        void onTrimStart();

        void onTrimError();

        void onTrimFinish(String videoPath, int videoDuration);
    }

    /**
     * Results are delivered on the Handler given to the constructor; the constructor is
     * package-private, so instances come from this package.
     */
    public static class TrimReceiver extends ResultReceiver
    {
        private OnTrimVideoListener listener;

        TrimReceiver(Handler handler)
        {
            super(handler);
        }

        public void setListener(OnTrimVideoListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            // Results that arrive before setListener has been called are dropped.
            if (listener == null)
            {
                return;
            }
            if (resultCode == CODE_START)
            {
                listener.onTrimStart();
            }
            else if (resultCode == CODE_ERROR)
            {
                listener.onTrimError();
            }
            else if (resultCode == CODE_FINISH)
            {
                listener.onTrimFinish(resultData.getString(KEY_TRIM_VIDEO_PATH),
                        resultData.getInt(KEY_TRIM_VIDEO_DURATION));
            }
        }
    }

}
