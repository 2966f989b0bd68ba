// Stand-in for the device's MP4 muxer (a Robolectric shadow): as Robolectric's own shadow, it writes
// the samples into the file; and, as the device's media retriever reads a file's length from its
// movie header, it tells the retriever the length of what it wrote once it is stopped (its longest
// track's samples), unless the host was told the file's length. Robolectric's own leaves the file
// unknown to the retriever, so a recorder that reads its part's length back gets none.
package standin.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowTellingMediaMuxer extends ShadowMediaMuxer {

    private static final Map<Long, String> PATHS = new ConcurrentHashMap<>();
    /** Each muxer's tracks: the number of samples, the first and the last sample's time (µs). */
    private static final Map<Long, Map<Integer, long[]>> TRACKS = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long nativeObject = ReflectionHelpers.getField(muxer, "mNativeObject");
        PATHS.put(nativeObject, path);
        TRACKS.put(nativeObject, new ConcurrentHashMap<>());
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset,
            int size, long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        long[] track = TRACKS.get(nativeObject).computeIfAbsent(trackIndex, i -> new long[]{0, presentationTimeUs, 0});
        track[0]++;
        track[2] = presentationTimeUs;
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        long durationUs = 0;
        for (long[] track : TRACKS.remove(nativeObject).values()) {
            // The last sample lasts as long as those before it.
            long sampleUs = track[0] > 1 ? (track[2] - track[1]) / (track[0] - 1) : 0;
            // Unlike a device's muxer, which keeps each sample's own duration in the file's sample
            // tables, this length comes from sample times alone: samples at 0, 40000, 80000 and
            // 120000 µs span 120000 µs, and one mean step of 40000 µs more gives 160000 µs, which
            // is stored as 160 ms.
            durationUs = Math.max(durationUs, track[2] - track[1] + sampleUs);
        }
        String path = PATHS.remove(nativeObject);
        // A length the host was given for the file (what a test's file holds) stays.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationUs / 1000));
        }
    }
}
