/*
 * Casts a show to the TV through the running app, then follows the messages the app publishes to
 * the TV app and the TV app's commands coming back. It borrows CastTest's keys, castingConfigured,
 * castButton and request helpers, while its own tvApp helper is also used by CastTest. The single
 * test depends on order: the connection must be open before the published messages are read, and
 * each hide is followed by a step that brings the TV app back. Published messages are compared as
 * the strings that command builds.
 */
package com.prinorix.casting;

import static com.prinorix.casting.CastTest.DOWN;
import static com.prinorix.casting.CastTest.OK;
import static com.prinorix.casting.CastTest.castService;
import static com.prinorix.casting.CastTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioManager;
import com.prinorix.radio.RadioService;
import com.prinorix.tv.ConnectSDKManager;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.samsung.multiscreen.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;

/** The TV app's commands over the MultiScreen channel, and the radio while casting. */
@RunWith(AppRunner.class)
public class TvAppTest {

    /**
     * A new Backend is started before the test and stopped after it.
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
    public void theTvAppHearsTheShowAndTokenTheRadioPlaysOnTheTvAndTheTvAppsRepliesHideResumeAndClose() throws Exception {
        CastTest.castingConfigured();
        AppHost host = AppHost.launchToMainScreen();
        SignIn.asDemo(host);
        ConnectSDKManager manager = App.graph().connectSDKManager();

        // A show's screen, then its cast button and the TV picked from the list.
        RoutingManager.route("show", "show-1");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Harbor Lights"), Duration.ofSeconds(20)));
        ImageView castButton = CastTest.castButton(host);
        castButton.performClick();
        host.idle();
        assertTrue(host.screen(), host.idleUntil(() -> host.screen().contains("Stand-in TV"), Duration.ofSeconds(10)));
        host.key(DOWN);
        host.key(OK);
        // Waits up to ten seconds for the manager to connect.
        assertTrue(host.idleUntil(manager::isConnected, Duration.ofSeconds(10)));

        // Once ready, the TV app is told to start, shown the show, and later given the token.
        Application tvApp = tvApp();
        String token = App.getInstance().getToken();
        // Waits until at least three messages are out, then requires exactly these three in order:
        // initialize, the show link, then the token followed by /Android.
        assertTrue(host.idleUntil(() -> tvApp.getPublished().size() >= 3, Duration.ofSeconds(15)));
        assertEquals(List.of(command("state://initialize"), command("show://show-1"), command("token://" + token + "/Android")),
                tvApp.getPublished());

        // A station while casting: its track plays on the TV, not here. (The host made the radio
        // service at launch; a device makes it at the station's bind, so it is made anew here.)
        Context app = host.current().getApplicationContext();
        app.startService(new Intent(app, RadioService.class));
        app.stopService(new Intent(app, RadioService.class));
        host.idle();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every media player created from here on, so an empty list at the end shows that
        // nothing played locally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CastService tv = castService();
        RoutingManager.route("station://st-1");
        assertTrue(host.idleUntil(() -> requests(tv, "playMedia").size() == 1, Duration.ofSeconds(20)));
        assertTrue(RadioHolder.getStreamManager() instanceof RadioManager);
        // The media address includes the Backend's port, so it is built from backend.port().
        assertEquals("playMedia http://localhost:" + backend.port() + "/media/radio/t-11.wav audio/mp3 Rainy Window",
                requests(tv, "playMedia").get(0));
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Rainy Window"), Duration.ofSeconds(10)));
        assertTrue(players.isEmpty());

        // The TV app hides: the next command brings it back to the front first.
        tvApp.fromTV("command", new JSONObject().put("command", "hide"));
        host.idle();
        assertEquals(ConnectSDKManager.HIDDEN, manager.getCurrentConnectionState());
        RoutingManager.route("show", "show-2");
        // A command sent while hidden relaunches the TV app, which shows as tvApp returning a
        // different Application; the manager is then CONNECTED again.
        assertTrue(host.idleUntil(() -> tvApp() != tvApp, Duration.ofSeconds(10)));
        assertEquals(ConnectSDKManager.CONNECTED, manager.getCurrentConnectionState());
        Application relaunched = tvApp();
        assertTrue(host.idleUntil(() -> relaunched.getPublished().contains(command("show://show-2")), Duration.ofSeconds(10)));

        // Hidden again, then resumed by the TV app itself; then the TV app closes, and so does the cast.
        relaunched.fromTV("command", new JSONObject().put("command", "hide"));
        host.idle();
        assertEquals(ConnectSDKManager.HIDDEN, manager.getCurrentConnectionState());
        relaunched.fromTV("command", new JSONObject().put("command", "resume"));
        host.idle();
        assertEquals(ConnectSDKManager.CONNECTED, manager.getCurrentConnectionState());
        relaunched.fromTV("command", new JSONObject().put("command", "exit"));
        assertTrue(host.idleUntil(() -> manager.getCurrentConnectionState() == ConnectSDKManager.DISCONNECTED,
                Duration.ofSeconds(10)));
        assertTrue(relaunched.getPublished().contains(command("state://close")));
        assertFalse(manager.isConnected());
        assertTrue(tv.getRequests().toString(), requests(tv, "stop").size() >= 1);
    }

    private static String command(String command) {
        return "command " + command + " -> broadcast";
    }

    /** The app on the TV the MultiScreen service opened last. */
    static Application tvApp() {
        // The first MultiScreen service among the compatible devices; returns its device's current
        // application, which is a new instance after a relaunch.
        for (ConnectableDevice device : DiscoveryManager.getInstance().getCompatibleDevices()) {
            for (DeviceService service : device.getServices()) {
                if (service instanceof MultiScreenService) {
                    return ((MultiScreenService) service).getDevice().getApplication();
                }
            }
        }
        throw new AssertionError("no device found");
    }
}
