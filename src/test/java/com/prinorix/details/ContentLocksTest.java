/*
 * Drives the app with simulated remote key presses against a local Backend, and checks that
 * premium and locked episodes never reach the player. A fresh Backend is started before each test
 * and stopped after it. Its recorded events are how assertStopped proves that no video_start
 * request was sent. The single test runs one fixed sequence: the signed-out premium prompt, each
 * locked episode of one show, the parental lock, then signing in and the unpaid premium prompt.
 * Each step begins from the screen and focus the previous step left, so the steps can't be
 * reordered freely.
 */
package com.prinorix.details;

import static com.prinorix.details.Remote.BACK;
import static com.prinorix.details.Remote.OK;
import static com.prinorix.details.Remote.RIGHT;
import static com.prinorix.details.Remote.await;
import static com.prinorix.details.Remote.awaitTop;
import static com.prinorix.details.Remote.press;
import static com.prinorix.details.Remote.top;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.Backend;

/** The premium prompt and the content locks stop the chosen item. */
@RunWith(AppRunner.class)
public class ContentLocksTest {

    /**
     * Shared by the test and assertStopped; startBackend replaces it for every test, so events
     * never carry over from one test to the next.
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
    public void premiumAndLockedEpisodesAreStoppedWithTheirMessages() {
        AppHost host = Remote.start();

        // Signed out, a premium episode brings the login prompt and does not play.
        openSolarSouffle(host);
        // await polls for up to twenty seconds until both the message and the button label show;
        // host.screen() is the failure message, so a timeout prints what was visible.
        assertTrue(host.screen(), await(host, "Log in or register to watch this.", "Login / Register"));
        assertTrue(host.screen(), Remote.choose(host, "Cancel"));
        // After Cancel the latest dialog must be gone; otherwise the key presses that follow would
        // go to the dialog instead of the show screen.
        assertFalse(Remote.dialogShowing());
        assertStopped(host);
        press(host, BACK);

        // Each locked episode of Open House shows its message and stays shut.
        assertTrue(host.screen(), Remote.downTo(host, "Popular Shows"));
        // Three RIGHT presses move from the row's first item to its fourth; the await that follows
        // confirms the landing rather than trusting the count.
        press(host, RIGHT, RIGHT, RIGHT);
        assertTrue(host.screen(), await(host, "Open House"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Front Porch"));
        // Each chooseNext call moves one item right before pressing OK, so these calls depend on
        // the episodes sitting next to each other in this order after Front Porch.
        chooseNext(host, "Attic Door", "This is available from 01/01/2100");
        chooseNext(host, "Cellar Door", "This expired on 01/01/2000");
        chooseNext(host, "Finished Room", "You have already completed this");
        chooseNext(host, "Top Floor", "Complete the earlier levels first");
        // The parental controls screen's age lock.
        SharedPreffUtils.setEnabledParentControl(true);
        press(host, RIGHT);
        assertTrue(host.screen(), await(host, "Grown-Up Study"));
        press(host, OK);
        assertTrue(host.screen(), await(host, "This is locked by parental controls."));
        assertTrue(host.screen(), Remote.choose(host, "OK"));
        assertStopped(host);
        SharedPreffUtils.setEnabledParentControl(false);
        press(host, BACK);

        // Signed in but unpaid, the premium episode brings the premium prompt and does not play.
        Remote.signIn(host, () -> { });
        // Precondition for the prompt below: the user signed in by Remote.signIn is not premium,
        // so a prompt is expected instead of playback.
        assertFalse(UserInfoLiveData.isPremiumUser());
        openSolarSouffle(host);
        assertTrue(host.screen(), await(host, "This is for premium members only.", "Learn More"));
        assertTrue(host.screen(), Remote.choose(host, "Learn More"));
        // Searches every fragment of the support manager, not only the one Remote.top looks up,
        // for a PremiumWebViewFragment within twenty seconds.
        assertTrue(host.screen(), host.idleUntil(() -> ((FragmentActivity) host.current()).getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof PremiumWebViewFragment), Duration.ofSeconds(20)));
        // Even with the premium page opened, the backend must have recorded no start of ep-303.
        assertFalse(Remote.started(backend, "ep-303"));
        assertFalse(UserInfoLiveData.isPremiumUser());
    }

    /** Featured, Moon Bakers, its premium third episode. */
    private static void openSolarSouffle(AppHost host) {
        // Expects focus on the home rows. It takes the Featured row, moves one item right and
        // opens that show, then moves two items right from its first episode and presses OK
        // without waiting; callers await whatever OK brings up.
        assertTrue(host.screen(), Remote.downTo(host, "Featured"));
        press(host, RIGHT);
        assertTrue(host.screen(), await(host, "Moon Bakers"));
        press(host, OK);
        assertTrue(host.screen(), awaitTop(host, ShowAssetsTabletFragment.class));
        assertTrue(host.screen(), await(host, "Zero-G Muffins"));
        press(host, RIGHT, RIGHT);
        assertTrue(host.screen(), await(host, "Solar Souffle"));
        press(host, OK);
    }

    /**
     * Reads the latest toast straight after OK. String.valueOf turns a missing toast into "null",
     * which then fails startsWith and becomes the failure message. startsWith allows more text
     * after the expected message.
     */
    private void chooseNext(AppHost host, String episode, String message) {
        press(host, RIGHT);
        assertTrue(host.screen(), await(host, episode));
        press(host, OK);
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith(message));
        assertStopped(host);
    }

    /** The show screen stays on top: no details opened, nothing handed to the player. */
    private void assertStopped(AppHost host) {
        // The condition never holds, so this just lets the app run for one second; a delayed
        // navigation or player start has time to appear before the checks below.
        host.idleUntil(() -> false, Duration.ofSeconds(1));
        assertTrue(host.screen(), top(host) instanceof ShowAssetsTabletFragment);
        // Matches any video_start event, not only one id, so any playback since the backend
        // started fails the check; the full event list is printed on failure.
        assertFalse(backend.events().toString(), backend.events().stream().anyMatch(e -> "video_start".equals(e.get("request"))));
    }
}
