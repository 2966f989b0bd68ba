/*
 * Exercises casting through ConnectSDKManager and the Connect SDK services, both through the
 * running app and with devices built by hand. castingConfigured writes the casting fields of the
 * shared Constants by reflection. It must run before the app launches or a device connects,
 * because the tests later read back the ids it set. The first test takes a film from its details
 * screen to the TV and back again, the second checks which service of a device decides the mode,
 * and the third drives the TV app's hidden state directly. The helpers are package-visible and are
 * reused by TvAppTest, which in turn lends its tvApp helper.
 */
package com.prinorix.casting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.FullScreenPlaybackActivity;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.TVStateObserver;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.tv.TVManager;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.multiscreen.Application;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** Casting a video to the stand-in TV from the cast button of a details screen. */
@RunWith(AppRunner.class)
public class CastTest {

    /**
     * The remote keys, shared with TvAppTest through static import.
     */
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int BACK = KeyEvent.KEYCODE_BACK;

    /**
     * A new Backend is started before every test and stopped after it, so no test sees another
     * test's backend.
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
    public void aVideoPlaysOnThePickedTvTakesSeekPauseAndVolumeThereAndPlaysHereAgainOnceDisconnected() throws Exception {
        // Must come before launch so the app starts with casting enabled and its ids set.
        castingConfigured();
        AppHost host = AppHost.launchToMainScreen();
        SignIn.asDemo(host);
        // The app's own manager, taken from its graph, which is the one the cast button drives.
        ConnectSDKManager manager = App.graph().connectSDKManager();

        // The film's details, then its cast button: the picker lists the TV discovery found.
        RoutingManager.route("video", "mov-4");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Keeper's Log"), Duration.ofSeconds(20)));
        // The button is hidden in the TV build, so performClick runs its listener directly;
        // castButton asserts that it is hidden.
        castButton(host).performClick();
        host.idle();
        // host.screen() is passed as the failure message, so a failed wait prints what was on
        // screen.
        assertTrue(host.screen(), host.idleUntil(() -> host.screen().contains("Stand-in TV"), Duration.ofSeconds(10)));
        assertTrue(host.screen().contains("Choose a device to connect to"));

        // Picking it: the TV asks its viewer to accept the pairing, and the connection opens.
        host.key(DOWN);
        host.key(OK);
        // Checked right after the key and before any idling, while the pairing prompt is still up;
        // once the connection opens, the prompt is gone.
        assertTrue(host.screen(), host.screen().contains("Accept the pairing request on your TV."));
        assertTrue(host.idleUntil(manager::isConnected, Duration.ofSeconds(10)));
        assertEquals(ConnectSDKManager.CONNECTED, manager.getCurrentConnectionState());
        assertFalse(host.screen().contains("Accept the pairing request on your TV."));
        // castService returns the Cast service of the first discovered device that has one; its
        // request log records what the app sent.
        CastService tv = castService();
        assertTrue(tv.getRequests().toString(), tv.getRequests().contains("paired"));

        // Play: the film goes to the TV, and the now-playing screen shows it.
        host.key(OK);
        // With a TV connected, OK on the details screen plays on the TV, so the now-playing screen
        // opens instead of local playback.
        assertTrue(host.screen(), host.idleUntil(() -> nowPlaying(host) != null, Duration.ofSeconds(10)));
        // Exactly one playMedia request, counted by prefix through requests.
        assertTrue(host.idleUntil(() -> requests(tv, "playMedia").size() == 1, Duration.ofSeconds(10)));
        NowPlayingEpisodeFragment screen = nowPlaying(host);
        assertTrue(host.idleUntil(() -> shows(screen, R.id.radio_song_name, "Keeper's Log"), Duration.ofSeconds(5)));

        // The now-playing controls: the seek bar moves the TV's picture, the play button pauses
        // it, the volume bar sets the TV's volume.
        SeekBar seekBar = screen.getView().findViewById(R.id.radio_progress_bar);
        // A tap at a quarter of the track. The seek request must carry the resulting progress
        // times 1000, so a progress of 30 becomes seek 30000.
        touch(seekBar, 0.25f);
        assertEquals(List.of("seek " + seekBar.getProgress() * 1000L), requests(tv, "seek"));
        // Idling lets the work posted by the tap run before the next control is used.
        host.idle();
        screen.getView().findViewById(R.id.radio_play_btn).performClick();
        host.idle();
        assertEquals(1, requests(tv, "pause").size());
        // Pausing on the TV also leaves the stream manager reporting that it is not playing.
        assertFalse(RadioHolder.getStreamManager().isPlaying());
        SeekBar volumeBar = screen.getView().findViewById(R.id.volume_progress_bar);
        touch(volumeBar, 0.8f);
        // The volume request carries the progress divided by 100 as a float, so a progress of 80
        // becomes setVolume 0.8.
        assertEquals(List.of("setVolume " + volumeBar.getProgress() / 100f), requests(tv, "setVolume"));
        host.idle();

        // Back on the details, the cast button again: stopping the cast closes the TV's media.
        host.key(BACK);
        // Back closes the now-playing screen, leaving the details screen, whose cast button is
        // clicked again.
        assertTrue(host.idleUntil(() -> nowPlaying(host) == null, Duration.ofSeconds(5)));
        castButton(host).performClick();
        host.idle();
        assertTrue(host.screen(), host.screen().contains("Stop casting to this device?"));
        // choose moves the focus to Yes and presses it; its result is asserted, so a missing
        // button fails here.
        assertTrue(host.screen(), choose(host, "Yes"));
        assertTrue(host.idleUntil(() -> manager.getCurrentConnectionState() == ConnectSDKManager.DISCONNECTED,
                Duration.ofSeconds(5)));
        assertFalse(manager.isConnected());
        // At least one stop and one disconnect request are required, not exactly one.
        assertTrue(tv.getRequests().toString(), requests(tv, "stop").size() >= 1);
        assertTrue(requests(tv, "disconnect").size() >= 1);

        // Play again: the film plays here.
        host.key(OK);
        // Once disconnected, OK plays the film locally in FullScreenPlaybackActivity.
        assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof FullScreenPlaybackActivity, Duration.ofSeconds(20)));
        // The count is still 1, so nothing more was sent to the TV.
        assertEquals(1, requests(tv, "playMedia").size());
    }

    /**
     * Hand-built devices show that the service added last decides the mode: Cast last means media,
     * MultiScreen last means the TV app.
     */
    @Test
    public void theLastServiceOfTheDeviceDecidesBetweenTheTvAppAndTheMediaAndTheTvAppIdsComeInPairs() throws Exception {
        castingConfigured();
        // This test launches no app, so DiscoveryManager is initialised here before a
        // ConnectSDKManager is made.
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        ConnectSDKManager manager = new ConnectSDKManager();
        // One description is shared by the device and all of its services.
        ServiceDescription description = new ServiceDescription();

        // Media through the Cast service when it comes last; the ids of the configuration are set.
        manager.connectToDevice(device(description, new MultiScreenService(description, new ServiceConfig()),
                new CastService(description, new ServiceConfig())));
        // With Cast added last, media is chosen rather than the TV app, and the manager is still
        // CONNECTING right after the call.
        assertFalse(manager.isPlayingOnTVApp());
        assertEquals(ConnectSDKManager.CONNECTING, manager.getCurrentConnectionState());
        // The ids set by castingConfigured now appear as the services' static ids.
        assertEquals("standin-receiver", CastService.getApplicationID());
        assertEquals("standin.tvapp", MultiScreenService.getApplicationID());
        assertEquals("standin.channel", MultiScreenService.getChannelID());

        // The TV app when the MultiScreen service comes last; a Tizen id without its channel is
        // not taken.
        Constants constants = ConfigurationManager.getConstants().get();
        set(constants, "tizenID", "other.tvapp");
        set(constants, "tizenChannel", "");
        // Here tizenID changes while tizenChannel is empty. The ids still read the earlier pair
        // afterwards, so an id is taken only together with its channel.
        manager.connectToDevice(device(description, new CastService(description, new ServiceConfig()),
                new MultiScreenService(description, new ServiceConfig())));
        assertTrue(manager.isPlayingOnTVApp());
        assertEquals("standin.tvapp", MultiScreenService.getApplicationID());
        assertEquals("standin.channel", MultiScreenService.getChannelID());
    }

    /**
     * With the TV app hidden, a state query goes out without relaunching it, and the TV app's
     * state reply reaches a TVStateObserver.
     */
    @Test
    public void whileTheTvAppIsHiddenOnlyAStateQueryLeavesItHiddenAndItsStateRepliesReachTheNowPlayingScreen() throws Exception {
        castingConfigured();
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        // Starting discovery and idling the main looper lets the device appear; the test connects
        // to the first compatible one.
        DiscoveryManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectSDKManager manager = new ConnectSDKManager();
        ConnectableDevice device = DiscoveryManager.getInstance().getCompatibleDevices().get(0);
        manager.connectToDevice(device);
        // Ten seconds of main-looper time let the connection reach CONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ConnectSDKManager.CONNECTED, manager.getCurrentConnectionState());
        Application tvApp = TvAppTest.tvApp();

        // fromTV delivers a message as if the TV had sent it; hide moves the manager to HIDDEN.
        tvApp.fromTV("command", new JSONObject().put("command", "hide"));
        shadowOf(Looper.getMainLooper()).idle();
        // The query leaves the state HIDDEN and keeps the same Application instance, so no
        // relaunch happened; it is published as a broadcast.
        manager.sendTVCommand("state://retrieve");
        assertEquals(ConnectSDKManager.HIDDEN, manager.getCurrentConnectionState());
        assertSame(tvApp, TvAppTest.tvApp());
        assertTrue(tvApp.getPublished().contains("command state://retrieve -> broadcast"));

        // The TV app's state goes to the now-playing screen through the stream manager (here one
        // whose own device is gone, so it keeps only the screen).
        List<JSONObject> heard = new ArrayList<>();
        // A TVManager of the test's own, whose only active callback is setRemoteContent; the other
        // callbacks do nothing.
        TVManager tvManager = new TVManager(RuntimeEnvironment.getApplication());
        tvManager.startStream("http://localhost/none.mp4", "video/mp4", "", "", "", new TVStateObserver() {
            @Override
            public void setRemoteContent(JSONObject content) {
                heard.add(content);
            }

            @Override
            public void updateInfoUI(boolean checkLastState) {
            }

            @Override
            public void clear() {
            }

            @Override
            public void onVolumeChanged(float volumeLevel) {
            }

            @Override
            public void onPositionChanged(long position) {
            }

            @Override
            public void onRadioStateChanged(int state) {
            }
        });
        // Installed as the stream manager so that the TV app's state reply is routed to it; it is
        // set back to null at the end.
        RadioHolder.setStreamManager(tvManager);
        JSONObject state = new JSONObject().put("video", new JSONObject().put("state", "active"));
        // A success reply carrying a state object.
        tvApp.fromTV("command", new JSONObject().put("result", "success").put("state", state));
        shadowOf(Looper.getMainLooper()).idle();
        // The observer hears exactly one delivery with the same JSON, and the manager stays
        // HIDDEN.
        assertEquals(1, heard.size());
        assertEquals(state.toString(), heard.get(0).toString());
        assertEquals(ConnectSDKManager.HIDDEN, manager.getCurrentConnectionState());
        RadioHolder.setStreamManager(null);
    }

    /**
     * Services are added in the given order, which is the order the second test varies.
     */
    private static ConnectableDevice device(ServiceDescription description, DeviceService... services) {
        ConnectableDevice device = new ConnectableDevice(description);
        for (DeviceService service : services) {
            device.addService(service);
        }
        return device;
    }

    /**
     * A tap on a bar of the now-playing screen, at that fraction of its width. The TV build's focus
     * stays on the details screen below, so the remote's keys never reach these controls.
     */
    static void touch(SeekBar bar, float fraction) {
        // x is measured inside the padding: a width of 200 with 10 on each side at 0.25 gives 10 +
        // 180 × 0.25 = 55. y is the vertical middle.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap, which the bar turns into
        // progress at that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Moves to the dialog's button with this label and presses it. */
    static boolean choose(AppHost host, String label) {
        // Tries up to four times. Before each move it checks whether the focus line names the
        // label in brackets; the first move is Down and later ones are Right. Returns false if the
        // label is never focused.
        for (int i = 0; i < 4; i++) {
            if (host.screen().lines().anyMatch(line -> line.startsWith("focus:") && line.contains("[" + label + "]"))) {
                host.key(OK);
                return true;
            }
            host.key(i == 0 ? DOWN : RIGHT);
        }
        return false;
    }

    static boolean shows(Fragment screen, int id, String text) {
        // contentEquals compares the String with whatever CharSequence the TextView holds,
        // including a styled one.
        return text.contentEquals(((TextView) screen.getView().findViewById(id)).getText());
    }

    static void castingConfigured() throws ReflectiveOperationException {
        // The Constants object is shared with the app, so the fields written here are what the app
        // reads; each field name must exist or getDeclaredField throws.
        Constants constants = ConfigurationManager.getConstants().get();
        set(constants, "castEnabled", true);
        set(constants, "googleCastID", "standin-receiver");
        set(constants, "tizenID", "standin.tvapp");
        set(constants, "tizenChannel", "standin.channel");
    }

    static ImageView castButton(AppHost host) {
        // Looked up in the fragment currently placed in section_content.
        ImageView button = top(host).getView().findViewById(R.id.chromeCastButton);
        // The TV build hides the button; its click is what a touch on it runs.
        assertEquals(View.GONE, button.getVisibility());
        return button;
    }

    static Fragment top(AppHost host) {
        // The fragment in section_content of the current activity; the cast fails unless that
        // activity is a FragmentActivity.
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.section_content);
    }

    static NowPlayingEpisodeFragment nowPlaying(AppHost host) {
        Fragment fragment = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
        // null unless the fragment in rootLayout is a NowPlayingEpisodeFragment that is resumed,
        // so a screen that is closing already counts as gone.
        return fragment instanceof NowPlayingEpisodeFragment && fragment.isResumed() ? (NowPlayingEpisodeFragment) fragment : null;
    }

    static CastService castService() {
        // The first Cast service across the compatible devices; throws AssertionError if there is
        // none.
        for (ConnectableDevice device : DiscoveryManager.getInstance().getCompatibleDevices()) {
            for (DeviceService service : device.getServices()) {
                if (service instanceof CastService) {
                    return (CastService) service;
                }
            }
        }
        throw new AssertionError("no device found");
    }

    static List<String> requests(DeviceService service, String request) {
        // Matches by prefix and keeps the log's order, so requests(tv, "seek") returns every entry
        // that starts with seek.
        return service.getRequests().stream().filter(r -> r.startsWith(request)).collect(Collectors.toList());
    }

    private static void set(Constants constants, String field, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on Constants itself; setAccessible allows
        // writing a private one.
        Field f = Constants.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(constants, value);
    }
}
