package com.prinorix.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.asha.vrlib.MD360Renderer;
import com.google.android.exoplayer2.ExoPlayer;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.video.PlayerView;
import com.prinorix.video.VRSensor;
import com.prinorix.video.gles.FlatSurfaceView;
import com.prinorix.video.gles.RenderView;
import com.prinorix.video.gles.VRSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import java8.util.Optional;
import standin.backend.Backend;

@RunWith(AppRunner.class)
public class LinearAnd360Test {

    /**
     * Shared bound for await; every condition in the first test must become true within 20 seconds
     * of app time.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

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
    public void theLiveHeaderPlaysAChannelAndStepsToTheNextAndA360VideoTurnsWithTheRemoteAndTheSensors() {
        AppHost host = AppHost.launchToMainScreen();
        await(host, () -> host.visibleTexts().contains("Featured"));

        // Back opens the menu; its fifteenth item, after Login, is Live. Its OK, and the OK on the
        // channel below, run as in the start, the app's clock on the wall clock.
        host.key(KeyEvent.KEYCODE_BACK);
        // Focus starts on the first menu item, so 14 steps right land on the fifteenth.
        for (int i = 0; i < 14; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        live(host, KeyEvent.KEYCODE_DPAD_CENTER);

        // The section's header plays the configured channel and shows the segment on now from its
        // programme, which names the channels beside it.
        await(host, () -> host.visibleTexts().contains("Channels") && playing(host, "7001")
                && VideoSegmentsLiveData.instance().getCurrentSegment() != null);
        // The programme request must name the playing channel's id; asked scans every event the
        // backend recorded, not just the last one.
        assertTrue(asked("get_video_segments", "7001"));
        assertTrue(host.visibleTexts().contains(VideoSegmentsLiveData.instance().getCurrentSegment().getName()));
        // The programme's neighbours come from the backend data: 7001 is followed by 7002 and,
        // being first, has no previous channel.
        assertEquals("7002", VideoSegmentsLiveData.instance().getValue().getNext().getId());
        assertNull(VideoSegmentsLiveData.instance().getValue().getPrevious());

        // OK on the channel playing expands it; Down there opens the options, and Next Channel tunes
        // to the next one, whose programme is asked for in turn.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        live(host, KeyEvent.KEYCODE_DPAD_CENTER);
        await(host, () -> host.current() instanceof FullScreenPlaybackActivity && playing(host, "7001"));
        // Down over the playing full-screen channel opens the options dialog, whose first item is
        // taken by the OK below.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen().contains("Next Channel"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(host, () -> playing(host, "7002") && asked("get_video_segments", "7002"));
        // The previous link is checked separately because the new programme can arrive after the
        // new channel starts playing.
        await(host, () -> "7001".equals(VideoSegmentsLiveData.instance().getValue().getPrevious().getId()));

        // A 360 video: its player draws on the sphere renderer's surface, and the renderer hears the
        // remote's arrows (once the controls hide) and the motion sensors' angles.
        SensorManager sensors = (SensorManager) host.current().getSystemService(Context.SENSOR_SERVICE);
        // Gravity and magnetic sensors are added to the shadow SensorManager before the 360 video
        // opens; the events sent later reach only listeners registered on this manager.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnet);
        host.key(KeyEvent.KEYCODE_BACK);
        RoutingManager.route("video", "vr-1");
        await(host, () -> host.visibleTexts().contains("Coral Reef in the Round"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(host, () -> playing(host, "vr-1") && find(host.current().getWindow().getDecorView(), VRSurfaceView.class) != null);
        VRSurfaceView sphere = find(host.current().getWindow().getDecorView(), VRSurfaceView.class);
        // The renderer is a private field of VRSurfaceView, read by reflection so its recorded
        // requests can be inspected.
        MD360Renderer renderer = ReflectionHelpers.getField(sphere, "renderer");
        assertNotNull(sphere.getSurface());
        // The renderer records each call as a string; resetOrientation shows the player has set
        // the sphere up before any key is sent.
        await(host, () -> renderer.getRequests().contains("resetOrientation"));
        PlayerView player = find(host.current().getWindow().getDecorView(), PlayerView.class);
        await(host, () -> !player.isControllerVisible());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        // Right turns the camera by 10 on its first axis and Up by 10 on its third; last takes the
        // two newest requests, so both must have been recorded in key order.
        assertEquals(List.of("camera 10.0 0.0 0.0", "camera 0.0 0.0 10.0"), last(renderer.getRequests(), 2));
        // A gravity reading of 9.8 on z and a magnetic reading are sent in turn; only after both
        // has the renderer been given an acceleration request.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{0f, 20f, -40f}).build());
        assertTrue(last(renderer.getRequests(), 1).get(0).startsWith("acceleration "));
    }

    @Test
    public void theProgrammeIsAskedForAgainWhenItsLastSegmentEndsButNoSoonerThanInFiveMinutes() {
        // Segment times are epoch seconds, so the wall clock is truncated to seconds to build
        // them.
        long now = System.currentTimeMillis() / 1000;
        VideoSegmentsLiveData segments = VideoSegmentsLiveData.instance();

        // Segment a runs from ten minutes ago to one minute from now, so it is current; its end is
        // 60 s away, yet the refetch delay is the five-minute floor.
        segments.setValue(new VideoSegmentsLiveData.SegmentsData(List.of(segment("a", now - 600, now + 60)), null, null));
        assertEquals("a", segments.getCurrentSegment().getId());
        assertEquals(Optional.of(TimeUnit.MINUTES.toMillis(5)), segments.getSegmentsUpdateTime());

        // a has just ended and b runs two hours from now; b is current and the delay is b's
        // remaining time, up to 120 minutes and above 119 because a little of the truncated second
        // may already have passed.
        segments.setValue(new VideoSegmentsLiveData.SegmentsData(
                List.of(segment("a", now - 600, now), segment("b", now, now + 7200)), null, null));
        assertEquals("b", segments.getCurrentSegment().getId());
        long wait = segments.getSegmentsUpdateTime().get();
        assertTrue(wait > TimeUnit.MINUTES.toMillis(119) && wait <= TimeUnit.MINUTES.toMillis(120));

        // A channel with no programme is not asked again, and shows no segment.
        segments.setValue(new VideoSegmentsLiveData.SegmentsData(List.of(), null, null));
        assertFalse(segments.getSegmentsUpdateTime().isPresent());
        assertNull(segments.getCurrentSegment());
    }

    @Test
    public void onlyA360VideoGetsTheSphereAndTheMotionSensorsAndTheSphereNeedsOpenGlEs2() {
        Context context = RuntimeEnvironment.getApplication();
        // The flat video carries no format; the round one is marked monoscopic360, and only that
        // field differs in what the builder chooses.
        Video flat = GsonFactory.createGson().fromJson("{\"type\":\"video\",\"id\":\"mov-4\"}", Video.class);
        Video round = GsonFactory.createGson().fromJson(
                "{\"type\":\"video\",\"id\":\"vr-1\",\"format\":\"monoscopic360\"}", Video.class);
        assertTrue(RenderView.Builder.build(context, flat) instanceof FlatSurfaceView);
        // A device without OpenGL ES 2 hides the sphere.
        RenderView noGl = RenderView.Builder.build(context, round);
        assertTrue(noGl instanceof VRSurfaceView);
        assertEquals(View.GONE, noGl.getView().getVisibility());
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports OpenGL
        // ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        assertEquals(View.VISIBLE, RenderView.Builder.build(context, round).getView().getVisibility());

        // The sensors are listened to only while a 360 video plays.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        VRSensor sensor = new VRSensor();
        // A 360 RenderView also serves as the sensor listener, so the cast fails if the builder
        // returns another type.
        VRSensor.VRDeviceListener listener = (VRSensor.VRDeviceListener) RenderView.Builder.build(context, round);
        // The enabled flag, set from is360Video, decides whether start registers at all: false for
        // the flat video, true for the round one.
        sensor.setEnabled(flat.is360Video());
        sensor.start(context, listener);
        assertFalse(shadowOf(sensors).hasListener(sensor));
        sensor.setEnabled(round.is360Video());
        sensor.start(context, listener);
        assertTrue(shadowOf(sensors).hasListener(sensor));
        // stop must unregister the listener again, so a later flat video gets no sensor events.
        sensor.stop();
        assertFalse(shadowOf(sensors).hasListener(sensor));
    }

    /**
     * Builds a segment through the app's Gson with its times as quoted strings, as the segment
     * parser expects them.
     */
    private static CODESContentObject segment(String id, long start, long end) {
        return GsonFactory.createGson().fromJson("{\"type\":\"video\",\"id\":\"" + id + "\",\"segment_start_time\":\""
                + start + "\",\"segment_end_time\":\"" + end + "\"}", Video.class);
    }

    /** Whether the player on top is playing that item's media. */
    private static boolean playing(AppHost host, String id) {
        // Matches the id as a whole path segment between slashes, so an id cannot match a longer
        // one that merely contains it, and requires STATE_READY so a still-buffering item does not
        // count.
        ExoPlayer player = Player.of(host);
        return player != null && player.getCurrentMediaItem() != null
                && player.getCurrentMediaItem().playbackProperties.uri.toString().contains("/" + id + "/")
                && player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY;
    }

    private boolean asked(String request, String id) {
        // Instance method because it reads this test's backend, which is replaced before every
        // test.
        return backend.events().stream().anyMatch(e -> request.equals(e.get("request")) && id.equals(e.get("id")));
    }

    /** A key pressed as the start presses it: the app then runs for a second on the wall clock. */
    private static void live(AppHost host, int keyCode) {
        host.press(keyCode);
        host.answer();
    }

    private static void await(AppHost host, BooleanSupplier condition) {
        // The screen dump is the failure message, so a timeout shows what was on screen instead.
        assertTrue(host.screen(), host.idleUntil(condition, WAIT));
    }

    private static List<String> last(List<String> requests, int count) {
        // Returns a view onto the newest count entries; asking for more than the list holds throws
        // IndexOutOfBoundsException.
        return requests.subList(requests.size() - count, requests.size());
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
