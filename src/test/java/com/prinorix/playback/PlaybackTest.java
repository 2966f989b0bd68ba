/*
 * Plays a film through the app against a backend started for each test. It checks the events the
 * app reports, that Back ends every player it made, that a second play resumes where the first
 * stopped, and what the remote keys do. Threads named ExoPlayer:Playback are compared before and
 * after to tell which players the test created. A second test works on PlaybackProgressTracker
 * alone, with a film and a viewer parsed from JSON. It checks the point where progress counts as
 * finished and that clearing the user discards stored progress.
 */
package com.prinorix.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.google.gson.JsonParser;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.video.PlaybackProgressTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class PlaybackTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aVideoPlaysFromItsDetailsAnswersTheRemoteAndResumesWhereItStopped() {
        // Players left running by earlier tests in the same process are noted first, so only the
        // players this test starts are later required to end.
        List<Thread> earlierPlayers = AppHost.threads("ExoPlayer:Playback");
        AppHost host = AppHost.launchToMainScreen();
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));
        SignIn.asDemo(host);

        // A film opened by its link: its details, then Play, which opens the full-screen player.
        RoutingManager.route("video", "mov-4");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Keeper's Log"), Duration.ofSeconds(20)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.current() instanceof FullScreenPlaybackActivity, Duration.ofSeconds(20)));
        assertEquals("mov-4", backend.lastEvent("video_start").get("id"));
        // Playing past 4000 ms gives the view count below at least four watched seconds.
        assertTrue(host.idleUntil(() -> Player.position(host) > 4000, Duration.ofSeconds(20)));

        // Back before the end: the player closes on the details and counts the view, and its
        // service ends with every player it made, the ads' one too.
        List<Thread> players = AppHost.threads("ExoPlayer:Playback");
        players.removeAll(earlierPlayers);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(20)));
        // Each ExoPlayer runs its own playback thread, so once none of the new threads is alive
        // every player it made has been released.
        assertTrue(host.idleUntil(() -> players.stream().noneMatch(Thread::isAlive), Duration.ofSeconds(10)));
        assertTrue(host.visibleTexts().contains("Keeper's Log"));
        Map<String, String> views = backend.lastEvent("increment_views");
        assertEquals("mov-4", views.get("id"));
        // seconds_watched holds whole seconds, so multiplying by 1000 gives a lower bound in ms
        // for where play stopped; 4 s gives 4000.
        long stoppedMs = secondsWatched(views) * 1000L;
        assertTrue(stoppedMs >= 4000);

        // Played again, it resumes where it stopped.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.current() instanceof FullScreenPlaybackActivity, Duration.ofSeconds(20)));
        // The position is read only once the player is ready, since a player that is still
        // preparing need not have moved to the resume point yet.
        assertTrue(host.idleUntil(() -> Player.of(host) != null && Player.of(host).getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY,
                Duration.ofSeconds(20)));
        assertTrue(Player.position(host) >= stoppedMs);

        // The remote: play/pause stops and starts the picture, rewind goes to the start, fast forward 15 s on.
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(Player.of(host).getPlayWhenReady());
        long paused = Player.position(host);
        host.idle();
        // After idling, an unchanged position shows that playback actually stopped, not just that
        // the play-when-ready flag changed.
        assertEquals(paused, Player.position(host));
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Player.of(host).getPlayWhenReady());
        host.key(KeyEvent.KEYCODE_MEDIA_REWIND);
        long rewound = Player.position(host);
        assertTrue(rewound < 5000);
        host.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast forward is measured from the rewound position, so the position must be at least
        // 15000 ms further on.
        assertTrue(Player.position(host) >= rewound + 15000);
        // Right on the paused picture steps 15 s on, and it stays there, paused.
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The target is computed while paused and before Right is pressed, so the 15 s step is
        // measured from the frozen position.
        long stepped = Player.position(host) + 15000;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The condition is never true, so this plays the full three seconds, long enough for any
        // resumed playback to move the position.
        host.playUntil(() -> false, Duration.ofSeconds(3));
        assertFalse(Player.of(host).getPlayWhenReady());
        assertTrue(Player.position(host) >= stepped);
        // Down opens the options; the stand-in's media has no captions or second audio track to offer.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.screen().contains("Next Video"));
        assertTrue(host.screen().contains("Restart Video"));
        assertFalse(host.screen().contains("Captions"));
    }

    @Test
    public void progressCloseToTheEndCountsAsFinishedAndViewersWhoAreNotSignedInStartOver() {
        // The film's duration of 60 is read as seconds, or 60 000 ms. Progress of 20 000 ms leaves
        // 40 s and is kept, while 45 000 ms leaves exactly 15 s, so it counts as finished and zero
        // is stored.
        Video film = GsonFactory.createGson().fromJson(
                "{\"type\":\"video\",\"id\":\"f-1\",\"primary_id\":\"f-1\",\"duration\":60}", Video.class);
        UserInfo viewer = GsonFactory.createGson().fromJson("{\"type\":\"user\",\"username\":\"demo\"}", UserInfo.class);
        UserInfoLiveData.updateUserInfo(viewer);
        // Idling the main looper runs whatever the user update queued there before any progress is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        PlaybackProgressTracker.storePlaybackProgress(film, 20_000);
        assertEquals(20_000, PlaybackProgressTracker.getPlaybackProgress(film));
        // 15 s or less left: finished, and the next play starts at the beginning.
        PlaybackProgressTracker.storePlaybackProgress(film, 45_000);
        assertEquals(0, PlaybackProgressTracker.getPlaybackProgress(film));
        PlaybackProgressTracker.applyWatchedStateForObject(film);
        assertEquals("completed", film.getWatched().get().getWatchedState());

        PlaybackProgressTracker.storePlaybackProgress(film, 20_000);
        // With no user info, getPlaybackProgress returns 0 even though 20 000 ms was stored just
        // before.
        UserInfoLiveData.updateUserInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PlaybackProgressTracker.getPlaybackProgress(film));
    }

    /**
     * event_parameters holds a JSON object as a string; seconds_watched is read from it as an int,
     * and a missing field makes the call fail.
     */
    private static int secondsWatched(Map<String, String> event) {
        return JsonParser.parseString(event.get("event_parameters")).getAsJsonObject().get("seconds_watched").getAsInt();
    }
}
