// Stand-in for the device's audio output (a Robolectric shadow): a device plays the frames written
// to an AudioTrack at its sample rate, so the playback head moves with the clock; Robolectric's own
// shadow counts every written frame as played at once.
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AudioTrack.class)
public class ShadowClockedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    /** Frames played in the runs that ended. */
    private long playedFrames;
    /** When the current run began, or -1 while the track is not playing. */
    private long runStartMs = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        // A run starts at the first head query after play(), not at play() as on a device. Time
        // between play() and that query is never counted as played.
        if (playing && runStartMs < 0) {
            runStartMs = now;
        } else if (!playing && runStartMs >= 0) {
            playedFrames += framesSince(runStartMs, now);
            runStartMs = -1;
        }
        long played = playedFrames + (runStartMs < 0 ? 0 : framesSince(runStartMs, now));
        // The head never passes the frames written.
        int written = super.getPlaybackHeadPosition();
        if (played > written) {
            playedFrames = written;
            runStartMs = playing ? now : -1;
            return written;
        }
        return (int) played;
    }

    @Implementation
    protected void pause() {
        getPlaybackHeadPosition();
        reflector(AudioTrackReflector.class, track).pause();
        getPlaybackHeadPosition();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
        runStartMs = -1;
    }

    private long framesSince(long startMs, long nowMs) {
        return (nowMs - startMs) * track.getSampleRate() / 1000;
    }

    @ForType(AudioTrack.class)
    interface AudioTrackReflector {
        @Direct
        void pause();
    }
}
