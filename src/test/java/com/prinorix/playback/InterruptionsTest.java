package com.prinorix.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class InterruptionsTest {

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
    public void callsAndTheHomeKeyPauseAVideoWhileAStoryPlaysOnFromItsNotification() throws Exception {
        AppHost host = AppHost.launchToMainScreen();
        // Every wait here is bounded at 20 seconds; idleUntil returns false on timeout, so a
        // screen that never appears fails the assertion instead of hanging.
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));

        // A film plays full screen; a phone call rings and pauses it.
        RoutingManager.route("video", "mov-4");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Keeper's Log"), Duration.ofSeconds(20)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.current() instanceof FullScreenPlaybackActivity && Player.position(host) > 1000,
                Duration.ofSeconds(20)));
        // Sends the phone-state broadcast that the system would send when a call rings, with the
        // RINGING state in its extra, to every receiver registered in the application.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Lets the receiver run on the main looper; without this the player would still be playing
        // when it is checked.
        host.idle();
        // getPlayWhenReady is the player's intent to play, so false here means paused and not
        // merely buffering.
        assertFalse(Player.of(host).getPlayWhenReady());
        // OK brings up the controls, and OK on their Play button starts it again.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first OK only reveals the controls and must not resume; the second OK lands on their
        // focused Play button.
        assertFalse(Player.of(host).getPlayWhenReady());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Player.of(host).getPlayWhenReady());

        // Home sends the app to the background: a video does not play on there, and goes on when the
        // viewer comes back.
        host.home();
        assertFalse(Player.of(host).getPlayWhenReady());
        host.returnToApp();
        assertTrue(Player.of(host).getPlayWhenReady());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(20)));

        // A spoken story may play in the background: its media notification carries the player's actions.
        RoutingManager.route("video", "aud-2");
        // On the player's clock, so that the story is a second in: a step forward past its end is not taken.
        assertTrue(host.playUntil(() -> host.current() instanceof FullScreenPlaybackActivity && Player.position(host) > 1000,
                Duration.ofSeconds(20)));
        // assertEquals on lists checks order as well as content, so the notification must list its
        // actions exactly in this order, with Play replacing Pause while paused.
        assertEquals(List.of("Rewind", "Pause", "Fast Forward", "Stop"), actions());
        press("Pause");
        host.idle();
        assertFalse(Player.of(host).getPlayWhenReady());
        assertEquals(List.of("Rewind", "Play", "Fast Forward", "Stop"), actions());
        press("Play");
        host.idle();
        assertTrue(Player.of(host).getPlayWhenReady());
        // Position is read just before the action fires, so the 15000 ms step is measured from a
        // known point even though the story keeps advancing.
        long before = Player.position(host);
        press("Fast Forward");
        host.idle();
        assertTrue(Player.position(host) >= before + 15000);

        // In the background it plays on, and the notification offers no Stop then.
        host.home();
        // Unlike the film above, the story keeps its play-when-ready state across Home, and its
        // notification is rebuilt without Stop while the app is in the background.
        assertTrue(Player.of(host).getPlayWhenReady());
        assertFalse(actions().contains("Stop"));
        host.returnToApp();
        // Stop is pressed only after returning, because the background notification no longer
        // carries it.
        press("Stop");
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(20)));
        // The player's service ends with it, and its notification goes.
        assertTrue(host.idleUntil(() -> mediaNotification() == null, Duration.ofSeconds(20)));
    }

    /** The titles of the actions of the media notification. */
    private static List<String> actions() {
        // Titles are copied in the notification's own order; the assertNotNull makes a missing
        // notification fail with a clear assertion rather than a NullPointerException.
        List<String> titles = new ArrayList<>();
        Notification notification = mediaNotification();
        assertNotNull(notification);
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * Fires the PendingIntent of the first action whose title matches exactly; an unknown title
     * ends in an AssertionError naming it, so a renamed action fails loudly.
     */
    private static void press(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : mediaNotification().actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /**
     * The first posted notification with at least one action counts as the media notification;
     * null means none is showing, which the final wait in the test relies on.
     */
    private static Notification mediaNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null && notification.actions.length > 0) {
                return notification;
            }
        }
        return null;
    }
}
