/*
 * Drives one signed-in session end to end against a Backend started on data whose configuration
 * reply carries launch parameters. A lifecycle callback records the simple class name of every
 * activity created, so a SplashActivity entry shows that the app restarted; the list is cleared
 * before each step that should restart. The steps run in a fixed order because each relies on the
 * state the previous one left: the launch link, sign-in, adding and removing a favourite, the
 * menu, the offline dialog, and a Backend started afresh. Every wait goes through await, which
 * hands the condition to BrowseTest.await.
 */
package com.prinorix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.SimpleActivityLifeCycleCallback;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.tools.tv.TVMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.Backend;

/**
 * The session around browsing: the launch parameters, a signed-in user's favourites and rows,
 * the connection going and coming back, the return after half an hour and a session the server
 * no longer knows.
 */
@RunWith(AppRunner.class)
public class SessionTest {

    /**
     * Replaced partway through the test by stopping it and starting a new one, so sent and the
     * finally block always act on the instance that is running.
     */
    private Backend backend;

    @Test
    public void aSignedInUserKeepsFavouritesUntilTheServerEndsTheSession() throws Exception {
        // The configuration reply carries launch parameters with a key.
        Path data = Screens.backendData(configuration -> {
            JsonObject launch = new JsonObject();
            launch.addProperty("key", "spring-2026");
            launch.addProperty("link", "show://show-2");
            configuration.add("launch_parameters", launch);
        });
        // Set before Backend.start so the backend started next serves this data; the finally block
        // clears it so it does not carry over into later tests.
        System.setProperty("backend.data", data.toString());
        backend = Backend.start();
        try {
            List<String> created = new ArrayList<>();
            Application app = RuntimeEnvironment.getApplication();
            // Registered before launch so that the main activity and every later restart are
            // recorded.
            app.registerActivityLifecycleCallbacks(new SimpleActivityLifeCycleCallback() {
                @Override
                public void onActivityCreated(Activity activity, Bundle state) {
                    created.add(activity.getClass().getSimpleName());
                }
            });
            AppHost host = AppHost.launchToMainScreen();

            // The launch link opens once the main screen shows.
            await(host, () -> Screens.showing(host, ShowAssetsTabletFragment.class)
                    && host.visibleTexts().contains("Moon Bakers"));
            // Back leaves the show that the link opened and returns to the browse rows.
            host.key(KeyEvent.KEYCODE_BACK);
            await(host, () -> host.visibleTexts().contains("Popular Shows"));

            // Signing in restarts through the splash screen; the launch key does not act again.
            created.clear();
            SignIn.asDemo(host);
            await(host, () -> UserInfoLiveData.isLoggedIn() && created.contains("SplashActivity")
                    && host.current() instanceof CODESMainActivity && host.visibleTexts().contains("Popular Shows"));
            // Checked once the restart has settled: if the launch key had acted again, the show
            // screen would be open here.
            assertFalse(Screens.showing(host, ShowAssetsTabletFragment.class));

            // Holding OK on a video keeps it as a favourite, and the favourites row shows it.
            await(host, () -> Screens.footer(host).contains("The Dark Lamp"));
            // The favourites row is absent before the long press, so its appearance below can only
            // come from this add.
            assertFalse(host.visibleTexts().contains("My Favorites"));
            host.longPress(KeyEvent.KEYCODE_DPAD_CENTER);
            // sent scans the events the Backend recorded for a favorites_add request carrying the
            // focused video's id.
            await(host, () -> sent("favorites_add", "ep-101"));
            await(host, () -> host.visibleTexts().contains("My Favorites"));
            // Adding a favourite opens no dialog.
            assertTrue(Screens.dialogTexts().isEmpty());

            // Play takes it out again.
            host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            await(host, () -> sent("favorites_delete", "ep-101"));
            await(host, () -> !host.visibleTexts().contains("My Favorites"));

            // The menu offers Logout to a signed-in user; Up closes the menu.
            host.key(KeyEvent.KEYCODE_BACK);
            // From the main screen, Back opens the menu. Its first entry follows the sign-in
            // state: Logout here, and Login / Register at the end of the test.
            assertEquals("Logout", menuTexts(host).get(0));
            host.key(KeyEvent.KEYCODE_DPAD_UP);
            // Up from the top entry leaves the menu, so the menu fragment no longer shows.
            assertFalse(Screens.showing(host, TVMenuFragment.class));

            // Offline, the TV can only leave; back online, section 0 shows again.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // The current network is kept so it can be restored after the offline step.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // The shadow only changes the network that is reported; the broadcast is what makes
            // the app react to the change.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The dialog must hold exactly these three texts, in this order, with Exit as its only
            // action.
            await(host, () -> Screens.dialogTexts().equals(List.of("Offline",
                    "You are offline. Please check your connection and start the app again.", "Exit")));
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Restoring the network and broadcasting again must close the dialog and bring the
            // rows back.
            await(host, () -> Screens.dialogTexts().isEmpty() && host.visibleTexts().contains("Popular Shows"));

            // The server forgets the session while the user is away for more than half an hour: the
            // return restarts through the splash screen, whose configuration request signs the user
            // out and is sent once more.
            backend.stop();
            // The newly started Backend holds none of the earlier session, so the token the app
            // still keeps is unknown to it.
            backend = Backend.start();
            // Cleared so that only the restart caused by the return is seen.
            created.clear();
            // The app measures the time away on the wall clock, which the host does not move: the
            // refresh time it stored goes back by the time away instead.
            SharedPreferences preferences = app.getSharedPreferences("TG", Context.MODE_PRIVATE);
            // Reads 0 when nothing is stored. The value is moved back by 31 minutes (1,860,000
            // ms), so a stored 1,000,000,000 becomes 998,140,000.
            long refreshed = preferences.getLong("last_refresh_time", 0);
            // commit writes synchronously, so the earlier time is stored before host.away runs.
            preferences.edit().putLong("last_refresh_time", refreshed - Duration.ofMinutes(31).toMillis()).commit();
            host.away(Duration.ofMinutes(31));
            await(host, () -> created.contains("SplashActivity") && host.current() instanceof CODESMainActivity
                    && !UserInfoLiveData.isLoggedIn());
            // Signing out also clears the token that App holds.
            assertTrue(TextUtils.isEmpty(App.getInstance().getToken()));
            await(host, () -> host.visibleTexts().contains("Popular Shows"));
            // After this restart as well, the launch link does not open the show.
            assertFalse(Screens.showing(host, ShowAssetsTabletFragment.class));
            host.key(KeyEvent.KEYCODE_BACK);
            assertEquals("Login / Register", menuTexts(host).get(0));
        } finally {
            // Stops whichever Backend is current, including the one started partway through the
            // test.
            backend.stop();
            System.clearProperty("backend.data");
        }
    }

    private boolean sent(String request, String id) {
        // True if any recorded event carries both the request name and the id, each read by its
        // key.
        return backend.events().stream().anyMatch(e -> request.equals(e.get("request")) && id.equals(e.get("id")));
    }

    private static List<String> menuTexts(AppHost host) {
        // Fails straight away unless the menu fragment shows, then collects the texts of its list
        // in order, so index 0 is the top entry.
        assertTrue(Screens.showing(host, TVMenuFragment.class));
        View menu = host.current().findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        Screens.texts(menu, texts);
        return texts;
    }

    private static void await(AppHost host, BooleanSupplier condition) {
        // Delegates every wait to the shared helper in BrowseTest.
        BrowseTest.await(host, condition);
    }
}
