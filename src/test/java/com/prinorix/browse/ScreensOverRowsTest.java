package com.prinorix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.SignIn;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.DownloadsFragment;
import com.prinorix.ui.social.CommentsFragment;
import com.prinorix.ui.social.PostItemFragment;
import com.prinorix.ui.social.UserProfileFragment;
import com.prinorix.ui.tools.UpgradeToPremiumWebView;
import com.prinorix.ui.tools.account.TvProfileFragment;
import com.prinorix.ui.utils.update.UpdateAvailable;
import com.prinorix.ui.view.custom.CheckedImageLayout;
import com.prinorix.videorecording.ui.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.backend.Backend;

/**
 * Screens opened over the rows, used with the remote alone: each covers the rows and has the
 * focus, the d-pad moves between its controls, OK presses them and Back closes the screen.
 */
@RunWith(AppRunner.class)
public class ScreensOverRowsTest {

    private static final Duration WAIT = Duration.ofSeconds(20);
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    private static final int BACK = KeyEvent.KEYCODE_BACK;

    private AppHost host;

    @Test
    public void premiumAPostProfileRecordingAndOfflineModeWorkWithTheRemote() throws Exception {
        Backend backend = Backend.start();
        try {
            host = AppHost.launchToMainScreen();
            assertTrue(SignIn.asDemo(host));
            assertTrue(host.idleUntil(() -> onRows(), WAIT));

            // The premium page has the focus on its page; Down reaches its button, whose OK opens
            // the upgrade page. The stand-in offers an update, which the button would offer first;
            // here the app is up to date.
            UpdateAvailable.getInstance().setNewState("routine update", 13.5f, 13.5f, "");
            RoutingManager.route("nav://premium");
            host.idle();
            assertEquals("WebView #webView", focused());
            host.key(DOWN);
            assertEquals("CodesButton #btnBottom [Upgrade to Premium]", focused());
            host.key(OK);
            assertTrue(host.idleUntil(() -> top() instanceof UpgradeToPremiumWebView, WAIT));
            assertTrue(back(2));

            // A post: a reaction, a comment from its comments screen, its more-menu.
            RoutingManager.route("post://post-1");
            assertTrue(host.idleUntil(() -> Screens.showing(host, PostItemFragment.class)
                    && host.visibleTexts().contains("3 reactions") && !onRows(), WAIT));
            assertEquals("AppCompatCheckBox", moveTo(DOWN, "AppCompatCheckBox"));
            host.key(OK);
            assertTrue(host.idleUntil(() -> backend.lastEvent("update_reactions") != null, WAIT));
            assertEquals("AppCompatTextView #commentView [Comment]", moveTo(RIGHT, "AppCompatTextView #commentView [Comment]"));
            host.key(OK);
            assertTrue(host.idleUntil(() -> Screens.showing(host, CommentsFragment.class), WAIT));
            assertEquals("AppCompatEditText #commentEditText", moveTo(DOWN, "AppCompatEditText #commentEditText"));
            host.type("Nice set!");
            host.key(RIGHT);
            host.key(OK);
            assertTrue(host.idleUntil(() -> backend.lastEvent("add_comment") != null, WAIT));
            assertEquals("Nice set!", backend.lastEvent("add_comment").get("body"));
            host.key(BACK);
            assertFalse(Screens.showing(host, CommentsFragment.class));
            assertEquals("AppCompatTextView #userName [mika]", moveTo(UP, "AppCompatTextView #userName [mika]"));
            assertEquals("AppCompatImageView #socialMoreView", moveTo(RIGHT, "AppCompatImageView #socialMoreView"));
            host.key(OK);
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.reportView));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            host.key(BACK);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // The viewer's own profile replaces the section with the post in it; Back brings the
            // post back, and Back again closes it.
            RoutingManager.route("user://u-1");
            assertTrue(host.idleUntil(() -> Screens.showing(host, UserProfileFragment.class), WAIT));
            host.key(BACK);
            assertTrue(host.idleUntil(() -> Screens.showing(host, PostItemFragment.class) && !onRows(), WAIT));
            host.key(BACK);
            assertFalse(Screens.showing(host, PostItemFragment.class));
            assertTrue(onRows());

            // The profile screen hides the rows and has the focus.
            RoutingManager.route("nav://profile");
            host.idle();
            assertTrue(top() instanceof TvProfileFragment);
            assertTrue(covers(top()));
            assertEquals("CodesButton #btnRandom [Random]", focused());
            assertTrue(back(1));

            // Offline mode shows the downloads alone, with the focus on their list.
            RoutingManager.route("nav://offline");
            host.idle();
            assertTrue(top() instanceof DownloadsFragment);
            assertTrue(covers(top()));
            assertEquals("RecyclerView #itemsRecyclerView", focused());
            host.key(DOWN);
            assertEquals("RecyclerView #itemsRecyclerView", focused());
            // Back there opens the menu over them, with the focus in it, and OK on a section opens it.
            host.key(BACK);
            assertTrue(focused().startsWith("RecyclerView #recycler_view [Logout, Home"));
            host.key(RIGHT);
            host.key(OK);
            assertTrue(host.idleUntil(() -> onRows(), WAIT));
            assertFalse(top() instanceof DownloadsFragment);

            // The recording screen has the focus on its record button, and OK starts a recording:
            // the button shows it, and finishing and clearing wait for its end.
            RoutingManager.route("nav://record");
            host.idle();
            host.answerPermissions(true);
            assertTrue(host.idleUntil(() -> host.current() instanceof RecordingActivity, WAIT));
            assertTrue(host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
            assertEquals("CheckedImageLayout #button_record", focused());
            host.key(LEFT);
            assertEquals("ImageView #btn_clean", focused());
            host.key(RIGHT);
            host.key(OK);
            assertTrue(((CheckedImageLayout) host.current().findViewById(R.id.button_record)).isChecked());
            assertFalse(host.current().findViewById(R.id.btn_finish).isEnabled());
            assertFalse(host.current().findViewById(R.id.btn_clean).isEnabled());
        } finally {
            backend.stop();
        }
    }

    /** The screen's line naming the focused view and its texts, without its "focus: ". */
    private String focused() {
        return host.screen().lines().filter(line -> line.startsWith("focus: ")).findFirst().orElse("")
                .substring("focus: ".length());
    }

    /** Presses the key until the focused view is the one described, at most eight times; the focus then. */
    private String moveTo(int key, String view) {
        for (int i = 0; i < 8 && !focused().equals(view); i++) {
            host.key(key);
        }
        return focused();
    }

    /** Presses Back as often as given; says whether the rows then have the focus. */
    private boolean back(int times) {
        for (int i = 0; i < times; i++) {
            host.key(BACK);
        }
        return onRows();
    }

    private boolean onRows() {
        return focused().startsWith("LinearLayout [Featured");
    }

    /** The screen opened over the whole main screen. */
    private Fragment top() {
        return ((CODESMainActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private static boolean covers(Fragment screen) {
        View view = screen.getView();
        return view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE;
    }
}
