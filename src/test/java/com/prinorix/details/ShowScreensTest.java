/*
 * Walks a show, a collection and a user playlist through the app's screens against a local
 * Backend. It checks each screen's header texts and that choosing an item opens the details of the
 * right episode. Screens are reached by key presses and by RoutingManager.route. The playlist is
 * created through the app's own API client while signIn holds a session. Finally, two
 * configuration fields are set by reflection so that choosing an item starts playback, detected as
 * a video_start event in the Backend. All steps share one app session and start from the screen
 * the step before left.
 */
package com.prinorix.details;

import static com.prinorix.details.Remote.BACK;
import static com.prinorix.details.Remote.DOWN;
import static com.prinorix.details.Remote.OK;
import static com.prinorix.details.Remote.RIGHT;
import static com.prinorix.details.Remote.await;
import static com.prinorix.details.Remote.awaitTop;
import static com.prinorix.details.Remote.press;
import static com.prinorix.details.Remote.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.app.App;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.lists.TVAssetsListFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** The show, collection and playlist screens, and choosing an episode on them. */
@RunWith(AppRunner.class)
public class ShowScreensTest {

    /**
     * startBackend starts a fresh Backend before each test and stopBackend stops it afterwards, so
     * started and awaitVideoStart see only this test's events.
     */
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
    public void showCollectionAndPlaylistListTheirItemsAndOpenTheChosenOne() throws Exception {
        AppHost host = Remote.start();

        // Home, Popular Shows, the first show: one row per season, the footer names the selection.
        assertTrue(host.screen(), Remote.downTo(host, "Popular Shows"));
        // OK on the row's first item, which the awaits below expect to be Harbor Lights.
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Harbor Lights", "5 Episodes / 2023", "Season 1", "Season 2",
                "The Dark Lamp"));
        // One TVAssetsListFragment per season, so two seasons give two lists.
        assertEquals(2, lists(top(host)).size());
        // DOWN moves focus into the Season 2 row; the awaited texts are its focused episode and
        // that episode's description.
        press(host, DOWN);
        assertTrue(host.screen(), await(host, "New Keeper", "Season two begins with a new keeper and an old grudge."));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, EpisodeAssetsTabletFragment.class));
        assertEquals("ep-201", Remote.episodeShown(host));
        // Two presses of Back close the details screen and then the show screen.
        press(host, BACK, BACK);

        // The menu's Movies section, its Collections row: the collection's items in one row.
        RoutingManager.route("section://movies");
        // Routing skips menu navigation, so this await is what waits for the Movies rows to load.
        assertTrue(host.screen(), await(host, "Collections"));
        assertTrue(host.screen(), Remote.downTo(host, "Collections"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Family Night", "3 Items", "Paper Kites"));
        press(host, RIGHT);
        assertTrue(host.screen(), await(host, "Zero-G Muffins"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, EpisodeAssetsTabletFragment.class));
        assertEquals("ep-301", Remote.episodeShown(host));
        press(host, BACK, BACK);

        // A playlist the signed-in viewer made elsewhere: the My Playlists row opens it.
        RoutingManager.route("section://home");
        // makePlaylist runs as the step given to signIn, so it has the session. The playlist holds
        // ep-302 and then ep-201, which is why RIGHT, OK below opens ep-201.
        Remote.signIn(host, () -> makePlaylist(host, "Weekend", "ep-302", "ep-201"));
        assertTrue(host.screen(), Remote.downTo(host, "My Playlists"));
        assertTrue(host.screen(), await(host, "Weekend"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Weekend", "2 Items", "Crater Cake"));
        press(host, RIGHT, OK);
        assertTrue(host.screen(), awaitTop(host, EpisodeAssetsTabletFragment.class));
        assertEquals("ep-201", Remote.episodeShown(host));
        press(host, BACK);
        // Back returns to the playlist with focus still on ep-201, so the OK further down chooses
        // it again.
        assertTrue(awaitTop(host, ShowAssetsTabletFragment.class));

        // With the detail screens turned off in the configuration, choosing the episode plays it.
        assertFalse(Remote.started(backend, "ep-201"));
        // The fields are changed on the instance the app currently uses; setAccessible lets the
        // reflection helper write them whatever their access.
        Constants constants = ConfigurationManager.getConstants().get();
        set(constants, "episodeDetailViewEnabled", false);
        set(constants, "videoDetailViewEnabled", false);
        // The same choice that opened details before must now go straight to the player.
        press(host, OK);
        assertTrue(host.screen(), Remote.awaitVideoStart(host, backend, "ep-201"));
    }

    /**
     * Keeps only TVAssetsListFragment children and skips the screen's other child fragments.
     */
    private static List<Fragment> lists(Fragment screen) {
        return screen.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TVAssetsListFragment).collect(Collectors.toList());
    }

    /** A playlist made through the app's own requests, as the viewer's other devices make them. */
    private static void makePlaylist(AppHost host, String name, String first, String second) {
        // createPlaylist gets the first item; the second is added in a separate call once the
        // playlist's id is known.
        AtomicReference<CODESPlaylist> playlist = new AtomicReference<>();
        App.graph().apiClient().createPlaylist(name, first, response -> {
            try {
                playlist.set(response.getData().getPlaylist());
            } catch (DataRequestException e) {
                // On a failed response the playlist stays unset, so the wait below times out.
                throw new IllegalStateException(e);
            }
        });
        // Waits for the callback to run; without this wait, playlist.get() below could be null.
        assertTrue(host.idleUntil(() -> playlist.get() != null, Duration.ofSeconds(20)));
        AtomicReference<Object> added = new AtomicReference<>();
        // added::set records whatever response arrives; only its arrival is checked, not its
        // content.
        App.graph().apiClient().addContentToPlaylist(playlist.get().getId(), "playlist", second, added::set);
        assertTrue(host.idleUntil(() -> added.get() != null, Duration.ofSeconds(20)));
    }

    private static void set(Constants constants, String field, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on Constants itself, not inherited ones; the
        // value must fit the field's type, as a boxed false does for a boolean.
        Field f = Constants.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(constants, value);
    }
}
