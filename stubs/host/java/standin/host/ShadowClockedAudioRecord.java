// Stand-in for the device's microphone input (a Robolectric shadow): a device's minimum buffer is a
// whole number of frames (two 20 ms periods of its input), and a blocking read gives its frames as
// the microphone captures them, at the sample rate; a TV's microphone in a quiet room gives silence.
// Robolectric's own shadow gives a minimum that counts one channel's bytes a frame (not a whole
// number of stereo frames, which AudioRecord refuses) and fills every read at once.
package standin.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(AudioRecord.class)
public class ShadowClockedAudioRecord {

    @RealObject
    private AudioRecord record;
    /** When the recording began on the app's clock, and the frames read since. */
    private long startMs;
    private long framesRead;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        int sampleBytes = AudioFormat.getBytesPerSample(audioFormat);
        return sampleRateInHz / 25 * channelCount * sampleBytes;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startMs = SystemClock.uptimeMillis();
        framesRead = 0;
        return AudioSystem.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // isBlocking is ignored, so every read waits until its frames are due on the clock. On a
        // device, a read made with READ_NON_BLOCKING returns at once with whatever has been
        // captured, even none.
        int bytes = capture(sizeInBytes, 1);
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + bytes, (byte) 0);
        return bytes;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        int shorts = capture(sizeInShorts, 2);
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + shorts, (short) 0);
        return shorts;
    }

    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
        int floats = capture(sizeInFloats, 4);
        Arrays.fill(audioData, offsetInFloats, offsetInFloats + floats, 0f);
        return floats;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
        ByteBuffer buffer = (ByteBuffer) jBuffer;
        int bytes = capture(Math.min(sizeInBytes, buffer.capacity()), 1);
        // As the device's read does, it fills the buffer from its start and leaves its position.
        buffer.duplicate().clear().put(new byte[bytes]);
        return bytes;
    }

    /**
     * Waits until the microphone has captured the whole frames that fit the given units of the given
     * size, on the app's clock; gives how many units they fill.
     */
    private int capture(int units, int unitBytes) {
        int frameBytes = record.getChannelCount() * AudioFormat.getBytesPerSample(record.getAudioFormat());
        long frames = (long) units * unitBytes / frameBytes;
        long due = startMs + (framesRead + frames) * 1000 / record.getSampleRate();
        try {
            while (SystemClock.uptimeMillis() < due) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // The caller sees its interrupt after the read, as after a device's read.
            Thread.currentThread().interrupt();
        }
        framesRead += frames;
        return (int) (frames * frameBytes / unitBytes);
    }
}
