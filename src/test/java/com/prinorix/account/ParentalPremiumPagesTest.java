/*
 * Drives the TV screens with routes and remote keys against the local Backend. The first test is
 * one long sequence over shared app state, so each step starts where the last one left off. It
 * sets the parental lock, meets a blocked episode, closes the info-page alerts, opens the premium
 * page, and sees the login form on the account pages. It then signs in through that form and opens
 * the upgrade page. The second test checks Common.isAllowedByParentControl directly against the
 * stored flag. Small helpers find the fragment in the main activity's root layout, read a
 * WebView's last URL, press keys and close dialogs.
 */
package com.prinorix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Product;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.PlaybackActivity;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.ui.tools.TVParentControlsFragment;
import com.prinorix.ui.tools.UpgradeToPremiumWebView;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.backend.Backend;

/** Parental controls, the premium and upgrade pages, the info pages and the account pages, on TV. */
@RunWith(AppRunner.class)
public class ParentalPremiumPagesTest {

    @Test
    public void parentalLocksPremiumPagesAndInfoPagesWithTheRemote() throws Exception {
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20));

            // Parental controls: the age lock on, the radio lock off; the TV screen has no volume bars.
            RoutingManager.route("nav://parentalcontrols");
            host.idle();
            assertTrue(fragment(host) instanceof TVParentControlsFragment);
            // The screen dump names the focused view, so the toggle must hold the focus when the
            // page opens.
            assertTrue(host.screen().contains("focus: AppCompatToggleButton #toggleButtonParentControl"));
            assertEquals(View.GONE, host.current().findViewById(R.id.music_volume_seek_bar).getVisibility());
            // The assertions read the stored flags, so these presses only work while the screen's
            // focus order leads them to the toggles.
            press(host, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(SharedPreffUtils.isEnabledParentalControl());
            assertFalse(SharedPreffUtils.isRadioDisabled());
            press(host, KeyEvent.KEYCODE_BACK);
            assertFalse(fragment(host) instanceof TVParentControlsFragment);

            // An age-restricted episode is now blocked with the parental alert, and does not play.
            RoutingManager.route("episode://ep-506");
            // Depends on the age lock set above; while the lock is on, routing to this episode
            // shows the locked-access text instead of starting playback.
            assertTrue(host.idleUntil(() -> host.screen().contains(text(R.string.parentalcontrols_lockedaccess)),
                    Duration.ofSeconds(20)));
            assertFalse(host.current() instanceof PlaybackActivity);
            dismiss(host);

            // The info pages show the website link in an alert on TV.
            for (String page : new String[]{"about", "faq", "terms", "privacy"}) {
                RoutingManager.route("nav://" + page);
                host.idle();
                // Every info page must show the same about.html link, as the line after the dialog
                // marker, indented by two spaces.
                assertTrue(page, host.screen().contains("[dialog]\n  http://localhost:" + backend.port() + "/static/about.html"));
                dismiss(host);
            }

            // The premium page loads the stand-in's page and offers its bottom button.
            RoutingManager.route("nav://premium");
            host.idle();
            assertTrue(fragment(host) instanceof PremiumWebViewFragment);
            // Robolectric's WebView only records the URL it was asked to load, so this compares
            // the request and does not check the page content.
            assertEquals("http://localhost:" + backend.port() + "/static/premium.html", loadedUrl(host));
            assertEquals(View.VISIBLE, host.current().findViewById(R.id.bottom_button_container).getVisibility());
            press(host, KeyEvent.KEYCODE_BACK);

            // Account, subscriptions and upgrade need a signed-in user: each opens the login form.
            for (String route : new String[]{"nav://account", "nav://subscriptions", "nav://upgrade"}) {
                RoutingManager.route(route);
                host.idle();
                assertTrue(route, fragment(host) instanceof TVFormFragment);
                assertTrue(route, host.visibleTexts().contains("Log In"));
                // The upgrade form is left open so that the typing below goes into it.
                if (!route.equals("nav://upgrade")) {
                    press(host, KeyEvent.KEYCODE_BACK);
                }
            }
            // Types the username into the focused field; down moves to the password, and down then
            // OK submits.
            host.type("demo");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("demo1234");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> UserInfoLiveData.isLoggedIn() && host.current() instanceof CODESMainActivity
                    && host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));

            // Signed in, account and subscriptions no longer ask for a login.
            RoutingManager.route("nav://account");
            host.idle();
            assertFalse(fragment(host) instanceof TVFormFragment);
            RoutingManager.route("nav://subscriptions");
            host.idle();
            assertFalse(fragment(host) instanceof TVFormFragment);

            // With a product chosen, as the premium page's upgrade button chooses it, the upgrade page
            // shows the stand-in's premium_upgrade page, and the user stays unpaid.
            VideoServiceLiveData.instance().selectProduct(Product.createUpdateToPremium());
            RoutingManager.route("nav://upgrade");
            host.idle();
            assertTrue(fragment(host) instanceof UpgradeToPremiumWebView);
            String upgrade = loadedUrl(host);
            assertTrue(upgrade, upgrade.startsWith("http://localhost:" + backend.port() + "/api/premium_upgrade"));
            // The WebView loads nothing, so the test fetches the URL itself to check the Backend's
            // answer.
            HttpURLConnection connection = (HttpURLConnection) new URL(upgrade).openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Purchases are not available"));
            }
            // A condition that is never true always waits the full two seconds, which gives any
            // late work a chance to change the premium state before it is read.
            host.idleUntil(() -> false, Duration.ofSeconds(2));
            assertFalse(UserInfoLiveData.isPremiumUser());
            assertFalse(UserInfoLiveData.isPremiumRadioUser());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theAgeLockBlocksOnlyAgeRestrictedItemsAndOnlyWhileItIsOn() {
        Video restricted = new Video();
        restricted.setAgeRestricted(true);
        Video open = new Video();

        // With the lock off, even a restricted item is allowed.
        assertTrue(Common.isAllowedByParentControl(restricted));
        SharedPreffUtils.setEnabledParentControl(true);
        assertFalse(Common.isAllowedByParentControl(restricted));
        assertTrue(Common.isAllowedByParentControl(open));
        // Turns the lock off again, and a restricted item is allowed once more.
        SharedPreffUtils.setEnabledParentControl(false);
        assertTrue(Common.isAllowedByParentControl(restricted));
    }

    private static String loadedUrl(AppHost host) {
        return shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static androidx.fragment.app.Fragment fragment(AppHost host) {
        // The cast assumes the main activity is in front; the fragment is whatever currently fills
        // rootLayout.
        return ((CODESMainActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    /** OK on the alert's button, as often as the dialog takes to hand it the focus. */
    private static void dismiss(AppHost host) {
        // At most two OK presses; the assertion below fails if the dialog is still open after
        // them.
        for (int i = 0; i < 2 && host.screen().contains("[dialog]"); i++) {
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertFalse(host.screen().contains("[dialog]"));
    }

    private static void press(AppHost host, int... keys) {
        for (int key : keys) {
            host.key(key);
        }
    }

    private static String text(int id) {
        // Resolves the text through the app, so the check follows the current locale's string.
        return App.getInstance().getString(id);
    }
}
