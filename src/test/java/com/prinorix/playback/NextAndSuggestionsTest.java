package com.prinorix.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ExoPlayer;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.app.App;
import com.prinorix.entity.Audio;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.configuration.Service;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.network.request.RequestIds;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.video.VideoSuggestionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class NextAndSuggestionsTest {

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
    public void episodesStepOnAndBackAndTheNextOnesPlayOnTheirOwnUpToTheLimit() {
        AppHost host = AppHost.launchToMainScreen();
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));

        // The first episode of the first row: its details, then Play.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Season one opens with a storm and a missing boat."),
                Duration.ofSeconds(20)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> playing(host, "ep-101"), Duration.ofSeconds(20)));

        // Down opens the options: Next Video asks for the next episode, Previous Video for the one before.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // OK on the first option, Next Video; the request is sent with the current episode's id
        // and the backend answers with the following one.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("ep-101", backend.lastEvent("video_next").get("id"));
        assertTrue(host.idleUntil(() -> playing(host, "ep-102"), Duration.ofSeconds(20)));
        // One Down opens the options and the second moves to Previous Video, the item below Next
        // Video.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("ep-102", backend.lastEvent("video_previous").get("id"));
        assertTrue(host.idleUntil(() -> playing(host, "ep-101"), Duration.ofSeconds(20)));

        // At the end: the finished view is sent, the suggestions show the next episode with a countdown,
        // and it plays on its own.
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Up Next"), Duration.ofSeconds(60)));
        // The finished-view report names the episode that ended, ep-101, not the one suggested
        // next.
        assertEquals("ep-101", backend.lastEvent("finish_view").get("id"));
        assertTrue(host.visibleTexts().contains("Low Tide"));
        assertTrue(host.visibleTexts().contains("Continue Watching"));
        assertTrue(host.visibleTexts().contains("You May Also Like"));
        // Two autoplays follow: ep-102 after the countdown, then ep-103 once ep-102 ends.
        assertTrue(host.idleUntil(() -> playing(host, "ep-102"), Duration.ofSeconds(60)));
        assertTrue(host.idleUntil(() -> playing(host, "ep-103"), Duration.ofSeconds(90)));

        // The third one in a row is the limit (max_autoplays 3): after its countdown the player closes
        // although a next episode is there.
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("New Keeper"), Duration.ofSeconds(60)));
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(60)));
        // Scans all recorded events, so this fails if ep-201 was started at any point, not only
        // last.
        assertFalse(backend.events().stream().anyMatch(e -> "video_start".equals(e.get("request")) && "ep-201".equals(e.get("id"))));

        // An episode that ended outside the player (a cast one) gets the same end screen, which plays
        // the next episode through the main screen after its countdown.
        AtomicReference<CODESContentObject> episode = new AtomicReference<>();
        // The lookup answers through a callback; getFirstItem can be empty, leaving the reference
        // null, and a DataRequestException is rethrown unchecked so it fails the test.
        App.graph().apiClient().findObjectById("ep-103", response -> {
            try {
                episode.set(response.getData().getFirstItem().orElse(null));
            } catch (DataRequestException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits for the callback, which runs while the host idles.
        assertTrue(host.idleUntil(() -> episode.get() != null, Duration.ofSeconds(20)));
        VideoSuggestionActivity.startActivity(host.current(), (Video) episode.get(), "mp4", "h264", "10", "10", null);
        assertTrue(host.idleUntil(() -> host.current() instanceof VideoSuggestionActivity
                && host.visibleTexts().contains("New Keeper"), Duration.ofSeconds(20)));
        // Opening the end screen alone reports ep-103 as finished, with no player involved.
        assertEquals("ep-103", backend.lastEvent("finish_view").get("id"));
        assertTrue(host.idleUntil(() -> backend.events().stream()
                .anyMatch(e -> "video_start".equals(e.get("request")) && "ep-201".equals(e.get("id"))), Duration.ofSeconds(30)));
    }

    @Test
    public void autoplayStopsAtTheCountOrTheTimeLimit() {
        // Limits of two autoplays and 25 of time: two plays of 10 reach the count with only 20
        // used, while one play of 30 exceeds the time at a count of one.
        Service service = GsonFactory.createGson().fromJson(
                "{\"enabled\":true,\"max_autoplays\":2,\"max_autotime\":25}", Service.class);
        VideoServiceLiveData.instance().setService(service);
        // Runs pending main-looper work so anything queued by setService has run before the
        // counters are reset.
        shadowOf(Looper.getMainLooper()).idle();
        VideoServiceLiveData.instance().resetAutoPlays();

        VideoServiceLiveData.instance().incrementAutoPlays(10);
        assertTrue(VideoServiceLiveData.instance().shouldAutoPlayVideo());
        VideoServiceLiveData.instance().incrementAutoPlays(10);
        assertFalse(VideoServiceLiveData.instance().shouldAutoPlayVideo());

        // One long video uses up the time allowed.
        VideoServiceLiveData.instance().resetAutoPlays();
        VideoServiceLiveData.instance().incrementAutoPlays(30);
        assertFalse(VideoServiceLiveData.instance().shouldAutoPlayVideo());
    }

    @Test
    public void insideAPlaylistNextAndPreviousFollowThePlaylist() {
        Video inPlaylist = GsonFactory.createGson().fromJson(
                "{\"type\":\"video\",\"id\":\"ep-102\",\"parent_id\":\"pl-1\",\"parent_type\":\"playlist\"}", Video.class);
        Video inShow = GsonFactory.createGson().fromJson(
                "{\"type\":\"video\",\"id\":\"ep-102\",\"parent_id\":\"show-1\",\"parent_type\":\"show\"}", Video.class);
        Audio story = GsonFactory.createGson().fromJson("{\"type\":\"audio\",\"id\":\"aud-2\"}", Audio.class);

        // The parent type alone picks the request: a playlist parent gives playlist requests, a
        // show parent the video ones, and an Audio object the audio one.
        assertEquals("playlist_next", RequestIds.getNextContentId(inPlaylist));
        assertEquals("playlist_previous", RequestIds.getPreviousContentId(inPlaylist));
        assertEquals("video_next", RequestIds.getNextContentId(inShow));
        assertEquals("video_previous", RequestIds.getPreviousContentId(inShow));
        assertEquals("audio_next", RequestIds.getNextContentId(story));
    }

    /** Whether the full-screen player is playing that item. */
    private static boolean playing(AppHost host, String id) {
        // Only the full-screen player counts, so a player on another screen, such as the
        // suggestions screen, never matches.
        ExoPlayer player = host.current() instanceof FullScreenPlaybackActivity ? Player.of(host) : null;
        return player != null && player.getCurrentMediaItem() != null
                && player.getCurrentMediaItem().playbackProperties.uri.toString().contains("/" + id + "/")
                && player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY;
    }
}
