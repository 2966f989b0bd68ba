/*
 * Records an MP4 by pairing an AudioEncoder and a VideoEncoder on one MediaMuxer. startRecording
 * sets both encoders up on a background thread. Each encoder's start callback calls startMuxer,
 * which starts the muxer only when both are ready. Each SurfaceTexture frame drains the video
 * encoder and checks the duration limit. Stopping goes through the video encoder, whose finish
 * callback ends the audio stream and waits for it; the completion listener then gets the file path
 * and its duration.
 */
package com.prinorix.videorecording.core;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Recorder implements SurfaceTexture.OnFrameAvailableListener {

    private OnDurationLimitListener onDurationLimitListener;
    private boolean isVideoCodedReady;
    private boolean isAudioCodedReady;

    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private MediaMuxer muxer;

    private OnRecordingStateListener onRecordingStateListener;
    private String videoFilePath;

    private long startTimestamp = 0;
    private long durationLimit;

    public Recorder() {
    }

    public void setOnDurationLimitListener(OnDurationLimitListener onDurationLimitListener) {
        this.onDurationLimitListener = onDurationLimitListener;
    }

    public void startRecording(final String videoFilePath, final Rect rect, long durationLimit, final OnRecordingStateListener onRecordingStateListener) {
        // A value of -1 tells onFrameAvailable to take the next frame's time as the start. The
        // ready flags are reset so a new session waits for both encoders again.
        startTimestamp = -1;
        this.durationLimit = durationLimit;
        this.videoFilePath = videoFilePath;
        this.onRecordingStateListener = onRecordingStateListener;
        isAudioCodedReady = false;
        isVideoCodedReady = false;

        new Thread(() -> {
            try {
                // The muxer must exist before either encoder, since both are built around it. An
                // IOException here is rethrown unchecked on this background thread, and
                // onRecordingStarted is then never called.
                initMuxer();
                initAudioCodec();
                initVideoCodec(rect.width(), rect.height());
                if (Recorder.this.onRecordingStateListener != null) {
                    Recorder.this.onRecordingStateListener.onRecordingStarted();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    public AudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public void stopRecording() {
        if (videoEncoder != null) {
            videoEncoder.stopRecording();
        }
    }

    private void initMuxer() throws IOException {
        File file = new File(videoFilePath);
        // Parent folders are created first so the file and the muxer can be opened at a new path.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            muxer = new MediaMuxer(file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Timber.e(e);
            throw e;
        }
    }

    private void initVideoCodec(int width, int height) throws IOException {
        videoEncoder = new VideoEncoder(muxer, width, height, new OnEncoderStateListener() {
            @Override
            public void onEncodingStarted() {
                isVideoCodedReady = true;
                startMuxer();
            }

            @Override
            public void onEncodingFinished() {
                // Video finishing is what ends the audio, so stopRecording only has to stop the
                // video encoder.
                audioEncoder.sendEndOfStream();
                audioEncoder.waitStop();
            }
        }, (error) -> {
            if (onRecordingStateListener != null) {
                // An error reports a duration of -1. Otherwise the duration in milliseconds is
                // read back from the finished file's metadata.
                if (error) {
                    Timber.w("Recording finished with error!");
                    onRecordingStateListener.onRecordingComplete(videoFilePath, -1);
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoFilePath);
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    onRecordingStateListener.onRecordingComplete(videoFilePath, duration);
                }
            }
        });
    }

    private void initAudioCodec() {
        audioEncoder = new AudioEncoder(muxer, new OnEncoderStateListener() {
            @Override
            public void onEncodingStarted() {
                isAudioCodedReady = true;
                startMuxer();
            }

            @Override
            public void onEncodingFinished() {
            }
        });
        audioEncoder.prepareEncoder();
        audioEncoder.start();
    }

    private void startMuxer() {
        // Each encoder calls this once it is ready. The first call does nothing; the second starts
        // the muxer, tells both encoders, and wakes any threads waiting on the muxer's monitor.
        if (isVideoCodedReady && isAudioCodedReady) {
            synchronized (muxer) {
                muxer.start();
                videoEncoder.onMuxerReady();
                audioEncoder.onMuxerReady();
                muxer.notifyAll();
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        videoEncoder.drainEncoder();
        // Timestamps are converted from nanoseconds to milliseconds. If the first frame arrives at
        // 1,000,000,000 ns, the start is 1000 ms. With a 15000 ms limit, the listener fires on the
        // first frame at or after 16000 ms. It is then cleared, so it fires only once per setting.
        if (startTimestamp == -1) {
            startTimestamp = TimeUnit.NANOSECONDS.toMillis(surfaceTexture.getTimestamp());
        }
        if (onDurationLimitListener != null && TimeUnit.NANOSECONDS.toMillis(surfaceTexture.getTimestamp()) - startTimestamp >= durationLimit) {
            onDurationLimitListener.onDurationLimitReached();
            onDurationLimitListener = null;
        }
    }

    public interface OnDurationLimitListener {
        void onDurationLimitReached();
    }

    interface OnEncoderStateListener {
        void onEncodingStarted();

        void onEncodingFinished();
    }

    public interface OnRecordingStateListener {
        void onRecordingStarted();

        void onRecordingComplete(final String filePath, long durationMillis);
    }

    interface OnEncodingCompleteListener {
        void onEncodingFinished(boolean error);
    }
}
