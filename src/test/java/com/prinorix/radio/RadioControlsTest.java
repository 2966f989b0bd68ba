/*
 * Pauses and resumes the radio from every control the app answers: remote keys, the notification's
 * action buttons, media-button broadcasts to MusicIntentReceiver and audio-focus changes. Each
 * step is checked by the state of the MediaPlayer for track t-11. A second test drives RadioPlayer
 * directly with an observer that records what it hears and a 5000 ms media entry, to check which
 * calls the player ignores. The backend starts before each test and stops after it; host and
 * players are set at the start of the first test and read by the is helper.
 */
package com.prinorix.radio;

import static com.prinorix.radio.Radio.OK;
import static com.prinorix.radio.Radio.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.app.App;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.radio.utils.MusicIntentReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;

/** Pausing and resuming the radio: the remote, the notification, media buttons and audio focus. */
@RunWith(AppRunner.class)
public class RadioControlsTest {

    private Backend backend;
    private AppHost host;
    /**
     * Filled by Radio.players(), which runs after sign-in and before the route, so it holds the
     * players the station makes.
     */
    private List<ShadowMediaPlayer> players;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theRadioPausesAndResumesFromEachControl() throws Exception {
        host = AppHost.launchToMainScreen();
        assertTrue(SignIn.asDemo(host));
        players = Radio.players();
        RoutingManager.route("station://st-1");
        // t-11 is the track st-1 starts with; the wait covers loading, preparing and starting the
        // stream.
        assertTrue(host.idleUntil(() -> is(State.STARTED), Duration.ofSeconds(20)));

        // The remote: OK on the play button, which has the focus when the player opens.
        host.key(OK);
        assertTrue(host.idleUntil(() -> is(State.PAUSED), Duration.ofSeconds(10)));
        // The first action's title follows the state: Play while paused, Pause while playing.
        assertEquals("Play", notification().actions[0].title);
        host.key(OK);
        assertTrue(host.idleUntil(() -> is(State.STARTED), Duration.ofSeconds(10)));
        assertEquals("Pause", notification().actions[0].title);

        // The notification's first button.
        send(notification().actions[0].actionIntent);
        // Sending the same first action again toggles back, so one intent serves both directions.
        assertTrue(host.idleUntil(() -> is(State.PAUSED), Duration.ofSeconds(10)));
        send(notification().actions[0].actionIntent);
        assertTrue(host.idleUntil(() -> is(State.STARTED), Duration.ofSeconds(10)));

        // A media button, as the system hands it to the app.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(host.idleUntil(() -> is(State.PAUSED), Duration.ofSeconds(10)));
        // HEADSETHOOK toggles just like PLAY_PAUSE; here it brings the paused stream back.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(host.idleUntil(() -> is(State.STARTED), Duration.ofSeconds(10)));

        // Another app takes the audio focus for a while, then gives it back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) App.getInstance()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // The listener is the one the app gave with its last focus request when the stream
        // started, and calling it directly plays the system's part. A transient loss is expected
        // to pause the stream rather than stop it, and AUDIOFOCUS_GAIN then resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(host.idleUntil(() -> is(State.PAUSED), Duration.ofSeconds(10)));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.idleUntil(() -> is(State.STARTED), Duration.ofSeconds(10)));

        // The notification's stop button ends the radio.
        send(notification().actions[1].actionIntent);
        // After stop, no t-11 player is started or paused; any other state passes.
        assertTrue(host.idleUntil(() -> !is(State.STARTED) && !is(State.PAUSED), Duration.ofSeconds(10)));
    }

    @Test
    public void thePlayerPausesOnlyWhatPlaysResumesOnlyWhatIsPausedAndReportsAStreamItCannotOpen() {
        List<String> heard = new ArrayList<>();
        RadioPlayer.IRadioPlayerObserver observer = new RadioPlayer.IRadioPlayerObserver() {
            @Override
            public void onStreamStart() {
                heard.add("start");
            }

            @Override
            public void onSteamStop() {
                heard.add("stop");
            }

            @Override
            public void onError() {
                heard.add("error");
            }

            @Override
            public void onStreamEnd() {
                heard.add("end");
            }

            @Override
            public void onStreamPaused() {
                heard.add("paused");
            }

            @Override
            public void onStreamResumed() {
                heard.add("resumed");
            }
        };
        // Only the first URL gets a media entry, with a 5000 ms length. The second URL used below
        // has none, and the test expects that player to report an error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/a.wav"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        RadioPlayer player = new RadioPlayer(observer);

        // A pause before anything plays must report nothing: the expected list has no event before
        // start.
        player.pauseStream();
        player.playStream("http://radio.example/a.wav", "A", "Artist", null);
        shadowOf(Looper.getMainLooper()).idle();
        // A resume while playing and the second pause both do nothing, so exactly one paused and
        // one resumed are expected.
        player.resumeStream();
        player.pauseStream();
        player.pauseStream();
        assertFalse(player.isBusy());
        player.resumeStream();
        assertTrue(player.isBusy());
        // Six seconds of main-looper time pass the 5000 ms length, so the stream completes, end is
        // heard and the player is no longer busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(player.isBusy());
        // The second stop adds nothing; only one stop is expected.
        player.stopStream();
        player.stopStream();
        // A fresh player on a source with no media entry; error must be the last event heard.
        new RadioPlayer(observer).playStream("http://radio.example/none.wav", "B", "Artist", null);

        assertEquals(List.of("start", "paused", "resumed", "end", "stop", "error"), heard);
    }

    /**
     * Every check looks at t-11, the track st-1 starts with, on the backend that serves it.
     */
    private boolean is(State state) {
        return playing(players, backend, "t-11", state);
    }

    private void send(PendingIntent intent) throws PendingIntent.CanceledException {
        // Sending the PendingIntent only queues its delivery; idling runs the receiver and
        // whatever it posts.
        intent.send();
        host.idle();
    }

    private void mediaButton(int keyCode) {
        Context app = App.getInstance();
        // One press is a DOWN broadcast then an UP broadcast, both addressed by class to
        // MusicIntentReceiver. The test expects one toggle per press, not one per event.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(app, MusicIntentReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        host.idle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the app posts under id 199, the same id RadioListenTest reads.
        return shadowOf(manager).getNotification(199);
    }
}
