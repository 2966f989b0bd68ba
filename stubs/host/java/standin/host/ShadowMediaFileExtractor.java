// Stand-in for the device's media extractor (a Robolectric shadow): it reads a video file's tracks as
// the device's does, the samples of every selected track in time order with their times, and -1 once
// they are read. Robolectric's own shadow selects one track at a time and gives no sample times. The
// host learns what a file holds (what the device's encoders wrote into it) from addTrack.
package standin.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaExtractor.class)
public class ShadowMediaFileExtractor {

    private static final Map<String, List<Track>> FILES = new ConcurrentHashMap<>();

    private List<Track> tracks = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private int[] positions = new int[0];

    /** A track of the file at the path: its format, and its samples of the given size, one every frameUs from 0. */
    public static void addTrack(String path, MediaFormat format, int samples, int sampleSize, long frameUs) {
        FILES.computeIfAbsent(path, p -> new ArrayList<>()).add(new Track(format, samples, sampleSize, frameUs));
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        List<Track> found = FILES.get(path);
        if (found == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        tracks = found;
        positions = new int[found.size()];
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i : selected) {
            // mode is ignored and the position rounds down, as with SEEK_TO_PREVIOUS_SYNC. With
            // SEEK_TO_NEXT_SYNC, a device lands on the sample at or after timeUs: for 50000 us and
            // 33333 us frames, this gives sample 1 here but sample 2 on a device.
            positions[i] = (int) Math.min(timeUs / tracks.get(i).frameUs, tracks.get(i).samples);
        }
    }

    @Implementation
    protected boolean advance() {
        int track = current();
        if (track < 0) {
            return false;
        }
        positions[track]++;
        return current() >= 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = current();
        if (track < 0) {
            return -1;
        }
        int size = tracks.get(track).sampleSize;
        buffer.clear();
        buffer.position(offset);
        for (int i = 0; i < size; i++) {
            buffer.put((byte) (positions[track] + i));
        }
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected long getSampleTime() {
        int track = current();
        return track < 0 ? -1 : positions[track] * tracks.get(track).frameUs;
    }

    @Implementation
    protected long getSampleSize() {
        int track = current();
        return track < 0 ? -1 : tracks.get(track).sampleSize;
    }

    @Implementation
    protected int getSampleFlags() {
        // Every sample is flagged as a sync sample; on a device only key frames carry
        // SAMPLE_FLAG_SYNC.
        return current() < 0 ? -1 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected void release() {
    }

    /** The selected track whose next sample comes first, or -1 when all are read. */
    private int current() {
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        for (int i : selected) {
            Track track = tracks.get(i);
            if (positions[i] < track.samples && positions[i] * track.frameUs < bestTime) {
                best = i;
                bestTime = positions[i] * track.frameUs;
            }
        }
        return best;
    }

    private static final class Track {
        final MediaFormat format;
        final int samples;
        final int sampleSize;
        final long frameUs;

        Track(MediaFormat format, int samples, int sampleSize, long frameUs) {
            this.format = format;
            this.samples = samples;
            this.sampleSize = sampleSize;
            this.frameUs = frameUs;
        }
    }
}
