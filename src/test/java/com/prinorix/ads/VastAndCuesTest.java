/*
 * One long test drives a clip from its details screen through a pre-roll filled from the ad
 * server, a logging cue, a subscription offer, a poll, a tap region, a loop and a post-roll with
 * no fill. It checks both what shows and the requests the test backend records. A second test
 * checks how the JSON XML converter shapes a VAST document. The steps must follow the clip's time
 * order, because each waits, with a time limit, for the next cue while playback runs. The private
 * helpers pings and position feed those waits with the backend's tracking calls and the player's
 * position.
 */
package com.prinorix.ads;

import static com.prinorix.ads.Screens.events;
import static com.prinorix.ads.Screens.shown;
import static com.prinorix.ads.Screens.views;
import static com.prinorix.ads.Screens.watchedAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.iab.omid.library.otteratv.b.a;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.helpers.json.XML;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.CueProgressOverlay;
import com.prinorix.playback.fragments.AdsVideoFragment;
import com.prinorix.playback.fragments.PollFragment;
import com.prinorix.playback.fragments.ProductOfferingFragment;
import com.prinorix.playback.fragments.VideoFragment;
import com.prinorix.playback.player.SimplePlaybackControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/**
 * A clip whose cues reach the ad server (VAST), offer a subscription, loop, log, ask a members'
 * poll and mark a tap region.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VastAndCuesTest {

    @Test
    public void aClipsVastAdOfferLoopLogPollAndTapRegionEachDoTheirPart() throws Exception {
        Backend backend = Backend.start();
        // The finally block stops the backend even when an assertion fails midway.
        try {
            AppHost host = AppHost.launchToMainScreen();
            // A link to the clip opens its details, as a deep link does.
            RoutingManager.route("video://clip-2");
            // The details screen counts as ready once its play button has focus and the clip's
            // title shows, so the CENTER press below starts playback.
            assertTrue(host.idleUntil(() -> host.screen().contains("focus: AppCompatImageView #play")
                    && host.visibleTexts().contains("Ad Lab"), Duration.ofSeconds(20)));
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);

            // The pre-roll's VAST tag is fetched and filled; its media plays with its tracking pings.
            assertTrue(host.playUntil(() -> shown(host, AdsVideoFragment.class) != null, Duration.ofSeconds(20)));
            // The ad screen must show first and then give way to the video screen.
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(20)));
            // The first fill event is the pre-roll's; the post-roll's is read later as index 1.
            Map<String, String> fill = events(backend, "register_vast_fill").get(0);
            assertEquals("show", fill.get("type"));
            JSONObject filled = new JSONObject(fill.get("event_parameters"));
            assertEquals("vast-1-pb", filled.optString("pingback_key"));
            assertEquals("1", filled.optString("success"));
            assertEquals("1", filled.optString("num_ads"));
            assertEquals(List.of("vast-1-pb"), watchedAds(backend));
            // pings also counts the log cue's call, so exactly six entries can only be seen before
            // the 1.5 s cue adds a seventh.
            assertTrue(host.playUntil(() -> pings(backend).size() == 6, Duration.ofSeconds(2)));
            assertTrue(pings(backend).containsAll(List.of("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")));
            // On TV the measurement SDK opens no session for it.
            assertNull(ContentManager.getInstance().omidSession);
            assertTrue(a.a().b().isEmpty());

            // At 1.5 s the log cue calls its address.
            assertTrue(host.playUntil(() -> pings(backend).contains("cue-log"), Duration.ofSeconds(5)));

            // At 2 s the offer: its product, and "Not now" that goes back to the video.
            assertTrue(host.playUntil(() -> shown(host, ProductOfferingFragment.class) != null, Duration.ofSeconds(5)));
            assertTrue(host.visibleTexts().containsAll(List.of("Watch without ads", "Monthly, no ads", "4.99 / month", "Not now")));
            // Looked up once here; the loop below only reads this view's focus.
            View skip = shown(host, ProductOfferingFragment.class).getView().findViewById(R.id.skipView);
            // Focus may start on another control. At most four Down presses, each given 200 ms to
            // land, keep the loop bounded if focus never reaches the button.
            for (int i = 0; i < 4 && !skip.isFocused(); i++) {
                host.press(KeyEvent.KEYCODE_DPAD_DOWN);
                host.playUntil(skip::isFocused, Duration.ofMillis(200));
            }
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(2)));

            // At 4 s the members' poll: an unpaid user's answer is kept back, not sent.
            assertTrue(host.playUntil(() -> shown(host, PollFragment.class) != null, Duration.ofSeconds(5)));
            View poll = shown(host, PollFragment.class).getView();
            assertTrue(host.visibleTexts().contains("Members' pick"));
            // The answers arrive after the poll shows; a RecyclerView with two children means both
            // answers are on screen.
            assertTrue(host.playUntil(() -> views(poll, RecyclerView.class).stream().anyMatch(list -> list.getChildCount() == 2),
                    Duration.ofSeconds(10)));
            View prompt = poll.findViewById(R.id.promptButton);
            // Right then OK picks an answer. For an unpaid user this shows the prompt button
            // rather than sending a vote.
            host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> prompt.getVisibility() == View.VISIBLE, Duration.ofSeconds(2)));
            // Down moves focus onto the prompt, and OK on it returns to the video.
            host.press(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.playUntil(prompt::isFocused, Duration.ofSeconds(2)));
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(2)));

            // At 6 s the tap region: Right jumps to 8 s.
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null && shown(host, VideoFragment.class).getView()
                    .findViewById(R.id.interactionLayout).getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
            // shown may be null just after the poll closes, so the wait above checks it before
            // reading its view.
            host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
            // Starting from about 6 s, reaching 8000 ms within 300 ms can only come from the jump,
            // not from normal playback.
            assertTrue(host.playUntil(() -> position(host) >= 8000, Duration.ofMillis(300)));

            // At 9 s the loop goes back to 8 s.
            assertTrue(host.playUntil(() -> position(host) >= 8900, Duration.ofSeconds(5)));
            // Passing 8.9 s and then reading under 8.5 s within a second means playback went back.
            assertTrue(host.playUntil(() -> position(host) < 8500, Duration.ofSeconds(1)));

            // The post-roll: the ad server has no ad (reported as no fill), the house ad plays, then
            // the video ends.
            assertTrue(host.playUntil(() -> shown(host, AdsVideoFragment.class) != null, Duration.ofSeconds(10)));
            // finish_view marks the end of the whole video, after the post-roll.
            assertTrue(host.playUntil(() -> !events(backend, "finish_view").isEmpty(), Duration.ofSeconds(10)));
            // Index 1 is the post-roll's fill, and success 0 is its no-fill report.
            JSONObject noFill = new JSONObject(events(backend, "register_vast_fill").get(1).get("event_parameters"));
            assertEquals("vast-2-pb", noFill.optString("pingback_key"));
            assertEquals("0", noFill.optString("success"));
            // The house ad's key follows the pre-roll's, so the no-fill did not leave the
            // post-roll empty.
            assertEquals(List.of("vast-1-pb", "ad-7-pb"), watchedAds(backend));
            // No vote request at all confirms the poll answer was kept back.
            assertTrue(events(backend, "vote").isEmpty());

            // With the minimal controls, the progress bar marks the loop cue at 9 s of 10.
            SimplePlaybackControlView controls = new SimplePlaybackControlView(host.current());
            controls.updateCuesOverlay(10);
            CueProgressOverlay overlay = views(controls, CueProgressOverlay.class).get(0);
            // Not attached to a window, the overlay is measured and laid out by hand at exactly
            // 1000x10 px, so x = 900 is 9 s and x = 200 is 2 s.
            overlay.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
            overlay.layout(0, 0, 1000, 10);
            // A new ARGB_8888 bitmap starts as all zero, so a non-zero pixel was drawn by the
            // overlay. The 2 s point, where the offer cue sits, must stay untouched.
            Bitmap bar = Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888);
            overlay.draw(new Canvas(bar));
            assertTrue(bar.getPixel(900, 5) != 0);
            assertEquals(0, bar.getPixel(200, 5));
        } finally {
            backend.stop();
        }
    }

    /** A VAST tag reads as the JSON the app's VAST parser walks. */
    @Test
    public void aVastTagReadsAsTheJsonItsParserWalks() {
        // The converter's result is keyed by the root element's name, hence the get("VAST").
        JSONObject vast = (JSONObject) XML.toJSONObject("<VAST version=\"3.0\">"
                + "<Ad id=\"a\"><InLine><AdTitle>Partner ad</AdTitle>"
                + "<Impression><![CDATA[http://ads.example/i1]]></Impression><Impression>http://ads.example/i2</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                + "<TrackingEvents><Tracking event=\"start\"><![CDATA[http://ads.example/start]]></Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"500\"><![CDATA[http://ads.example/ad.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>"
                + "<Ad id=\"b\"><Wrapper><VASTAdTagURI>http://ads.example/next</VASTAdTagURI></Wrapper></Ad></VAST>")
                .get("VAST");

        // Attributes become string keys on their element's object.
        assertEquals("3.0", vast.optString("version"));
        // Repeated elements become a JSONArray (two Ad, two Impression) while single ones stay a
        // JSONObject, so code walking this has to accept both shapes.
        JSONArray ads = (JSONArray) vast.get("Ad");
        assertEquals(2, ads.length());
        JSONObject inline = (JSONObject) ((JSONObject) ads.get(0)).get("InLine");
        assertEquals("Partner ad", inline.get("AdTitle"));
        JSONArray impressions = (JSONArray) inline.get("Impression");
        // CDATA text comes out the same as ordinary text.
        assertEquals("http://ads.example/i1", impressions.get(0));
        assertEquals("http://ads.example/i2", impressions.get(1));
        JSONObject linear = (JSONObject) ((JSONObject) ((JSONObject) inline.get("Creatives")).get("Creative")).get("Linear");
        assertEquals("00:00:15", linear.get("Duration"));
        JSONObject tracking = (JSONObject) ((JSONObject) linear.get("TrackingEvents")).get("Tracking");
        // An element with both attributes and text keeps the text under "content".
        assertEquals("start", tracking.get("event"));
        assertEquals("http://ads.example/start", tracking.get("content"));
        JSONObject media = (JSONObject) ((JSONObject) linear.get("MediaFiles")).get("MediaFile");
        assertEquals("video/mp4", media.get("type"));
        // Number-like attribute values stay strings.
        assertEquals("500", media.get("bitrate"));
        assertEquals("http://ads.example/ad.mp4", media.get("content"));
        assertEquals("http://ads.example/next", ((JSONObject) ((JSONObject) ads.get(1)).get("Wrapper")).get("VASTAdTagURI"));
    }

    /** The ad server's tracking pixels the app has called, by event. */
    private static List<String> pings(Backend backend) {
        // The list may hold repeats and keeps the backend's order, so callers test it by size or
        // containment.
        return events(backend, "vast_tracking").stream().map(e -> e.get("e")).collect(Collectors.toList());
    }

    /** Where the video is, in ms, read from the player the video screen shows. */
    private static long position(AppHost host) {
        // -1 stands for no video screen, view or player, which keeps the >= waits from passing
        // early.
        VideoFragment video = shown(host, VideoFragment.class);
        if (video == null || video.getView() == null) {
            return -1;
        }
        try {
            // The player is read from PlayerView's private field "player" by reflection, so
            // renaming that field makes this throw IllegalStateException.
            Field player = com.prinorix.video.PlayerView.class.getDeclaredField("player");
            player.setAccessible(true);
            Player exo = (Player) player.get(video.getView().findViewById(R.id.player_view));
            return exo == null ? -1 : exo.getCurrentPosition();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
