/*
 * Covers the ads and polls a video's cues bring, in two ways. The first test plays a clip through
 * the app with key presses, checks the pre-roll video and two-choice ads, a static mid-roll and
 * the poll, then sets the premium flag and checks that the rest are skipped, reading the pingback
 * keys and votes the Backend recorded. The second test fetches get_cues replies over HTTP, parses
 * them with the app's Gson setup, and feeds the cues straight into a CuesHelper whose listener
 * logs each start as a string. played() takes one showing off each cue before it reaches
 * CuesHelper.
 */
package com.prinorix.ads;

import static com.prinorix.ads.Screens.events;
import static com.prinorix.ads.Screens.shown;
import static com.prinorix.ads.Screens.views;
import static com.prinorix.ads.Screens.watchedAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.playback.fragments.AbstractSuggestionFragment;
import com.prinorix.playback.fragments.AdsBaseFragment;
import com.prinorix.playback.fragments.AdsOptFragment;
import com.prinorix.playback.fragments.AdsStaticFragment;
import com.prinorix.playback.fragments.AdsVideoFragment;
import com.prinorix.playback.fragments.PollFragment;
import com.prinorix.playback.fragments.VideoFragment;
import com.prinorix.playback.helpers.PlaybackServiceImpl.PlaybackItem;
import com.prinorix.playback.helpers.cue.CuesHelper;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Loop;
import com.prinorix.network.content.CueSetContent;
import com.prinorix.network.parser.GsonFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/**
 * Ads and polls that a video's cues bring: the pre-roll, the mid-rolls at their times and the
 * post-roll, each ad reported with its pingback key, and a poll answered with the remote.
 */
@RunWith(AppRunner.class)
public class RollAdsTest {

    @Test
    public void aClipPlaysItsRollAdsAndPollAndAPremiumUserSkipsTheRestOfItsAds() throws Exception {
        // Each test starts its own Backend and stops it in the finally block.
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));
            // The clip is in the first row; its details open with the play button focused.
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
            // If the first DOWN did not land on the Featured row, UP puts the focus back on it.
            if (!host.screen().contains("focus: LinearLayout [Featured]")) {
                host.key(KeyEvent.KEYCODE_DPAD_UP);
            }
            // Up to six RIGHT presses, stopping as soon as the clip's title is visible.
            for (int i = 0; i < 6 && !host.visibleTexts().contains("Behind the Scenes"); i++) {
                host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // Opening the clip focuses the play button; host.press then starts playback.
            assertTrue(host.screen().contains("focus: AppCompatImageView #play"));
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);

            // Pre-roll: a video ad, then the two-choice ad; OK takes the first choice, which plays.
            assertTrue(host.playUntil(() -> shown(host, AdsVideoFragment.class) != null, Duration.ofSeconds(20)));
            assertTrue(host.playUntil(() -> shown(host, AdsOptFragment.class) != null, Duration.ofSeconds(20)));
            assertTrue(host.visibleTexts().containsAll(List.of("The Long Road", "Night Shift")));
            // The two-choice ad focuses its first choice on its own, within two seconds.
            assertTrue(host.playUntil(() -> host.screen().contains("focus: AppCompatImageView #button_choice1"), Duration.ofSeconds(2)));
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> shown(host, AdsVideoFragment.class) != null, Duration.ofSeconds(5)));
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(20)));
            // watchedAds returns the pingback keys in the order the Backend got them: the video
            // ad, then the choice taken.
            assertEquals(List.of("ad-1-pb", "ad-2a-pb"), watchedAds(backend));

            // At 3 s a static ad.
            assertTrue(host.playUntil(() -> shown(host, AdsStaticFragment.class) != null, Duration.ofSeconds(20)));
            // The video fragment must return once the static ad is done.
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(20)));
            assertEquals(List.of("ad-1-pb", "ad-2a-pb", "ad-3-pb"), watchedAds(backend));

            // At 5 s the poll: a choice, then its prompt, sends the vote and the video goes on.
            assertTrue(host.playUntil(() -> shown(host, PollFragment.class) != null, Duration.ofSeconds(20)));
            // The poll's view is captured once, so the later checks read the same view even after
            // the poll closes.
            View poll = shown(host, PollFragment.class).getView();
            // The choice list is ready once its RecyclerView holds three children.
            assertTrue(host.playUntil(() -> views(poll, RecyclerView.class).stream().anyMatch(list -> list.getChildCount() == 3),
                    Duration.ofSeconds(10)));
            View prompt = poll.findViewById(R.id.promptButton);
            // RIGHT moves to a choice and CENTER picks it, which makes the prompt button visible.
            host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> prompt.getVisibility() == View.VISIBLE, Duration.ofSeconds(2)));
            // DOWN from the choices puts the focus on the prompt, and CENTER on it sends the vote.
            host.press(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.playUntil(prompt::isFocused, Duration.ofSeconds(2)));
            host.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.playUntil(() -> shown(host, VideoFragment.class) != null, Duration.ofSeconds(5)));
            // The vote reaches the Backend after the video is back, so the test waits for it
            // separately.
            assertTrue(host.playUntil(() -> !events(backend, "vote").isEmpty(), Duration.ofSeconds(5)));
            Map<String, String> vote = events(backend, "vote").get(0);
            // The vote names the poll, the chosen choice and the clip it belongs to.
            assertEquals("poll-1", vote.get("id"));
            assertEquals("pc-1", vote.get("choice_id"));
            assertEquals("clip-1", vote.get("parent_id"));
            // Every ad event reported so far is a show event tied to clip-1.
            assertTrue(events(backend, "register_ad_event").stream()
                    .allMatch(e -> "show".equals(e.get("type")) && e.get("event_parameters").contains("\"id\":\"clip-1\"")));

            // Now the user is premium (the app's own flag; the server still knows an unpaid user):
            // the static ad at 8 s and the post-roll ad are skipped, and the suggestions follow.
            UserInfoLiveData.setPremiumUser(true);
            List<Class<?>> seen = new ArrayList<>();
            // Any ad fragment shown before the suggestions is recorded once, so an empty list
            // proves that no ad showed.
            assertTrue(host.playUntil(() -> {
                if (shown(host, AdsBaseFragment.class) != null && seen.isEmpty()) {
                    seen.add(AdsBaseFragment.class);
                }
                return shown(host, AbstractSuggestionFragment.class) != null;
            }, Duration.ofSeconds(20)));
            assertEquals(List.of(), seen);
            // No new pingback keys means the skipped ads were not reported either.
            assertEquals(List.of("ad-1-pb", "ad-2a-pb", "ad-3-pb"), watchedAds(backend));
        } finally {
            backend.stop();
        }
    }

    /**
     * The cues of one roll as CuesHelper takes them: the first sync cue drives what plays, the
     * async ones start at once, and a played cue makes way for the next.
     */
    @Test
    public void aRollsSyncCuesPlayOneByOneAndItsAsyncCuesStartAtOnce() throws Exception {
        Backend backend = Backend.start();
        try {
            // Both clips' cue sets come from the Backend's own reply, parsed the same way the app
            // parses it.
            CueSetContent.CueRolls clip1 = rolls(backend, "clip-1");
            CueSetContent.CueRolls clip2 = rolls(backend, "clip-2");
            List<String> calls = new ArrayList<>();
            // The recorder logs each listener call into calls, which the assertions compare.
            CuesHelper helper = new CuesHelper(RuntimeEnvironment.getApplication(), recorder(calls));

            // Two ads in the pre-roll: the video ad first, counted 1 of 2, then the two-choice ad.
            List<Cue> preRoll = played(clip1.getPreRoll());
            // Only the first sync cue is started; the second waits until the first is removed.
            helper.onShowPreRoll(true, preRoll);
            assertEquals(List.of("ads ADS_VIDEO"), calls);
            // The count is two ads and the index 1, so the first ad counts as 1 of 2.
            assertEquals(2, helper.getAdsCount());
            assertEquals(1, helper.getAdsIndex());
            // Removing the played cue promotes the next one: now the two-choice ad, counted 2 of
            // 2.
            helper.removeCueIfNeed();
            assertEquals(PlaybackItem.ADS_OP_VIDEO, helper.getCurrentPlayBackItem());
            assertEquals(2, helper.getAdsIndex());
            helper.removeCueIfNeed();
            // After both removals no sync cue is left.
            assertTrue(helper.isEmptySyncCuePackages());

            // Mid-rolls are keyed by their time in hundredths of a second; a loop comes 40 ms early.
            Map<Long, List<Cue>> midRoll = clip2.getMidRollMap();
            assertEquals(List.of(150L, 200L, 400L, 600L, 896L), midRoll.keySet().stream().sorted().collect(Collectors.toList()));

            // Log, loop and tap-region cues start as they come and leave the video playing; a
            // poll or an offer takes over, and an offer shows only once.
            calls.clear();
            // The cues are handed over out of time order, so the log shows that async cues start
            // in list order.
            List<Cue> mixed = played(List.of(midRoll.get(150L).get(0), midRoll.get(896L).get(0), midRoll.get(600L).get(0),
                    midRoll.get(200L).get(0), midRoll.get(400L).get(0)));
            helper.onShowMidRoll(mixed);
            // Log, loop and tap-region cues each start at once, while only the first of the offer
            // and the poll starts.
            assertEquals(List.of("log cue-log-1", "loop local://seek/8", "interaction cue-tap-1", "offer"), calls);
            // played() took the fourth cue's only showing, so it will not show again.
            assertEquals(0, mixed.get(3).getIterations());
            assertEquals(PlaybackItem.PRODUCT_OFFERING, helper.getCurrentPlayBackItem());
            helper.removeCueIfNeed();
            // Removing the offer makes the poll the current item.
            assertEquals(PlaybackItem.POLL, helper.getCurrentPlayBackItem());
        } finally {
            backend.stop();
        }
    }

    /** The stand-in's get_cues reply for one item, read as the app reads it. */
    private static CueSetContent.CueRolls rolls(Backend backend, String id) throws Exception {
        // The reply is read from the Backend's port, and try-with-resources closes the stream on
        // failure too.
        try (InputStream in = new URL("http://localhost:" + backend.port() + "/api/get_cues?id=" + id).openStream()) {
            return GsonFactory.createGson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), CueSetContent.class).getRolls();
        }
    }

    /** Cues as ContentManager hands them on: one showing is taken off each. */
    private static List<Cue> played(List<Cue> cues) {
        // The cues themselves are changed; the returned copy is a mutable list even when the input
        // came from List.of.
        cues.forEach(Cue::decrementNumIteration);
        return new ArrayList<>(cues);
    }

    private static CuesHelper.OnCuesListener recorder(List<String> calls) {
        // Time and loading updates are not logged, so calls holds only cue starts, completions and
        // choice openings.
        return new CuesHelper.OnCuesListener() {
            @Override
            public void onStartAds(PlaybackItem playbackItem) {
                calls.add("ads " + playbackItem);
            }

            @Override
            public void onStartPoll() {
                calls.add("poll");
            }

            @Override
            public void onStartProductOffering() {
                calls.add("offer");
            }

            @Override
            public void onStartLoop(Loop cue) {
                calls.add("loop " + cue.getLink());
            }

            @Override
            public void onStartInteraction(Cue cue) {
                calls.add("interaction " + cue.getId());
            }

            @Override
            public void onStartLog(Cue cue) {
                calls.add("log " + cue.getId());
            }

            @Override
            public void onStartReferenceObject(Cue cue) {
                calls.add("reference " + cue.getId());
            }

            @Override
            public void onCompletedCue() {
                calls.add("completed");
            }

            @Override
            public void onUpdateTime(int time) {
            }

            @Override
            public void onUpdateLoadingScreen(boolean isLoading) {
            }

            @Override
            public void onOpenChoiceAd(int index) {
                calls.add("choice " + index);
            }
        };
    }
}
