/*
 * Drives web games end to end against a backend started for each test. It covers opening a game
 * from the Games row, the page URL loaded into the game's WebView, the margins that centre it, the
 * play-time request sent on Back, and a game behind a pre-roll that reloads its page after Home
 * and return. It also covers the parental lock. URLs are read from Robolectric's WebView shadow,
 * and backend requests are filtered by their "request" key.
 */
package com.prinorix.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.game.GameActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.view.custom.GameWebView;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** Playing a web game: the game's page, fitted to the screen, and the seconds played. */
@RunWith(AppRunner.class)
public class GameTest {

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
    public void aGameFromTheRowPlaysInTheWebViewAndCountsItsSeconds() {
        AppHost host = AppHost.launchToMainScreen();
        // The page URLs the WebView loads are built on this address.
        String server = "http://localhost:" + backend.port();

        // The menu's Games item, then OK on the first game of the Games row.
        RoutingManager.route("section://games");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Star Hopper"), Duration.ofSeconds(20)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.current() instanceof GameActivity, Duration.ofSeconds(20)));
        GameWebView game = host.current().findViewById(R.id.game_view);
        // The shadow records the last URL the WebView was asked to load.
        assertEquals(server + "/games/gm-1.html", shadowOf(game).getLastLoadedUrl());
        // 640x360 at 932/360: 1657 px wide.
        assertCentred(game, 131, 0);

        // More than 15 seconds of play, then Back.
        host.idleUntil(() -> false, Duration.ofSeconds(16));
        // The wait just before this line has a condition that is never true, so 16 s of play pass
        // before Back.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.current() instanceof CODESMainActivity);
        Map<String, String> views = requests("increment_game_views").get(0);
        assertEquals("gm-1", views.get("id"));
        // seconds_played must parse as a whole number above the 15 s waited.
        assertTrue(Integer.parseInt(views.get("seconds_played")) > 15);

        // A game with ads: the pre-roll first, then the game.
        List<Class<?>> screens = host.screensFromNow();
        // screensFromNow, taken just before, records every screen from the main one on, so the
        // route's full path is checked below.
        RoutingManager.route("game://gm-2");
        assertTrue(host.playUntil(() -> host.current() instanceof GameActivity
                && (server + "/games/gm-2.html").equals(shadowOf((WebView) host.current().findViewById(R.id.game_view)).getLastLoadedUrl()),
                Duration.ofSeconds(30)));
        // The game screen appears twice, before the pre-roll and after it.
        assertEquals(List.of(CODESMainActivity.class, GameActivity.class, AdsActivity.class, GameActivity.class), screens);
        // 480x320 at 932/320: 1398 px wide.
        assertCentred(host.current().findViewById(R.id.game_view), 261, 0);
        // Home and back again: the game's page is loaded again in place of the silent one.
        host.home();
        // Returning from Home must load the game's page again, which the URL check below reads.
        host.returnToApp();
        assertEquals(server + "/games/gm-2.html", shadowOf((WebView) host.current().findViewById(R.id.game_view)).getLastLoadedUrl());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.current() instanceof CODESMainActivity);
        // Still one request: the second game, left without a long play, adds none.
        assertEquals(1, requests("increment_game_views").size());

        // With parental control on, a game for grown-ups stays shut.
        SharedPreffUtils.setEnabledParentControl(true);
        RoutingManager.route("game://gm-2");
        assertTrue(host.idleUntil(() -> host.screen().contains("This is locked by parental controls."), Duration.ofSeconds(20)));
        assertTrue(host.current() instanceof CODESMainActivity);
    }

    /**
     * The game is centred at the largest size that keeps its shape: the 1920x1080 screen, less the
     * 50 dp close button and the 24 dp status bar, leaves 1920x932 for it.
     */
    private static void assertCentred(WebView game, int sideMargin, int topMargin) {
        // Both sides get half the leftover width: (1920 - 1657) / 2 = 131.5 gives 131 for the
        // first game, and (1920 - 1398) / 2 = 261 for the second. Each game fills the 932 px
        // height, so top and bottom are 0. The 148 px taken by 74 dp means 2 px per dp.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) game.getLayoutParams();
        assertEquals(List.of(sideMargin, topMargin, sideMargin, topMargin),
                List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
    }

    private List<Map<String, String>> requests(String request) {
        // Filters by equality on each event's "request" key, in the order the backend returns.
        return backend.events().stream().filter(e -> request.equals(e.get("request"))).collect(Collectors.toList());
    }
}
