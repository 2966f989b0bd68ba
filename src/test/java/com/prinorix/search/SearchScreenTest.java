/*
 * Drives the in-app search screen with key presses and routes against the fake backend. It reads
 * the result rows as the visible row titles. Setup starts the backend, launches to the main screen
 * and waits for Featured, and teardown stops the backend. The single test walks one session in
 * order: the menu entry, typed words, opening a result, an empty result, search routes, a type
 * filter and an empty query. Each step starts from the screen the previous one left behind.
 */
package com.prinorix.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;
import com.prinorix.ui.search.SearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class SearchScreenTest {

    /**
     * These are the row titles in the order the screen lays them out; rows() keeps only visible
     * texts equal to one of them, so its list is in layout order.
     */
    private static final List<String> ROWS = List.of("Videos", "Shows", "Episodes", "Games", "Books", "Stations", "Channels");

    private Backend backend;
    private AppHost host;

    @Before
    public void start() throws Exception {
        backend = Backend.start();
        host = AppHost.launchToMainScreen();
        // Featured is awaited so that the menu key presses below land on a loaded main screen.
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofMinutes(1)));
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void typedWordsGiveOneRowPerTypeAResultOpensAndFiltersNarrowTheRows() {
        // The menu's Search entry (nav://search) opens the search screen with the field focused.
        // The menu's entries: Login / Register, then the configured ones, Search the eighth after it.
        host.key(KeyEvent.KEYCODE_BACK);
        // Eight right presses move past Login / Register and the configured entries to reach
        // Search.
        for (int i = 0; i < 8; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen(), searchIsOpen());
        // The screen dump names the focused view, and the field with id et_search must hold focus.
        assertTrue(host.screen(), host.screen().contains("focus: AppCompatEditText #et_search"));

        host.type("harbor");
        host.imeAction();
        // The wait with containsAll lets all four rows load. The exact equality that follows then
        // checks their order and that no other row, such as Games, is shown.
        assertTrue(host.idleUntil(() -> rows().containsAll(List.of("Videos", "Shows", "Episodes", "Channels")),
                Duration.ofSeconds(20)));
        assertEquals(List.of("Videos", "Shows", "Episodes", "Channels"), rows());
        assertFalse(host.visibleTexts().contains("No results found"));

        // Down leaves the field for the first row; OK opens its first item through the video route.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // OK acts on the first item of the first row, Videos.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen(), host.idleUntil(() -> top() instanceof BaseEpisodeAssetsFragment, Duration.ofSeconds(20)));
        assertTrue(host.visibleTexts().contains("Behind the Scenes"));

        // Words with no result leave every row hidden and show the empty text.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.idleUntil(this::searchIsOpen, Duration.ofSeconds(10)));
        // Up moves focus from the rows back to the search field, so the new words go into it.
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.type("zebra");
        host.imeAction();
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("No results found"), Duration.ofSeconds(20)));
        // An empty list means none of the seven row titles is visible.
        assertEquals(List.of(), rows());

        // search://<words> runs the search at once; books, games and stations each come from their own request.
        Map<String, String> rowForWords = Map.of("lantern", "Books", "hopper", "Games", "jazz", "Stations");
        // Map.of has no fixed iteration order, so each route is checked on its own. The exact
        // equality also proves that the previous route's row is gone.
        rowForWords.forEach((words, row) -> {
            RoutingManager.route("search://" + words);
            assertTrue(words, host.idleUntil(() -> rows().equals(List.of(row)), Duration.ofSeconds(20)));
        });

        // nav://search/<type> keeps only that type's row.
        RoutingManager.route("nav://search/show");
        assertTrue(host.idleUntil(this::searchIsOpen, Duration.ofSeconds(10)));
        host.type("harbor");
        host.imeAction();
        // Videos, Episodes and Channels also matched harbor earlier, so this check shows that the
        // show filter removes them.
        assertTrue(host.idleUntil(() -> rows().equals(List.of("Shows")), Duration.ofSeconds(20)));

        // A search with no words finds nothing.
        RoutingManager.route("nav://search");
        assertTrue(host.idleUntil(() -> searchIsOpen() && rows().isEmpty(), Duration.ofSeconds(10)));
        // The IME action is sent with the field still empty.
        host.imeAction();
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("No results found"), Duration.ofSeconds(20)));
    }

    private boolean searchIsOpen() {
        return top() instanceof SearchFragment;
    }

    private Fragment top() {
        FragmentActivity activity = (FragmentActivity) host.current();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken to be the one on top.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private List<String> rows() {
        // The titles keep the order in which visibleTexts returns them.
        return host.visibleTexts().stream().filter(ROWS::contains).collect(java.util.stream.Collectors.toList());
    }
}
