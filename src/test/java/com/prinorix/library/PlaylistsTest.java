/*
 * Runs the playlist flow for a signed-in viewer against a local backend. A new playlist is created
 * from one episode, a second episode is added from the list of playlists, and both are then
 * removed, after which the app drops the empty playlist and closes its screen. The playlist option
 * is hidden on TV, so openPlaylistOption calls the main activity's openAddToPlayListScreen
 * directly. Removal goes through the list fragment's click handler, given a new View carrying the
 * option's id. storedPlaylists reads the device's playlists through the local content manager. The
 * other helpers find the top fragment, the playlist list and an item by id.
 */
package com.prinorix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;
import com.prinorix.ui.assets.lists.AssetsListFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.playlist.AddToPlaylistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class PlaylistsTest {

    @Test
    public void anEpisodeGoesIntoANewPlaylistAndAnotherOneAndRemovingTheLastDeletesIt() throws Exception {
        // Started first so every request of the run is recorded; the finally block stops it
        // whatever happens.
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launch(AppHost.launcherIntent());
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofMinutes(1)));
            SignIn.asDemo(host);
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));

            // The playlist screen for an episode; with no playlist yet, the user creates one, named in a dialog.
            openPlaylistOption(host, "ep-102");
            // The Create button opens a naming dialog; the typed name goes into its field, and the
            // positive button confirms.
            top(host).getView().findViewById(R.id.button_create).performClick();
            host.idle();
            host.type("Rainy Day");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A new playlist is sent by name alone, as parent_name; later requests name it by
            // parent_id and parent_type.
            assertTrue(host.idleUntil(() -> backend.events().contains(
                    Map.of("request", "playlists_add", "id", "ep-102", "parent_name", "Rainy Day")), Duration.ofSeconds(10)));
            // The My Playlists row appears only once a playlist exists.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("My Playlists"), Duration.ofSeconds(10)));
            List<CODESObject> stored = storedPlaylists(host);
            // Exactly one playlist is kept on the device. Its id is what the add and delete
            // requests below must carry.
            assertEquals(1, stored.size());
            String playlistId = stored.get(0).getId();

            // The list of playlists offers the new one; choosing it adds the next episode.
            openPlaylistOption(host, "ep-103");
            RecyclerView list = playlistList(host);
            // Both counts must be one: the adapter holding the item is not enough, because the
            // click needs a laid-out child view.
            assertTrue(host.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1,
                    Duration.ofSeconds(10)));
            list.getChildAt(0).performClick();
            assertTrue(host.idleUntil(() -> backend.events().contains(Map.of("request", "playlists_add",
                    "parent_id", playlistId, "parent_type", "playlist", "id", "ep-103")), Duration.ofSeconds(10)));
            // Choosing a playlist closes the playlist screen once the add is sent.
            assertTrue(host.idleUntil(() -> !(top(host) instanceof AddToPlaylistFragment), Duration.ofSeconds(10)));

            // In the playlist, each episode's option takes it out; taking out the last one deletes the playlist.
            closeDetails(host);
            focusRow(host, "My Playlists");
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // "2 Items" confirms that both episodes are in the playlist before any is removed.
            assertTrue(host.idleUntil(() -> top(host) instanceof ShowAssetsTabletFragment
                    && host.visibleTexts().contains("2 Items"), Duration.ofSeconds(20)));
            // On TV the item's playlist option is hidden too, so the list's own handler for that option takes it out.
            for (String episode : List.of("ep-102", "ep-103")) {
                // The list fragment is looked up afresh on each pass, because the screen may
                // rebuild after a removal.
                AssetsListFragment assets = assetsList(top(host));
                View option = new View(host.current());
                option.setId(R.id.addToPlayListBtn);
                // The handler chooses its action by the clicked view's id, so a plain View with
                // addToPlayListBtn reaches the removal path for the item that the cell holds.
                assets.onClickObject(option, item(assets, episode));
                assertTrue(host.idleUntil(() -> backend.events().contains(Map.of("request", "playlists_delete",
                        "parent_id", playlistId, "parent_type", "playlist", "id", episode)), Duration.ofSeconds(10)));
            }
            // The server's answer to the last one says the playlist is gone: the app drops it and closes its screen.
            assertTrue(host.idleUntil(() -> !(top(host) instanceof ShowAssetsTabletFragment), Duration.ofSeconds(10)));
            // storedPlaylists runs a fresh load, so an empty result shows the playlist was dropped
            // on the device, not only on screen.
            assertEquals(List.of(), storedPlaylists(host));
            assertTrue(host.idleUntil(() -> !host.visibleTexts().contains("My Playlists"), Duration.ofSeconds(10)));
        } finally {
            backend.stop();
        }
    }

    private static void closeDetails(AppHost host) {
        // Presses Back while episode details are on top, at most three times; with no details
        // showing it does nothing.
        for (int i = 0; i < 3 && top(host) instanceof BaseEpisodeAssetsFragment; i++) {
            host.key(KeyEvent.KEYCODE_BACK);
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

    /**
     * Opens the episode, then the playlist screen as its playlist option does. On TV the option itself is
     * hidden (Constants.isPlayListsEnabled is off on TV), so the screen is opened through the same call.
     */
    private static void openPlaylistOption(AppHost host, String episodeId) {
        // Closing earlier details first means the wait below can only pass on the details this
        // route opens.
        closeDetails(host);
        RoutingManager.route("episode://" + episodeId);
        assertTrue(host.idleUntil(() -> top(host) instanceof BaseEpisodeAssetsFragment, Duration.ofSeconds(20)));
        BaseEpisodeAssetsFragment details = (BaseEpisodeAssetsFragment) top(host);
        // Confirms the option is hidden, so the next line opens the playlist screen through the
        // activity instead.
        assertEquals(View.GONE, details.getView().findViewById(R.id.addToPlayListBtn).getVisibility());
        ((CODESMainActivity) host.current()).openAddToPlayListScreen((Video) details.getArguments().getSerializable("param_episode"));
        assertTrue(host.idleUntil(() -> top(host) instanceof AddToPlaylistFragment
                && host.visibleTexts().contains("Create New Playlist"), Duration.ofSeconds(10)));
    }

    private static RecyclerView playlistList(AppHost host) {
        // The search is scoped to listGroups, so a RecyclerView with the same id elsewhere on
        // screen is not picked.
        View listGroups = top(host).getView().findViewById(R.id.listGroups);
        return listGroups.findViewById(R.id.itemsRecyclerView);
    }

    /** The playlists kept on the device, as the My Playlists row is served once loaded. */
    private static List<CODESObject> storedPlaylists(AppHost host) throws DataRequestException {
        // findGroup gives the section and the index of the playlists item within it; that item is
        // what loadPlaylists takes.
        Pair<Section, Integer> group = ConfigurationManager.findGroup("playlists");
        // The answer arrives through a callback, so it is held here and polled; null means no
        // answer yet.
        AtomicReference<List<CODESObject>> playlists = new AtomicReference<>();
        App.graph().localContentManager().loadPlaylists(group.first.getItems().get(group.second),
                new RequestExecutor.DataRequestParameters(), response -> {
                    try {
                        playlists.set(response.getData().getObjects());
                    } catch (DataRequestException e) {
                        // Wrapped unchecked so the lambda need not declare it; the data error
                        // still fails the test.
                        throw new IllegalStateException(e);
                    }
                });
        assertTrue(host.idleUntil(() -> playlists.get() != null, Duration.ofSeconds(10)));
        return playlists.get();
    }

    private static AssetsListFragment assetsList(Fragment parent) {
        // Depth-first through child fragments; the first AssetsListFragment found is returned, and
        // null means none in this subtree.
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            AssetsListFragment list = child instanceof AssetsListFragment ? (AssetsListFragment) child : assetsList(child);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The list's item with this id, as its cell holds it. */
    private static CODESContentObject item(AssetsListFragment list, String id) {
        AbstractRecyclerItemsAdapter adapter = (AbstractRecyclerItemsAdapter)
                ((RecyclerView) list.getView().findViewById(R.id.itemsRecyclerView)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Null cells are skipped; the first item whose id matches is returned.
            if (adapter.getItem(i) != null && id.equals(adapter.getItem(i).getId())) {
                return adapter.getItem(i);
            }
        }
        // A missing item fails the test with its id.
        throw new AssertionError("no " + id + " in the playlist");
    }

    /**
     * The last fragment in the support manager's list counts as the top. An empty list gives null,
     * which fails every instanceof check.
     */
    private static Fragment top(AppHost host) {
        List<Fragment> fragments = ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
