/*
 * Drives the signed-out and signed-in user lists end to end against a local backend that records
 * each request as a map of keys to values. Along the way it checks that play on a new episode adds
 * a favourite and a long press takes it back, and that opened items fill the recents list newest
 * first. The single test moves through screens with key presses and routes. Each step polls with
 * idleUntil so its assertion waits for asynchronous UI or network work. focusRow, ids and top read
 * the screen dump, item lists and fragment stack for the steps.
 */
package com.prinorix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.playback.FullScreenPlaybackActivity;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;
import com.prinorix.ui.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class FavouritesRecentsTest {

    @Test
    public void userListsNeedLoginAndFavouritesAndRecentsShowInTheirRows() throws Exception {
        // The backend starts before the app launches so the first requests reach it, and the
        // finally block stops it even when an assertion fails.
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            // The longest wait is for the first screen; later steps wait between ten and thirty
            // seconds.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofMinutes(1)));

            // Signed out, a user list asks to log in, and its rows stay hidden.
            for (String list : List.of("favorites", "playlists", "my%20feed")) {
                // Routing by URI opens each list as an in-app link would; "my%20feed" keeps its
                // escaped space inside the URI.
                RoutingManager.route("nav://" + list);
                // The list name is the failure message, so a failed check names the list that did
                // not prompt.
                assertTrue(list, host.idleUntil(() -> host.visibleTexts().contains("Log In"), Duration.ofSeconds(10)));
                assertFalse(host.visibleTexts().contains("My Favorites"));
                host.key(KeyEvent.KEYCODE_BACK);
                // Waiting for the prompt to close keeps the next route from landing on top of it.
                assertTrue(host.idleUntil(() -> !host.visibleTexts().contains("Log In"), Duration.ofSeconds(10)));
            }
            SignIn.asDemo(host);
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));

            // Play on the first new episode makes it a favourite: the request, the local list, the Favorites row.
            focusRow(host, "New Episodes");
            // Play/pause on the focused first card of New Episodes is the action that adds the
            // favourite; the new My Favorites row is the first visible sign.
            host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("My Favorites"), Duration.ofSeconds(10)));
            // contains compares whole maps, so an event with any extra key would not match this
            // one.
            assertTrue(backend.events().contains(Map.of("request", "favorites_add", "id", "ep-101")));
            assertTrue(App.graph().localContentManager().isFavorite("ep-101"));
            // Signed in, the user list opens on its section's rows.
            RoutingManager.route("nav://favorites");
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("My Favorites"), Duration.ofSeconds(10)));
            focusRow(host, "My Favorites");
            assertTrue(host.visibleTexts().contains("The Dark Lamp"));

            // The episode option: OK opens it, a long press on its play button takes the favourite back.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // top returns the newest fragment, so this waits until the episode details are pushed
            // above the list.
            assertTrue(host.idleUntil(() -> top(host) instanceof BaseEpisodeAssetsFragment, Duration.ofSeconds(10)));
            // Played, then Next Video from the options: the next episode plays, and this one stays a favourite.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> host.current() instanceof FullScreenPlaybackActivity, Duration.ofSeconds(10)));
            // Down then OK in the player chooses Next Video from its options.
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // Both must hold in the same poll: the backend saw finish_view for ep-102, and the app
            // is back on its main activity.
            assertTrue(host.idleUntil(() -> backend.events().stream().anyMatch(e -> "finish_view".equals(e.get("request"))
                    && "ep-102".equals(e.get("id"))) && host.current() instanceof CODESMainActivity, Duration.ofSeconds(30)));
            assertTrue(App.graph().localContentManager().isFavorite("ep-101"));
            // With the details screen on top again, the long press lands on its play button and
            // sends favorites_delete.
            host.longPress(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> backend.events().contains(Map.of("request", "favorites_delete", "id", "ep-101")),
                    Duration.ofSeconds(10)));
            assertFalse(App.graph().localContentManager().isFavorite("ep-101"));

            // Opening the episode and a game records both; the Recent row shows them, newest first.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> ids(App.graph().localContentManager().getLocalRecentlyWatched()).contains("ep-101"),
                    Duration.ofSeconds(10)));
            // Presses Back at most three times and stops once the main activity shows something
            // other than the details; the cap keeps a stuck screen from looping.
            for (int i = 0; i < 3 && !(host.current() instanceof CODESMainActivity
                    && !(top(host) instanceof BaseEpisodeAssetsFragment)); i++) {
                host.key(KeyEvent.KEYCODE_BACK);
            }
            RoutingManager.route("game://gm-1");
            assertTrue(host.idleUntil(() -> host.current() instanceof GameActivity, Duration.ofSeconds(20)));
            host.key(KeyEvent.KEYCODE_BACK);
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(20)));
            // Newest first: the game was opened last, so it leads, then the episode.
            assertEquals(List.of("gm-1", "ep-101"), ids(App.graph().localContentManager().getLocalRecentlyWatched()));
            RoutingManager.route("nav://recent");
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Continue Watching"), Duration.ofSeconds(10)));
            focusRow(host, "Continue Watching");
            assertTrue(host.visibleTexts().contains("Star Hopper"));

            // The server's part of the list follows the local one, without the items already there.
            Gson gson = GsonFactory.createGson();
            List<CODESObject> server = List.of(gson.fromJson("{\"type\":\"video\",\"id\":\"ep-101\"}", Video.class),
                    gson.fromJson("{\"type\":\"video\",\"id\":\"mov-2\"}", Video.class));
            // The server list holds ep-101 and mov-2; the merge keeps the local gm-1, ep-101 and
            // appends only mov-2, because ep-101 is already there.
            assertEquals(List.of("gm-1", "ep-101", "mov-2"),
                    ids(App.graph().localContentManager().mergeWithLocalRecents(server)));
        } finally {
            backend.stop();
        }
    }

    /** Moves the focus up to the first row, then down to the row with this title. */
    private static void focusRow(AppHost host, String title) {
        // Each direction is capped at six presses; the focus is read from the dump's "focus:" line
        // naming the row's LinearLayout.
        for (int i = 0; i < 6 && !host.screen().contains("focus: LinearLayout [Featured]"); i++) {
            host.key(KeyEvent.KEYCODE_DPAD_UP);
        }
        for (int i = 0; i < 6 && !host.screen().contains("focus: LinearLayout [" + title + "]"); i++) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // The whole dump is the failure message, to show where the focus ended.
        assertTrue(host.screen(), host.screen().contains("focus: LinearLayout [" + title + "]"));
    }

    private static List<String> ids(List<CODESObject> objects) {
        return objects.stream().map(CODESObject::getId).collect(Collectors.toList());
    }

    /**
     * The last fragment in the support manager's list counts as the top. An empty list gives null,
     * which fails every instanceof check, so polls keep waiting. The current activity must be a
     * FragmentActivity or the cast throws.
     */
    private static Fragment top(AppHost host) {
        List<Fragment> fragments = ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
