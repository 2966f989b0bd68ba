/*
 * Checks four refusals of the radio in one session: a signed-out user, the parental lock, a
 * premium station for an unpaid user and skips past the server's limit. Each refusal is matched by
 * its message on screen, by which requests reached the backend and by which MediaPlayers were
 * made. players is recorded from launch, before sign-in, so it would catch any player a refusal
 * let through.
 */
package com.prinorix.radio;

import static com.prinorix.radio.Radio.OK;
import static com.prinorix.radio.Radio.RIGHT;
import static com.prinorix.radio.Radio.playing;
import static com.prinorix.radio.Radio.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.manager.routing.RoutingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.List;

import standin.backend.Backend;

/** What the radio refuses: a signed-out user, the parental radio lock, a premium station, skips past the limit. */
@RunWith(AppRunner.class)
public class RadioRefusalsTest {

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
    public void theRadioRefusesWhatTheUserMayNotHear() {
        AppHost host = AppHost.launchToMainScreen();
        List<ShadowMediaPlayer> players = Radio.players();

        // Signed out: a prompt to log in, and nothing is asked of the server.
        RoutingManager.route("station://st-1");
        assertTrue(host.idleUntil(() -> host.screen().contains("Log in or register to listen to radio."),
                Duration.ofSeconds(20)));
        // The signed-out refusal comes before any request, so the backend logs no radio_play.
        assertTrue(requests(backend, "radio_play").isEmpty());
        host.key(Radio.BACK);
        assertTrue(SignIn.asDemo(host));

        // The parental radio lock, on unless the parent turns it off, keeps grown-up stations shut.
        RoutingManager.route("station://st-4");
        assertTrue(host.idleUntil(() -> host.screen().contains("Radio is locked by parental controls."),
                Duration.ofSeconds(20)));
        // There is still no radio_play: st-4 is refused on the device without asking the server.
        assertTrue(requests(backend, "radio_play").isEmpty());
        Radio.closeAlert(host);

        // A premium station for an unpaid user: the server says the trial has expired, and the player closes.
        RoutingManager.route("station://st-3");
        assertTrue(host.idleUntil(() -> host.screen().contains("Your radio trial has expired. Upgrade to premium to keep listening."),
                Duration.ofSeconds(20)));
        // Unlike the lock, st-3 is refused by the server, so its radio_play is the first one
        // logged, and no player was created.
        assertEquals("st-3", requests(backend, "radio_play").get(0).get("station_id"));
        assertFalse(RadioListenTest.nowPlayingShown(host));
        assertTrue(players.isEmpty());
        Radio.closeAlert(host);

        // Skips past the server's limit: the skip is refused and the track plays on.
        RoutingManager.route("station://st-1");
        assertTrue(host.idleUntil(() -> playing(players, backend, "t-11", State.STARTED), Duration.ofSeconds(20)));
        // One RIGHT moves the focus from play to next, where it stays for every OK below.
        host.key(RIGHT);
        // Each skip asks the server once and makes one new player, and the tracks alternate: t-12
        // after odd skips, t-11 after even ones. After skip 6, t-11 plays and 1 + 6 = 7 players
        // exist.
        for (int skip = 1; skip <= 6; skip++) {
            host.key(OK);
            String track = skip % 2 == 1 ? "t-12" : "t-11";
            // A copy of skip, because the lambda below needs an effectively final value.
            int count = skip;
            assertTrue(host.idleUntil(() -> requests(backend, "radio_advance").size() == count
                    && players.size() == count + 1 && playing(players, backend, track, State.STARTED), Duration.ofSeconds(20)));
        }
        // The seventh press still sends radio_advance, but the server refuses it. No new player is
        // made, t-11 plays on and the player screen stays.
        host.key(OK);
        assertTrue(host.idleUntil(() -> host.screen().contains("You have reached the skip limit. Please wait before skipping again."),
                Duration.ofSeconds(20)));
        assertEquals(7, requests(backend, "radio_advance").size());
        assertEquals(7, players.size());
        assertTrue(playing(players, backend, "t-11", State.STARTED));
        assertTrue(RadioListenTest.nowPlayingShown(host));
    }
}
