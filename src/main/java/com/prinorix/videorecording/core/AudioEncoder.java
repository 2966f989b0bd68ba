/*
 * Encodes PCM audio to stereo AAC at 44.1 kHz and writes it into a shared MediaMuxer.
 * prepareEncoder creates the codec, write and sendEndOfStream feed its input, and start runs a
 * thread that drains its output. On a format change the thread adds a track and calls
 * onEncodingStarted, then holds every output buffer until onMuxerReady sets isMuxerStarted under
 * the muxer's monitor. When it sees end of stream or an interrupt, the thread reports
 * onEncodingFinished, stops and releases the codec and clears its references. waitStop joins that
 * thread.
 */
package com.prinorix.videorecording.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

public class AudioEncoder {
    public static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    /**
     * 256 × 1024 = 262144 bits per second.
     */
    private static final int BIT_RATE = 256*1024;
    private static final int MAX_INPUT_SIZE = 16384;
    private static final int CODEC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private static final int CHANNEL_COUNT = 2;
    /**
     * Used only in write: if no input buffer frees up within 1 ms, the chunk is dropped with a
     * warning.
     */
    private static final int TIMEOUT = 1000; // microseconds

    private MediaCodec mediaCodec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until addTrack runs; while it is negative, encoded data is logged but not written.
     */
    private int soundIndex = -1;
    /**
     * Written and waited on while the muxer's monitor is held, whenever a muxer is present.
     */
    private boolean isMuxerStarted = false;
    private Recorder.OnEncoderStateListener encoderStateListener;
    /**
     * Non-null while the drain thread exists; start refuses to run a second one.
     */
    private Thread audioEncodeTread = null;

    AudioEncoder(MediaMuxer muxer, Recorder.OnEncoderStateListener encoderStateListener) {
        this.muxer = muxer;
        this.encoderStateListener = encoderStateListener;
    }

    void prepareEncoder() {
        final MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, CODEC_PROFILE);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);

        // If codec creation throws, the exception is only printed, mediaCodec stays null, and
        // write and sendEndOfStream return early.
        try {
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes the drain thread, which is parked in muxer.wait() on its first output buffer.
     */
    void onMuxerReady() {
        MediaMuxer currentMuxer = muxer;
        if (currentMuxer == null) {
            isMuxerStarted = true;
            return;
        }
        synchronized (currentMuxer) {
            isMuxerStarted = true;
            currentMuxer.notifyAll();
        }
    }

    public void write(ByteBuffer buffer, long presentationTimeUs) {
        if (mediaCodec == null) {
            Timber.w("Encoder is not ready yet. You should wait onEncoderPrepared");
            return;
        }

        // Waits at most 1 ms for a free input buffer.
        int index = mediaCodec.dequeueInputBuffer(TIMEOUT);
        if (index >= 0) {
            ByteBuffer encoderBuffer = mediaCodec.getInputBuffers()[index];
            // A chunk larger than the codec buffer is rejected, not split.
            if (encoderBuffer.capacity() < buffer.remaining()) {
                throw new IllegalArgumentException("Too big chunk: capacity " + encoderBuffer.capacity()
                        + " size " + buffer.remaining());
            }
            ((Buffer) buffer).mark();
            ((Buffer) encoderBuffer).clear();
            // mark and reset around put leave the caller's position unchanged, so remaining()
            // afterwards equals the bytes copied. For example, with position 0 and limit 4096, put
            // advances to 4096, reset returns to 0, and 4096 is queued.
            encoderBuffer.put(buffer);
            ((Buffer) buffer).reset();
            Timber.d("write to encoder " + buffer.position() + " " + buffer.remaining());
            // The data was copied to the start of the codec buffer, so the offset is 0.
            mediaCodec.queueInputBuffer(index, 0, buffer.remaining(), presentationTimeUs, 0);
        } else {
            Timber.w("Unknown error");
        }
    }


    void sendEndOfStream() {
        if (mediaCodec == null) {
            Timber.w("Encoder is not ready yet. You should wait onEncoderPrepared");
            return;
        }
        // Blocks until an input buffer frees up, so the end-of-stream marker is never dropped; it
        // carries no data and a timestamp of 0.
        int index = mediaCodec.dequeueInputBuffer(-1);
        if (index >= 0) {
            mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            Timber.w("Unknown error");
        }
    }

    void waitStop() {
        if(audioEncodeTread != null) {
            try {
                // Returns once the drain thread has cleaned up after end of stream or an
                // interrupt, or at once if the thread was never started.
                audioEncodeTread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Runnable mEncodingRunnable = new Runnable() {
        @Override
        public void run() {
            MediaCodec.BufferInfo info;
            try {
                while (!Thread.interrupted()) {
                    // A fresh BufferInfo keeps flags from the previous buffer from triggering the
                    // end-of-stream check below.
                    info = new MediaCodec.BufferInfo();
                    // Blocks without timeout until the codec has output or a status code.
                    int index = mediaCodec.dequeueOutputBuffer(info, -1);
                    if (index >= 0) {
                        // Output is held until the muxer has started; onMuxerReady must be called,
                        // or this thread waits forever.
                        if (muxer != null) {
                            synchronized (muxer) {
                                while (!isMuxerStarted) {
                                    muxer.wait();
                                }
                            }
                        }
                        // Setting position and limit narrows the buffer to this frame's encoded
                        // bytes before it goes to the muxer.
                        ByteBuffer buffer = mediaCodec.getOutputBuffers()[index];
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        // Codec-config and end-of-stream buffers are not written as samples; the
                        // codec configuration travels in the output format passed to addTrack.
                        if (info.size > 0 && (info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                            // Each written AAC frame is marked as a sync frame, replacing its
                            // original flags.
                            info.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                            if (muxer != null && soundIndex >= 0) {
                                Timber.i("Write audio to muxer: " + info.size + " bytes with " + info.presentationTimeUs + " presentation time");
                                muxer.writeSampleData(soundIndex, buffer, info);
                            } else {
                                Timber.i("Write to muxer: " + info.size + " bytes with " + info.presentationTimeUs + " presentation time");
                            }
                        }

                        // Every dequeued buffer is returned, whether or not it was written.
                        mediaCodec.releaseOutputBuffer(index, true);
                    } else {
                        switch (index) {
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Timber.d("New format %s", mediaCodec.getOutputFormat());
                                // This sets soundIndex, which has to happen before any sample can
                                // be written.
                                onOutputFormatChanged();
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                Timber.d("dequeueOutputBuffer timed out!");
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Timber.d("INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            default:
                                Timber.w("Unknown error");
                                break;
                        }
                    }

                    // All encoded frames have been retrieved once BUFFER_FLAG_END_OF_STREAM
                    // is encountered in output; the encoder is released below.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Timber.d("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
            } catch (InterruptedException iex){
                Timber.i("Encoding thread was interrupted! It's normal");
                iex.printStackTrace();
            }

            Timber.i("Close encoder");
            // The listener is notified before the codec is stopped and released.
            encoderStateListener.onEncodingFinished();
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
            // Clearing the thread reference lets start pass its already-started check again.
            muxer = null;
            audioEncodeTread = null;
        }
    };

    public void start(){
        Timber.d("Start encoder");
        if(audioEncodeTread != null) {
            Timber.w("Encoder already started");
            return;
        }
        audioEncodeTread = new Thread(mEncodingRunnable, "AudioEncoder thread");
        audioEncodeTread.start();
    }

    private void onOutputFormatChanged() {
        Timber.d("New format %s", mediaCodec.getOutputFormat());
        if (muxer != null) {
            MediaFormat format = mediaCodec.getOutputFormat();
            // The track index is taken from the codec's actual output format, after which the
            // listener is told encoding has begun.
            soundIndex = muxer.addTrack(format);
            encoderStateListener.onEncodingStarted();
        }
    }
}
