/*
 * Walks a signed-in user through the radio in one session. It opens the first station from the
 * Radio section, skips and likes tracks, leaves and reopens the player, switches stations, lets a
 * track end into the next and follows the radio routes. Each step is checked by the state of the
 * MediaPlayer for a track id, by the requests the backend logged and by the texts on screen.
 * nowPlayingShown is shared with RadioRefusalsTest.
 */
package com.prinorix.radio;

import static com.prinorix.radio.Radio.BACK;
import static com.prinorix.radio.Radio.LEFT;
import static com.prinorix.radio.Radio.OK;
import static com.prinorix.radio.Radio.RIGHT;
import static com.prinorix.radio.Radio.keys;
import static com.prinorix.radio.Radio.playing;
import static com.prinorix.radio.Radio.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.nowplaying.NowPlayingTrackFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** Listening to a station with a signed-in user: play, skip, like, and the radio routes. */
@RunWith(AppRunner.class)
public class RadioListenTest {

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
    public void aStationFromTheRowPlaysItsTracksAndSkipsAndLikes() {
        AppHost host = AppHost.launchToMainScreen();
        assertTrue(SignIn.asDemo(host));
        // Created after sign-in and before the route, so players.get(0) is the player of the
        // station's first track.
        List<ShadowMediaPlayer> players = Radio.players();

        // The menu's Radio item, then OK on the first station of the Stations row.
        RoutingManager.route("section://radio");
        // Waits for the Stations row to load; the focus starts on its first card, st-1, which OK
        // then plays.
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Lo-Fi Beats"), Duration.ofSeconds(20)));
        host.key(OK);
        assertTrue(host.idleUntil(() -> playing(players, backend, "t-11", ShadowMediaPlayer.State.STARTED),
                Duration.ofSeconds(20)));
        assertTrue(nowPlayingShown(host));
        // The texts of t-11 as the player screen shows them, including the time text 00 : 20.
        assertTrue(host.visibleTexts().containsAll(List.of("Rainy Window", "by Loop Trio", "Indoors", "00 : 20")));
        assertEquals("st-1", requests(backend, "radio_play").get(0).get("station_id"));
        assertEquals("Rainy Window", notification().extras.getString(Notification.EXTRA_TITLE));

        // Skip: the next button, right of play.
        keys(host, RIGHT, OK);
        assertTrue(host.idleUntil(() -> playing(players, backend, "t-12", ShadowMediaPlayer.State.STARTED),
                Duration.ofSeconds(20)));
        Map<String, String> advance = requests(backend, "radio_advance").get(0);
        assertEquals("st-1", advance.get("station_id"));
        // skip is 1 for a press of next; the automatic advance at a track's end, checked below,
        // sends 0.
        assertEquals("1", advance.get("skip"));
        assertTrue(host.visibleTexts().contains("Tea Steam"));
        // The skipped track's player has ended rather than paused; players.get(0) is t-11's
        // player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Like: the heart, left of play.
        keys(host, LEFT, LEFT, OK);
        // Two LEFT presses from next pass play and land on the heart.
        assertTrue(host.idleUntil(() -> host.screen().contains("Track Liked"), Duration.ofSeconds(20)));
        assertEquals("t-12", requests(backend, "radio_like").get(0).get("track_id"));
        // Closing the alert first keeps the following Back aimed at the player screen.
        Radio.closeAlert(host);

        // Leaving the player keeps the radio on; nav://nowplaying brings the player back.
        host.key(BACK);
        // Back leaves the player screen only; t-12 is checked below to be still playing.
        assertTrue(host.idleUntil(() -> !nowPlayingShown(host), Duration.ofSeconds(10)));
        RoutingManager.route("nav://nowplaying");
        assertTrue(host.idleUntil(() -> nowPlayingShown(host) && host.visibleTexts().contains("Tea Steam"),
                Duration.ofSeconds(10)));
        assertTrue(playing(players, backend, "t-12", ShadowMediaPlayer.State.STARTED));

        // The station that plays opens its player again; another station starts over with its own tracks.
        RoutingManager.route("station://st-1");
        // Routing to the station already playing must not ask the server again, so radio_play
        // stays at one.
        host.idle();
        assertEquals(1, requests(backend, "radio_play").size());
        RoutingManager.route("station://st-2");
        // st-2 starts over with its own first track, t-21.
        assertTrue(host.idleUntil(() -> playing(players, backend, "t-21", ShadowMediaPlayer.State.STARTED),
                Duration.ofSeconds(20)));
        assertTrue(host.visibleTexts().contains("Summer Drive"));

        // At the end of a track the next one follows.
        assertTrue(host.idleUntil(() -> playing(players, backend, "t-22", ShadowMediaPlayer.State.STARTED),
                Duration.ofSeconds(60)));
        // Up to 60 s of idle time lets t-21 play to its end. The last radio_advance must then name
        // st-2 with skip 0.
        List<Map<String, String>> advances = requests(backend, "radio_advance");
        assertEquals("st-2", advances.get(advances.size() - 1).get("station_id"));
        assertEquals("0", advances.get(advances.size() - 1).get("skip"));

        // nav://tgradio opens the radio section.
        host.key(BACK);
        RoutingManager.route("section://home");
        assertTrue(host.idleUntil(() -> !host.visibleTexts().contains("Stations"), Duration.ofSeconds(10)));
        RoutingManager.route("nav://tgradio");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Stations"), Duration.ofSeconds(10)));
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(199);
    }

    /**
     * True only on CODESMainActivity and only for a resumed fragment; a NowPlayingTrackFragment
     * that exists but is not resumed does not count.
     */
    static boolean nowPlayingShown(AppHost host) {
        return host.current() instanceof CODESMainActivity
                && shown(((CODESMainActivity) host.current()).getSupportFragmentManager());
    }

    private static boolean shown(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            // Recurses only into the child fragments of resumed fragments, so a fragment that is
            // not resumed hides its children from the search.
            if (fragment.isResumed() && (fragment instanceof NowPlayingTrackFragment || shown(fragment.getChildFragmentManager()))) {
                return true;
            }
        }
        return false;
    }
}
