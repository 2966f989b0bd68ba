package com.prinorix.videorecording.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * Video encoder based on MediaCodec and {@link Surface}
 */
public class VideoEncoder {
    private static final boolean VERBOSE = true;           // lots of logging
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int I_FRAME_INTERVAL = 5;          // 5 seconds between I-frames
    /**
     * Bit rate
     */
    private static final int BIT_RATE = 2500000;

    /**
     * Background thread, which need for process encoded input
     */
    private volatile Handler handler;
    /**
     * Encoded buffer info
     */
    private final MediaCodec.BufferInfo bufferInfo;
    /**
     * Container for media files
     */
    private MediaMuxer muxer;
    /**
     * Input surface receive data
     */
    private Surface inputSurface;
    /**
     * Encoder with input surface and muxer output
     */
    private MediaCodec encoder;
    /**
     * Muxer track index
     */
    private int trackIndex;
    /**
     * True if muxer started and can write received output buffers
     */
    private boolean muxerStarted;
    /**
     * Use monotonically increasing time stamps starting at zero
     */
    private long firstTimestamp = -1;
    /**
     * On encoding state listener
     */
    private Recorder.OnEncoderStateListener onEncoderStateListener;
    /**
     * On encoding complete listener
     */
    private Recorder.OnEncodingCompleteListener onEncodingCompleteListener;

    /**
     * Creates the encoder, its output is drained on a separate handler thread
     */
    VideoEncoder(MediaMuxer muxer,
                 int width,
                 int height,
                 Recorder.OnEncoderStateListener onEncoderStateListener,
                 Recorder.OnEncodingCompleteListener onEncodingCompleteListener) throws IOException {

        // Each encoder owns a handler thread, and stopRecording quits its looper.
        HandlerThread handlerThread = new HandlerThread("Video encoder");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Surface color format means frames come through inputSurface, not through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();

        this.muxer = muxer;
        trackIndex = -1;
        muxerStarted = false;
        this.onEncoderStateListener = onEncoderStateListener;
        this.onEncodingCompleteListener = onEncodingCompleteListener;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * This must be called after muxer.start() by the owner of the shared muxer. The drain thread
     * waits on the muxer monitor until then, so the owner is expected to notify it.
     */
    void onMuxerReady() {
        muxerStarted = true;
    }

    void drainEncoder() {
        // Draining is serialized on the handler thread, so drainEncoder(boolean) never runs at the
        // same time as itself.
        handler.post(() -> drainEncoder(false));
    }

    void stopRecording() {
        handler.post(() -> {
            try {
                // The final drain must happen before encoder.stop(); otherwise the EOS and
                // trailing frames are lost.
                drainEncoder(true);
                if (onEncoderStateListener != null) {
                    onEncoderStateListener.onEncodingFinished();
                    onEncoderStateListener = null;
                }

                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                if (muxer != null) {
                    // This encoder stops and releases the muxer, so it is the last user of that
                    // muxer.
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                }
                // false means success; true is reported only when stop or release throws
                // IllegalStateException.
                onEncodingCompleteListener.onEncodingFinished(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Timber.e("Failed to stop muxer or encoder");
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                }
                onEncodingCompleteListener.onEncodingFinished(true);
            }
            onEncodingCompleteListener = null;
            // The current looper is the handler thread's looper, so the encoder thread ends here.
            Looper.myLooper().quit();
        });
    }

    /**
     * Extracts all pending data from the encoder
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    private void drainEncoder(boolean endOfStream) {
        Timber.d("start drain");
        if (VERBOSE) Timber.v("drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            if (VERBOSE) Timber.v("sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // Waits at most 10 ms (10000 us) for each output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (VERBOSE) Timber.v("no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    // A second format change cannot be added after the muxer has started.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Timber.d("encoder output format changed: %s", newFormat);

                // add the track, then wait until the muxer is started
                trackIndex = muxer.addTrack(newFormat);
                // The listener is told here so its owner can start the muxer once all tracks are
                // added.
                onEncoderStateListener.onEncodingStarted();

                synchronized (muxer) {
                    try {
                        // Checking the flag under the lock avoids waiting forever when
                        // onMuxerReady already ran.
                        if (!muxerStarted) {
                            muxer.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (encoderStatus < 0) {
                Timber.w("unexpected result from encoder.dequeueOutputBuffer: %s", encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Timber.v("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Setting size to zero makes the write below skip codec config data while
                    // still releasing the buffer.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    if (firstTimestamp < 0) {
                        // The first written sample becomes time zero, so output timestamps start
                        // at 0 and keep increasing.
                        firstTimestamp = bufferInfo.presentationTimeUs;
                    }
                    // position and limit bound the valid data that writeSampleData reads.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    bufferInfo.presentationTimeUs -= firstTimestamp;
                    Timber.i("Write video to muxer: " + bufferInfo.size + " bytes with "
                            + bufferInfo.presentationTimeUs + " presentation time");

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    if (VERBOSE) {
                        Timber.v("sent " + bufferInfo.size + " bytes to muxer, ts=" +
                                bufferInfo.presentationTimeUs);
                    }
                }

                // Every dequeued buffer must be given back, even a skipped one, or the encoder
                // runs out of output buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Timber.w("reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Timber.v("end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
        Timber.d("leave drain");
    }
}
