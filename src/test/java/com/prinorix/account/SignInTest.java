/*
 * Drives sign-in with key presses against a locally started Backend: the login form, the
 * forgotten-password dialog, a submission held back for an empty password, a wrong and then the
 * right password, a favourite kept while signed in, the profile's random name and a logout that
 * wipes the account's data. All steps share one AppHost and start from the focus the step before
 * left, so key counts must stay in step with the form's layout. A separate test checks that App's
 * token getter drops a token whose lifetime has run out.
 */
package com.prinorix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.TVFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.time.Duration;

import standin.backend.Backend;

/** Login, the forgotten password and logout, with the remote, against the backend stand-in. */
@RunWith(AppRunner.class)
public class SignInTest {

    @Test
    public void theSeedUserLogsInWithTheRemoteAndLogsOutFromTheMenu() throws Exception {
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20));

            // The menu's Login item opens the configuration's login form, the username field focused.
            RoutingManager.route("nav://loginregister");
            // The route only takes effect after the main looper has run, so the fragment is read
            // after idle().
            host.idle();
            assertTrue(fragment(host) instanceof TVFormFragment);
            assertTrue(host.visibleTexts().contains("Log In"));
            // The form opens with an edit field focused, which the later DOWN and UP counts start
            // from.
            assertTrue(host.screen().contains("focus: AppCompatEditText"));

            // The form's last button opens the forgotten-password dialog; OK closes it.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN);
            // Four DOWN presses reach the form's last button.
            assertTrue(host.screen().contains("[Forgot your password?]"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.screen().contains("[dialog]\n  " + text(R.string.forgot_password)));
            // CENTER on the dialog's OK closes it, and its text must be gone from the screen.
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(host.screen().contains(text(R.string.forgot_password)));

            // With the password still empty, Log in sends nothing.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("demo");
            // Two DOWN presses pass over the still empty password field to the Log in button.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.screen().contains("[Log in]"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            // With no dialog shown and nobody signed in, nothing was sent to the Backend.
            assertFalse(host.screen().contains("[dialog]"));
            assertFalse(UserInfoLiveData.isLoggedIn());

            // A wrong password brings the invalid-credentials text.
            press(host, KeyEvent.KEYCODE_DPAD_UP);
            host.type("wrong");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            // A refused login leaves neither a signed-in user nor a token behind.
            assertTrue(host.idleUntil(() -> host.screen().contains(text(R.string.login_invalid_description)),
                    Duration.ofSeconds(20)));
            assertFalse(UserInfoLiveData.isLoggedIn());
            assertNull(App.getInstance().getToken());
            // The error alert may need one press to take the focus and a second one to close.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            if (host.screen().contains("[dialog]")) {
                host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }

            // The right one signs in: token and user stored, and the app starts again through the splash.
            press(host, KeyEvent.KEYCODE_DPAD_UP);
            // One DEL for each character of "wrong" empties the password field again.
            for (int i = 0; i < "wrong".length(); i++) {
                host.key(KeyEvent.KEYCODE_DEL);
            }
            host.type("demo1234");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            // A successful login leaves the form, so the wait allows 30 seconds until the main
            // activity is in front and the user is signed in.
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity
                    && UserInfoLiveData.isLoggedIn(), Duration.ofSeconds(30)));
            host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20));
            assertEquals("demo", UserInfoLiveData.instance().getValue().getUsername());
            String token = App.getInstance().getToken();
            // A token that is null or empty fails the login check.
            assertFalse(token == null || token.isEmpty());
            assertFalse(UserInfoLiveData.isPremiumUser());

            // Signed in, Play on a row's item keeps it as a favourite, and the signed-in row shows it.
            press(host, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            // The signed-in row appears only after the Backend has accepted the favourite.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("My Favorites"), Duration.ofSeconds(20)));
            assertTrue(backend.events().stream().anyMatch(e -> "favorites_add".equals(e.get("request"))));
            // The id sent with the first favorites_add request is kept to check the local store
            // now and again after logout.
            String favourite = backend.events().stream().filter(e -> "favorites_add".equals(e.get("request")))
                    .map(e -> e.get("id")).findFirst().get();
            assertTrue(App.graph().localContentManager().isFavorite(favourite));

            // The profile of "Demo Viewer", a name of two words: Random picks all three parts.
            RoutingManager.route("nav://profile");
            // The profile opens with the Random button focused, so CENTER presses it at once.
            assertTrue(host.idleUntil(() -> host.screen().contains("focus: CodesButton #btnRandom"), Duration.ofSeconds(20)));
            assertTrue(host.visibleTexts().contains("Demo Viewer"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(host.visibleTexts().contains("Demo Viewer"));
            press(host, KeyEvent.KEYCODE_BACK);

            // The menu offers Logout first; choosing it clears the account's data and starts again.
            press(host, KeyEvent.KEYCODE_BACK);
            // The text before the comma shows that Logout is the first entry of the menu's list.
            assertTrue(host.screen().contains("[" + text(R.string.logout) + ","));
            // Taken before logout, so any cache file written earlier fails the later time check.
            long loggedOutAt = System.currentTimeMillis();
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity
                    && host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));
            assertFalse(UserInfoLiveData.isLoggedIn());
            assertNull(App.getInstance().getToken());
            // Logout must clear favourites, the favourites row, recently watched items and
            // downloaded episodes.
            assertFalse(App.graph().localContentManager().isFavorite(favourite));
            assertFalse(host.visibleTexts().contains("My Favorites"));
            assertTrue(App.graph().localContentManager().getLocalRecentlyWatched().isEmpty());
            assertTrue(App.graph().downloadsManager().getDownloadedEpisodes().isEmpty());
            // The response cache kept nothing from before the logout.
            File[] cached = new File(App.getInstance().getCacheDir(), "network_cache").listFiles();
            // listFiles() returns null when the cache directory does not exist, and then there is
            // nothing to check.
            for (File file : cached == null ? new File[0] : cached) {
                // One second of slack covers file systems that store modification times coarsely.
                assertTrue(file.getName(), file.lastModified() >= loggedOutAt - 1000);
            }

            press(host, KeyEvent.KEYCODE_BACK);
            // Signed out, the menu's first entry is login/register again.
            assertTrue(host.screen().contains("[" + text(R.string.login_register) + ","));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aTokenPastItsExpiryIsNoToken() {
        // A negative lifetime makes the token expired at once, so the getter returns null.
        App.getInstance().setToken("stale", -60);
        assertNull(App.getInstance().getToken());

        App.getInstance().setToken("fresh", 3600);
        assertEquals("fresh", App.getInstance().getToken());
    }

    private static androidx.fragment.app.Fragment fragment(AppHost host) {
        return ((CODESMainActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private static void press(AppHost host, int... keys) {
        for (int key : keys) {
            host.key(key);
        }
    }

    private static String text(int id) {
        return App.getInstance().getString(id);
    }
}
