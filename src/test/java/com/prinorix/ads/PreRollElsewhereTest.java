/*
 * Checks that a book, a game and the now-playing screen each show the AdsActivity pre-roll before
 * their content, using AppHost's record of screens shown and the ad events the Backend received.
 * Each part ends back on the main activity and restarts the screen list with it, so all three
 * compare against the same starting point. pingback() reads reported events by position, so the
 * parts must keep this order: book first, then game, then video.
 */
package com.prinorix.ads;

import static com.prinorix.ads.Screens.events;
import static com.prinorix.ads.Screens.shown;
import static com.prinorix.ads.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.app.App;
import com.prinorix.bookengine.shadows.ShadowBookEngineActivity;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.books.BookActivity;
import com.prinorix.ui.game.GameActivity;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;
import com.prinorix.ui.video.AdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** The pre-roll that AdsActivity plays before a book, a game and the now-playing screen. */
@RunWith(AppRunner.class)
public class PreRollElsewhereTest {

    @Test
    public void aBookAGameAndTheNowPlayingScreenOpenAfterTheirPreRoll() throws Exception {
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));

            // A book: its ad plays in AdsActivity, then the book engine opens the book.
            List<Class<?>> screens = host.screensFromNow();
            RoutingManager.route("book://bk-2");
            // playUntil advances playback as well as the looper, so the ad gets to its end and
            // hands over to the book.
            assertTrue(host.playUntil(() -> screens.contains(AdsActivity.class)
                    && host.current() instanceof BookActivity, Duration.ofSeconds(30)));
            host.idle();
            // The book engine is replaced by a shadow that logs its calls; the prefix with a
            // trailing space matches the bk-2 launch whatever arguments follow.
            assertTrue(ShadowBookEngineActivity.getCalls().stream().anyMatch(call -> call.startsWith("launchBookWithID bk-2 ")));
            // BookActivity opens first, gives way to AdsActivity for the ad, and then comes back.
            assertEquals(List.of(CODESMainActivity.class, BookActivity.class, AdsActivity.class, BookActivity.class), screens);
            // The first reported ad event names the book as its content type and carries the ad's
            // pingback key.
            assertEquals("book", pingback(backend, 0).get("type"));
            assertEquals("ad-5-pb", pingback(backend, 0).get("pingback_key"));
            host.key(KeyEvent.KEYCODE_BACK);
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(10)));

            // A game: its ad plays, then the game page loads.
            screens.clear();
            // After clear() the current screen is added back, so the list starts with
            // CODESMainActivity as it did for the book.
            screens.add(host.current().getClass());
            RoutingManager.route("game://gm-2");
            // The game counts as loaded once any WebView in the window last loaded a URL ending in
            // the game's page.
            assertTrue(host.playUntil(() -> host.current() instanceof GameActivity
                    && views(host.current().getWindow().getDecorView(), WebView.class).stream()
                    .anyMatch(page -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/games/gm-2.html")),
                    Duration.ofSeconds(30)));
            assertEquals(List.of(CODESMainActivity.class, GameActivity.class, AdsActivity.class, GameActivity.class), screens);
            assertEquals("game", pingback(backend, 1).get("type"));
            host.key(KeyEvent.KEYCODE_BACK);
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(10)));

            // With a TV connected, playing a video opens the now-playing screen: its ad plays on this
            // screen first, then the video goes to the TV.
            ConnectableDevice tv = new ConnectableDevice(new ServiceDescription());
            // The CastService keeps the requests it receives, which is how the test sees the video
            // reach the TV.
            CastService cast = new CastService(new ServiceDescription(), new ServiceConfig());
            tv.addService(cast);
            App.graph().connectSDKManager().connectToDevice(tv);
            RoutingManager.route("video://clip-3");
            // The video route opens the details screen with the play button focused.
            assertTrue(host.idleUntil(() -> host.screen().contains("focus: AppCompatImageView #play"), Duration.ofSeconds(20)));
            screens.clear();
            screens.add(host.current().getClass());
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            // The video counts as sent once a playMedia request for clip-3's media path reaches
            // the TV service.
            assertTrue(host.playUntil(() -> cast.getRequests().stream()
                    .anyMatch(request -> request.startsWith("playMedia ") && request.contains("/getmedia/clip-3/")),
                    Duration.ofSeconds(30)));
            // On this screen the ad comes between two appearances of the main activity.
            assertEquals(List.of(CODESMainActivity.class, AdsActivity.class, CODESMainActivity.class), screens);
            assertTrue(shown(host, NowPlayingEpisodeFragment.class) != null);
            assertEquals("video", pingback(backend, 2).get("type"));
            // Exactly three ad events, one per part, were reported to the Backend.
            assertEquals(3, events(backend, "register_ad_event").size());
        } finally {
            backend.stop();
        }
    }

    /** The content type and pingback key of one reported ad event, the oldest first. */
    private static Map<String, String> pingback(Backend backend, int index) {
        // When a key is missing, the pattern does not match and replaceAll returns the whole
        // parameter string unchanged, so the assertion fails showing it.
        String parameters = events(backend, "register_ad_event").get(index).get("event_parameters");
        return Map.of("type", parameters.replaceAll(".*\"type\":\"([^\"]*)\".*", "$1"),
                "pingback_key", parameters.replaceAll(".*\"pingback_key\":\"([^\"]*)\".*", "$1"));
    }
}
