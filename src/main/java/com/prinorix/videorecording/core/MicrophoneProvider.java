/*
 * Captures 16-bit stereo PCM at 44.1 kHz from the microphone on a dedicated thread. Each chunk
 * goes, with a running timestamp in microseconds, to the AudioEncoder if one is set. start and
 * stop must alternate: a second start without stop, or a stop without start, throws
 * IllegalStateException. The listener hears onProviderStarted once recording begins, and
 * onProviderStopped after the loop ends and the recorder is released, both on the capture thread.
 */
package com.prinorix.videorecording.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MicrophoneProvider {
    public static final String TAG = "MicrophoneProvider";
    private static final int BIT_PER_SAMPLE = 16;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int CHANNEL_COUNT = 2;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private Thread microphoneThread;
    private AudioEncoder audioEncoder;

    public MicrophoneProvider() {

    }

    public void setAudioEncoder(AudioEncoder audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void start(final ProviderStateListener<Void> listener) {
        if (microphoneThread != null) throw new IllegalStateException("Microphone thread already started!");

        microphoneThread = new Thread(() -> {
            // The buffer is sized to the minimum AudioRecord buffer, and each read asks for at
            // most that many bytes.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            Timber.i("microphone started");
            Timber.d("buffer size = %s", bufferSize);
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            audioRecord.startRecording();

            if (listener != null) {
                listener.onProviderStarted(null);
            }

            // The timestamp restarts at zero for each start. For example, 3584 remaining bytes are
            // 896 four-byte frames, so the timestamp advances by 8*1,000,000*3584/(44100*2*16) ≈
            // 20317 µs.
            long timestamp = 0;
            while (!Thread.currentThread().isInterrupted()) {
                byteBuffer.clear();
                int data = audioRecord.read(byteBuffer, bufferSize);

                // A negative count is an AudioRecord error code, so the chunk is skipped and
                // reading goes on.
                if (data < 0) {
                    Timber.e("Read error");
                    continue;
                }

                // The limit marks how many bytes were actually read, so the encoder only sees
                // valid samples.
                byteBuffer.limit(data);
                byteBuffer.order(ByteOrder.nativeOrder());

                if (audioEncoder != null) {
                    audioEncoder.write(byteBuffer, timestamp);
                }
                // advance the presentation time (in microseconds) by the duration of the PCM data just read
                timestamp += 8 * TimeUnit.MICROSECONDS.convert(1, TimeUnit.SECONDS) * byteBuffer.remaining() / (SAMPLE_RATE * CHANNEL_COUNT * BIT_PER_SAMPLE);
            }
            audioRecord.release();
            if (listener != null) {
                listener.onProviderStopped(null);
            }
        });
        microphoneThread.start();
    }

    public void stop() {
        if (microphoneThread == null) {
            throw new IllegalStateException("Microphone thread not started!");
        }
        // The loop notices the interrupt at its next check. This method returns at once without
        // waiting, and onProviderStopped reports the real end.
        microphoneThread.interrupt();
        microphoneThread = null;
        Timber.i("Microphone stopped");
    }
}
