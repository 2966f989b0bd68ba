/*
 * Drives the app against a backend started fresh for each test and checks the in-app messages a
 * viewer meets and the update prompt. The long test launches the app and waits in turn on the home
 * message, the update dialog and a show's message. After each message it asks MessageManager
 * whether that context would show one again, which confirms the message's frequency took effect.
 * It ends by accepting the update and checking the install intent. The second test checks the
 * seconds-based frequency rule directly, while the private helpers walk view trees for text, find
 * shown dialogs through Robolectric's shadow and count backend requests by name.
 */
package com.prinorix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.entity.message.Message;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.CODESBaseRootActivity;
import com.prinorix.ui.dialog.MessageFragment;
import com.prinorix.ui.video.AdFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** In-app messages on the home screen and after watching a show, and the self-update offered to a returning viewer. */
@RunWith(AppRunner.class)
public class MessagesAndUpdateTest {

    /**
     * Started before and stopped after every test, so the requests that count() tallies come only
     * from the current test.
     */
    private Backend backend;
    /**
     * Set by the long test when it launches the app; message() and clickDialogButton() read it, so
     * they may only be called after launch.
     */
    private AppHost host;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aReturningViewerIsShownTheHomeMessageOfferedTheUpdateAndShownTheShowsMessage() {
        // A returning viewer: the first launch is behind them, so a routine update is offered.
        SharedPreffUtils.firstLaunch();
        // Launched through the launcher intent after firstLaunch(), so the app starts as it would
        // for someone who has opened it before.
        host = AppHost.launch(AppHost.launcherIntent());

        // The home screen's message comes once the main screen opens, with its picture.
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity && message() != null
                && message().getDialog() != null && message().getDialog().isShowing(), Duration.ofMinutes(1)));
        // texts() trims each string and drops blank ones, so this is an exact match on one whole
        // text, not a substring search.
        assertTrue(texts(message().getDialog().getWindow().getDecorView()).contains("Welcome"));
        ImageView homePicture = message().getDialog().findViewById(R.id.adsImageView);
        // The picture loads asynchronously, so the check waits up to ten seconds for drawn() to
        // hold instead of reading it once.
        assertTrue(host.idleUntil(() -> drawn(homePicture), Duration.ofSeconds(10)));
        host.closeHomeMessage();
        // Its "once" frequency: the home screen asks for no message again.
        assertFalse(MessageManager.getInstance().shouldShowMessageForContext("home"));

        // dialogShows() matches substrings across every shown dialog, so the version in
        // parentheses may sit inside a longer title or message.
        assertTrue(host.idleUntil(() -> dialogShows("(version 13.6)"), Duration.ofSeconds(20)));
        assertTrue(dialogShows("A new version is available. Would you like to update now?"));

        // "Not now" on a routine update says where to find it later.
        ((android.app.AlertDialog) shownDialog("(version 13.6)")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the dialog that the neutral button opens reach the screen before it is
        // looked for.
        host.idle();
        assertTrue(dialogShows("You can update the app at any time from the menu."));
        // clickDialogButton() searches only the latest dialog, which at this point is the
        // follow-up notice and not the update prompt.
        clickDialogButton("OK");
        // The latest dialog is the notice just answered, so its closing is checked directly on it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // messages_on names the contexts that ask for messages, each with its frequency.
        assertTrue(MessageManager.getInstance().shouldShowMessageForContext("show-5"));
        // show-1 gets false, so a context left out of messages_on never asks for a message.
        assertFalse(MessageManager.getInstance().shouldShowMessageForContext("show-1"));

        // The show's message comes with its episodes and shows once the viewer has watched.
        RoutingManager.route("show://show-5");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Front Porch"), Duration.ofSeconds(20)));
        // Center on the show's screen leads to a screen offering Play, and the second center press
        // starts it.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Play"), Duration.ofSeconds(10)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> message() != null && message().getDialog() != null
                && message().getDialog().isShowing(), Duration.ofMinutes(1)));
        // Kept in a local because the link click below removes the fragment, after which message()
        // returns null.
        MessageFragment message = message();
        List<String> texts = texts(message.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Open House is back"));
        assertTrue(texts.toString(), texts.contains("Learn More"));
        // The ad sits in the message fragment's own child fragment manager under ads_container,
        // not in the activity's manager.
        Fragment ad = message.getChildFragmentManager().findFragmentById(R.id.ads_container);
        assertTrue(String.valueOf(ad), ad instanceof AdFragment);
        ImageView adPicture = ad.getView().findViewById(R.id.imageView1);
        assertTrue(host.idleUntil(() -> drawn(adPicture), Duration.ofSeconds(10)));

        // Its "session" frequency: not again in this session.
        assertFalse(MessageManager.getInstance().shouldShowMessageForContext("show-5"));

        // The link button closes the message and follows its link.
        message.getDialog().findViewById(R.id.link).performClick();
        // message() becomes null once no fragment tagged MessageFragment remains in the current
        // activity.
        assertTrue(host.idleUntil(() -> message() == null, Duration.ofSeconds(10)));
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Open House"), Duration.ofSeconds(10)));

        // Accepting the update downloads the package and starts its install, and the app closes.
        int versionChecks = count("get_app_versions");
        ((CODESBaseRootActivity) host.current()).checkUpdate();
        // Counting get_app_versions requests before checkUpdate() means the dialog found must
        // follow a new version request, not the earlier check.
        assertTrue(host.idleUntil(() -> count("get_app_versions") > versionChecks && dialogShows("(version 13.6)"),
                Duration.ofSeconds(20)));
        ((android.app.AlertDialog) shownDialog("(version 13.6)")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once at least one start to another app is recorded; the first of these is
        // then read as the install request.
        assertTrue(host.idleUntil(() -> !host.startsToOtherApps().isEmpty(), Duration.ofSeconds(20)));
        Intent install = host.startsToOtherApps().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the end of the path is compared, so the check holds wherever the package was saved.
        assertTrue(install.getData().getPath().endsWith("tg_update.apk"));
        assertTrue(host.idleUntil(() -> host.current() == null, Duration.ofSeconds(10)));
    }

    @Test
    public void aFrequencyInSecondsFiresOnlyOnceThatManySecondsHavePassed() {
        // The configuration is built from the frequency string "3600", a number of seconds, while
        // lastExecuted is set in milliseconds from the clock.
        Message.MessageConfiguration hourly = new Message.MessageConfiguration("3600");
        hourly.setLastExecuted(System.currentTimeMillis() - 60_000);
        // Worked case: 60 000 ms ago is 60 s, well under 3600 s, so it must not fire.
        assertFalse(Message.Frequency.shouldFire(hourly));
        hourly.setLastExecuted(System.currentTimeMillis() - 3_601_000);
        // 3 601 000 ms ago is 3601 s, one second past the hour, so it fires.
        assertTrue(Message.Frequency.shouldFire(hourly));
    }

    /**
     * Presses the first TextView, in depth-first order, whose whole text equals the label; dialog
     * buttons are TextViews, so this finds them. It searches the latest dialog's full tree with
     * hidden views included, idles so the click's effects run, and fails the test with the label
     * if nothing matches.
     */
    private void clickDialogButton(String label) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View v : views(decor)) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Flattens a view tree in pre-order: the root first, then each child's subtree in child order.
     * Visibility is not checked.
     */
    private static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Looks up the message dialog fragment by its tag in the current activity's support fragment
     * manager. Returns null when no activity is current or no such fragment is added; a current
     * activity that is not a FragmentActivity fails the cast.
     */
    private MessageFragment message() {
        return host.current() == null ? null : (MessageFragment) ((FragmentActivity) host.current())
                .getSupportFragmentManager().findFragmentByTag("MessageFragment");
    }

    /** A picture that the image loader has drawn: its bitmap, in a view with a size. */
    private static boolean drawn(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Looks across every dialog the shadow has recorded, not just the latest, so an older dialog
     * that is still showing also counts.
     */
    private static boolean dialogShows(String text) {
        return shownDialog(text) != null;
    }

    /**
     * Returns the first recorded dialog that is still showing and has a visible text containing
     * the given text, or null if there is none.
     */
    private static Dialog shownDialog(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))).findFirst().orElse(null);
    }

    /**
     * Collects the trimmed, non-blank texts of visible TextViews in pre-order. A view that is not
     * VISIBLE ends the walk for its whole subtree, so text under a hidden parent is left out.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Counts backend events whose request field equals the name. Events with no request field
     * never match, and zero means no such request was made.
     */
    private int count(String request) {
        int n = 0;
        for (Map<String, String> e : backend.events()) {
            if (request.equals(e.get("request"))) {
                n++;
            }
        }
        return n;
    }
}
