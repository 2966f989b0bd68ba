/*
 * Test helpers that drive the app like a viewer with a remote through AppHost: launching to home,
 * sending D-pad keys, long-pressing, and polling the rendered screen text for expected texts or
 * fragments. Most waits go through host.idleUntil with a timeout and return false instead of
 * throwing. Callers therefore wrap them in assertTrue with host.screen() as the message. The focus
 * helpers read the screen dump's "focus:" line, where labels appear in square brackets. Whether a
 * video started is judged from the Backend's recorded events rather than from the player's screen.
 */
package com.prinorix.details;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.ViewRootImpl;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;

/** A viewer with a remote: starts the app, presses keys, waits for what the screen shows. */
final class Remote {

    /**
     * D-pad key codes, statically imported by the tests.
     */
    static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int BACK = KeyEvent.KEYCODE_BACK;

    private Remote() {
    }

    /** The launcher start, up to the home rows with their items. */
    static AppHost start() {
        AppHost host = AppHost.launchToMainScreen();
        // All three texts are required, so start returns only once the home rows show their items
        // as well as their titles.
        if (!await(host, "Featured", "Popular Shows", "The Dark Lamp")) {
            throw new IllegalStateException("the home rows did not show:\n" + host.screen());
        }
        return host;
    }

    static void press(AppHost host, int... keys) {
        for (int key : keys) {
            host.key(key);
        }
    }

    /**
     * Holds a key down as a remote does: the press, its repeat flagged as a long press after the
     * long-press time, and the release.
     */
    static void hold(AppHost host, int keyCode) {
        // Events go straight to the window's ViewRootImpl rather than through host.key, so the
        // press, repeat and release can carry their own times and flags.
        ViewRootImpl window = host.current().getWindow().getDecorView().getViewRootImpl();
        long down = SystemClock.uptimeMillis();
        KeyEvent press = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0);
        window.dispatchInputEvent(press);
        // Lets the app run for the long-press timeout plus 200 ms before the repeat is sent; with
        // a 500 ms timeout, for example, it waits 700 ms.
        host.idleUntil(() -> false, Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        long later = SystemClock.uptimeMillis();
        // changeTimeRepeat copies the press with repeat count 1 and adds FLAG_LONG_PRESS to its
        // flags, like the repeat sent while a key is held.
        window.dispatchInputEvent(KeyEvent.changeTimeRepeat(press, later, 1, press.getFlags() | KeyEvent.FLAG_LONG_PRESS));
        // The release keeps the original down time, so it pairs with the press.
        window.dispatchInputEvent(new KeyEvent(down, later, KeyEvent.ACTION_UP, keyCode, 0));
        host.idle();
    }

    /** Moves to the dialog's button with this label and presses it. */
    static boolean choose(AppHost host, String label) {
        // The first move is DOWN, into the dialog's buttons, and later moves are RIGHT along the
        // row; a label on the third button is found after DOWN, RIGHT. The label is found at most
        // three moves away, otherwise the result is false.
        for (int i = 0; i < 4; i++) {
            if (focused(host).contains("[" + label + "]")) {
                host.key(OK);
                return true;
            }
            host.key(i == 0 ? DOWN : RIGHT);
        }
        return false;
    }

    /** The screen's line naming the focused view and its texts. */
    static String focused(AppHost host) {
        // Returns an empty string when there is no focus line, so callers' contains checks fail
        // instead of throwing.
        return host.screen().lines().filter(line -> line.startsWith("focus:")).findFirst().orElse("");
    }

    static boolean dialogShowing() {
        // Only the most recent dialog is checked; an older dialog that is still showing is not
        // seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Moves down the rows until the one with this title has the focus. */
    static boolean downTo(AppHost host, String rowTitle) {
        // At most eight DOWN presses. Only the opening bracket is matched, so a title followed by
        // more text on the focus line also counts.
        for (int i = 0; i < 8; i++) {
            if (focused(host).contains("[" + rowTitle)) {
                return true;
            }
            host.key(DOWN);
        }
        return false;
    }

    /** Waits until the screen (the activity and any dialog) shows every text. */
    static boolean await(AppHost host, String... texts) {
        List<String> wanted = Arrays.asList(texts);
        // The screen is read again on every poll, and all the texts must be present in the same
        // reading.
        return host.idleUntil(() -> wanted.stream().allMatch(host.screen()::contains), Duration.ofSeconds(20));
    }

    /** The screen fragment on top of the sections. */
    static Fragment top(AppHost host) {
        // Null when the current activity is not a FragmentActivity; callers' instanceof checks
        // then fail instead of throwing.
        return host.current() instanceof FragmentActivity
                ? ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.section_content)
                : null;
    }

    /**
     * Polls for up to twenty seconds until the section_content fragment is of the given type.
     */
    static boolean awaitTop(AppHost host, Class<? extends Fragment> type) {
        return host.idleUntil(() -> type.isInstance(top(host)), Duration.ofSeconds(20));
    }

    /** The id of the episode on the details screen on top. */
    static String episodeShown(AppHost host) {
        Fragment top = top(host);
        // Null unless the top fragment is a BaseEpisodeAssetsFragment; the id comes from the Video
        // in its "param_episode" argument.
        return top instanceof BaseEpisodeAssetsFragment
                ? ((Video) top.getArguments().getSerializable("param_episode")).getId() : null;
    }

    /** Waits for the backend to be asked to start the video: the player took it over. */
    static boolean awaitVideoStart(AppHost host, Backend backend, String id) {
        // Allows thirty seconds, longer than the other waits in this class.
        return host.idleUntil(() -> started(backend, id), Duration.ofSeconds(30));
    }

    static boolean started(Backend backend, String id) {
        // A match needs the request name video_start and the same id on one event; any earlier
        // start still in the log counts.
        return backend.events().stream()
                .anyMatch(e -> "video_start".equals(e.get("request")) && id.equals(e.get("id")));
    }

    /**
     * Signs the seed user (unpaid) in as the login form does: its login request, the event that
     * stores the session, the restart through the splash. The given step runs with the session.
     */
    static void signIn(AppHost host, Runnable withSession) {
        // Throws with the screen dump if the sign-in helper reports failure or the home rows don't
        // come back.
        if (!SignIn.as(host, "demo", "demo1234", withSession) || !await(host, "Featured", "Popular Shows")) {
            throw new IllegalStateException("no main screen after signing in:\n" + host.screen());
        }
    }
}
