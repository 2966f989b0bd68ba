/*
 * Checks the TV episode details screen against a local Backend. It covers which buttons show, that
 * the trailer and the episode buttons each start their own video, that the show list's info action
 * opens a description panel, and that holding OK toggles a favourite only when signed in. Video
 * starts are detected through the Backend's recorded video_start events. After each one,
 * backToDetails returns the app to the details screen so the next key presses land there. The test
 * shares one app session and signs in midway, so the order of its steps matters.
 */
package com.prinorix.details;

import static com.prinorix.details.Remote.BACK;
import static com.prinorix.details.Remote.LEFT;
import static com.prinorix.details.Remote.OK;
import static com.prinorix.details.Remote.RIGHT;
import static com.prinorix.details.Remote.await;
import static com.prinorix.details.Remote.awaitTop;
import static com.prinorix.details.Remote.press;
import static com.prinorix.details.Remote.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.lists.TVAssetsListFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.base.rows.EpisodeDescriptionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import standin.backend.Backend;

/** The episode details screen, its options, and the description panel. */
@RunWith(AppRunner.class)
public class EpisodeDetailsTest {

    /**
     * startBackend starts a fresh Backend before each test and stopBackend stops it afterwards, so
     * awaitVideoStart and started see only this test's requests.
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
    public void episodeDetailsPlayTheEpisodeAndItsTrailerAndKeepFavourites() {
        AppHost host = Remote.start();
        openFrontPorch(host);
        // The view is read once here and reused for the three visibility checks that follow.
        View screen = top(host).getView();
        assertTrue(host.screen(), await(host, "Front Porch", "0:10", "Play", "Watch Trailer"));
        // Focus must start on Play, because the later RIGHT and LEFT presses are counted from it.
        assertTrue(host.screen(), Remote.focused(host).contains("[Play]"));
        // On TV the download and playlist buttons stay hidden; the favourite box shows.
        assertEquals(View.GONE, screen.findViewById(R.id.toonDownloadBtn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addToPlayListBtn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkFaveBtn).getVisibility());

        // Holding OK marks a favourite; signed out, it asks for a login instead.
        Remote.hold(host, OK);
        // Signed out, the long press sent by hold brings up the login prompt instead of changing
        // the box.
        assertTrue(host.screen(), await(host, "Log in or register to save favorites."));
        assertTrue(host.screen(), Remote.choose(host, "Cancel"));
        assertFalse(Remote.dialogShowing());
        // Cancelling the prompt must leave ep-501 out of the local favourites.
        assertFalse(App.graph().localContentManager().isFavorite("ep-501"));

        // The association plays the trailer, Play plays the episode: each is handed to the player.
        press(host, RIGHT);
        assertTrue(host.screen(), Remote.focused(host).contains("[Watch Trailer]"));
        press(host, OK);
        assertTrue(host.screen(), Remote.awaitVideoStart(host, backend, "tr-5"));
        // Confirms that the trailer button did not also start the episode.
        assertFalse(Remote.started(backend, "ep-501"));
        backToDetails(host);
        // LEFT moves focus from Watch Trailer back to Play, assuming backToDetails left focus
        // where it was before the trailer.
        press(host, LEFT, OK);
        assertTrue(host.screen(), Remote.awaitVideoStart(host, backend, "ep-501"));
        backToDetails(host);

        // The show's list opens the description panel of its info button.
        Video episode = (Video) top(host).getArguments().getSerializable("param_episode");
        // The episode was read from the details fragment's arguments before Back, because that
        // screen is gone afterwards and onClickObject below needs a Video.
        press(host, BACK);
        assertTrue(awaitTop(host, ShowAssetsTabletFragment.class));
        // Takes the show screen's first child fragment to be its list; if another child came
        // first, this cast would fail.
        TVAssetsListFragment list = (TVAssetsListFragment) top(host).getChildFragmentManager().getFragments().get(0);
        // A bare View carrying the info id stands in for the click source; the assertions below
        // check that a click from that id opens the description panel.
        View info = new View(host.current());
        info.setId(R.id.info);
        list.onClickObject(info, episode);
        assertTrue(host.screen(), await(host, "Front Porch - 0:10", "The keys do not fit, but the porch door opens by itself."));
        Fragment panel = list.getChildFragmentManager().findFragmentById(R.id.layoutListContainer);
        assertTrue(String.valueOf(panel), panel instanceof EpisodeDescriptionFragment);
        assertEquals(View.GONE, panel.getView().findViewById(R.id.toonDownloadBtn).getVisibility());
        assertEquals(View.GONE, panel.getView().findViewById(R.id.addToPlayListBtn).getVisibility());
        // Two presses of Back close the panel and leave the show screen, returning to home before
        // signIn.
        press(host, BACK, BACK);

        // Signed in, holding OK adds the favourite, and holding it again removes it.
        Remote.signIn(host, () -> { });
        // After signing in, the same route is taken again to reach ep-501's details screen.
        openFrontPorch(host);
        Remote.hold(host, OK);
        // Checked right after hold with no further wait, because hold ends with host.idle().
        assertTrue(App.graph().localContentManager().isFavorite("ep-501"));
        assertTrue(((CheckBox) top(host).getView().findViewById(R.id.checkFaveBtn)).isChecked());
        // A dialog may or may not follow adding the favourite; if present it is dismissed so the
        // second hold reaches the details screen.
        if (Remote.dialogShowing()) {
            assertTrue(host.screen(), Remote.choose(host, "OK"));
        }
        Remote.hold(host, OK);
        assertFalse(App.graph().localContentManager().isFavorite("ep-501"));
    }

    /** Home, Popular Shows, Open House, its first episode. */
    private static void openFrontPorch(AppHost host) {
        // Expects focus on the home rows. It ends by checking that the details screen shows
        // ep-501, the id the favourite checks use.
        assertTrue(host.screen(), Remote.downTo(host, "Popular Shows"));
        press(host, RIGHT, RIGHT, RIGHT);
        assertTrue(host.screen(), await(host, "Open House"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Front Porch"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, EpisodeAssetsTabletFragment.class));
        assertEquals("ep-501", Remote.episodeShown(host));
    }

    /** The video played to its end, or the viewer left it: the details screen shows again. */
    private static void backToDetails(AppHost host) {
        // If the app has not come back to the main activity within twenty seconds, Back leaves the
        // player; either way the next wait needs the details fragment on top.
        if (!host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(20))) {
            press(host, BACK);
        }
        assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof CODESMainActivity
                && top(host) instanceof EpisodeAssetsTabletFragment, Duration.ofSeconds(20)));
        // The show's in-app message may come up on the way back; the viewer closes it.
        host.idleUntil(Remote::dialogShowing, Duration.ofSeconds(2));
        if (Remote.dialogShowing()) {
            press(host, BACK);
        }
        assertFalse(host.screen(), Remote.dialogShowing());
    }
}
