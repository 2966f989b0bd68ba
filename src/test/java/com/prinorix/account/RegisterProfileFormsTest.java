/*
 * Drives the app with remote-control key presses against a locally started Backend to cover
 * registering, editing the profile and sending the server-built feedback form, then checks where
 * the form, profile and info routes lead. The first test walks one viewer through three register
 * attempts, the profile editor and the feedback form, and each step relies on the focus the step
 * before left behind, so key counts and their order must change together. The second test puts a
 * recording proxy in as the routing listener and compares the methods it reached. Helpers find the
 * fragment in the root layout, close alerts, erase typed text and read string resources.
 */
package com.prinorix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.routing.OnRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.account.TvProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** Registering, the profile screen and the server's forms, with the remote, against the backend stand-in. */
@RunWith(AppRunner.class)
public class RegisterProfileFormsTest {

    @Test
    public void aNewViewerRegistersPicksAProfileAndSendsFeedback() throws Exception {
        // Each test starts its own Backend and stops it in the finally block, so a failed
        // assertion does not leave it running for the next test.
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            // The result is not asserted; the wait only lets the main screen load its rows before
            // routing away from it.
            host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20));

            // Register: the seed user's name is taken.
            RoutingManager.route("nav://register");
            host.idle();
            // The register route puts a TVFormFragment into R.id.rootLayout, which is what
            // fragment() reads.
            assertTrue(fragment(host) instanceof TVFormFragment);
            assertTrue(host.visibleTexts().contains("Create Account"));
            // The fields come in the order username, email, screen name, password, and DPAD_DOWN
            // moves focus one field on.
            host.type("demo");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("fresh@example.org");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("Brave Blue Fox");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("secret99");
            // The terms box, then the button.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.screen().contains("[Create account]"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            // The error comes in an alert that holds the focus, so dismiss() has to close it
            // before any field can be reached again.
            assertTrue(host.idleUntil(() -> host.screen().contains(text(R.string.register_username_taken)),
                    Duration.ofSeconds(20)));
            dismiss(host);

            // A new name with the seed user's email: the email exists.
            press(host, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
            // Five UP presses lead from the button back over the terms box, password, screen name
            // and email to the username field; erase() then deletes exactly as many characters as
            // were typed.
            erase(host, "demo");
            host.type("fresh");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            erase(host, "fresh@example.org");
            host.type("demo@example.org");
            // Four DOWN presses go from the email field over screen name, password and the terms
            // box, which stays ticked, to the button.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.idleUntil(() -> host.screen().contains(text(R.string.register_email_exists)),
                    Duration.ofSeconds(20)));
            // A refused registration must leave nobody signed in.
            assertFalse(UserInfoLiveData.isLoggedIn());
            dismiss(host);

            // A free email creates the user, who is then signed in.
            press(host, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_UP);
            // From the button, four UP presses land on the email field.
            erase(host, "demo@example.org");
            host.type("fresh@example.org");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            // Success shows the main activity again, so the wait allows 30 seconds rather than 20.
            assertTrue(host.idleUntil(() -> UserInfoLiveData.isLoggedIn() && host.current() instanceof CODESMainActivity
                    && host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));
            assertEquals("fresh", UserInfoLiveData.instance().getValue().getUsername());
            // A newly registered account is not premium.
            assertFalse(UserInfoLiveData.isPremiumUser());

            // Profile: names from profile_names, avatars from profile_avatars; Save sends profile_update.
            RoutingManager.route("nav://profile");
            host.idle();
            assertTrue(fragment(host) instanceof TvProfileFragment);
            // The name lists are filled once the profile data has loaded, and the screen name
            // typed at registration is shown next to them.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Heron"), Duration.ofSeconds(20)));
            assertTrue(host.visibleTexts().contains("Brave Blue Fox"));
            // Each name list moves one name on, then the avatar list one avatar on.
            press(host, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Three DOWN and RIGHT pairs moved the three name lists one step each and the fourth
            // moved the avatar list, giving the combined name checked here.
            assertTrue(host.visibleTexts().contains("Quiet Green Heron"));
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.screen().contains("[" + text(R.string.save) + "]"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            // Waiting until the profile fragment is gone shows that Save has finished before the
            // stored user is read.
            assertTrue(host.idleUntil(() -> !(fragment(host) instanceof TvProfileFragment), Duration.ofSeconds(20)));
            UserInfo user = UserInfoLiveData.instance().getValue();
            // The screen name is kept in lower case, although the screen shows it in title case.
            assertEquals("quiet green heron", user.getScreenName());
            assertEquals("av-2", user.getAvatarId());
            // The avatar URL doubles as the assertion message, so a failure prints it.
            assertTrue(user.getAvatar(), user.getAvatar().contains("av-2"));

            // Opened again, the screen shows the new name.
            RoutingManager.route("nav://profile");
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Quiet Green Heron"), Duration.ofSeconds(20)));
            // BACK closes the reopened profile so the feedback route starts from the main screen.
            press(host, KeyEvent.KEYCODE_BACK);

            // Feedback: the form's rows and token come from form_get_handler; Send posts form_post_handler.
            RoutingManager.route("nav://feedback");
            // The form opens with the focus on an edit field already holding the signed-in user's
            // email.
            assertTrue(host.idleUntil(() -> host.screen().contains("focus: AppCompatEditText [fresh@example.org]"),
                    Duration.ofSeconds(20)));
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            host.type("Lovely shows");
            press(host, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(host.screen().contains("[Send]"));
            press(host, KeyEvent.KEYCODE_DPAD_CENTER);
            // Only the event carrying the typed message counts, so other posts the Backend records
            // are ignored.
            assertTrue(host.idleUntil(() -> backend.events().stream().anyMatch(this::isFeedback), Duration.ofSeconds(20)));
            Map<String, String> sent = backend.events().stream().filter(this::isFeedback).findFirst().get();
            assertEquals("fresh@example.org", sent.get("email"));
            assertEquals("feedback", sent.get("form"));
            // After a successful send a thank-you toast shows and the form closes.
            assertTrue(host.idleUntil(() -> text(R.string.thank_you_feedback).equals(ShadowToast.getTextOfLatestToast()),
                    Duration.ofSeconds(10)));
            assertFalse(fragment(host) instanceof TVFormFragment);

            // nav://contact and form://feedback open the same server form.
            RoutingManager.route("nav://contact");
            // The contact route must show the same titled form with the same prefilled email as
            // the feedback route.
            assertTrue(host.idleUntil(() -> host.screen().contains("[fresh@example.org]")
                    && host.visibleTexts().contains("Feedback"), Duration.ofSeconds(20)));
            press(host, KeyEvent.KEYCODE_BACK);
            RoutingManager.route("form://feedback");
            assertTrue(host.idleUntil(() -> host.screen().contains("[fresh@example.org]")
                    && host.visibleTexts().contains("Feedback"), Duration.ofSeconds(20)));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void formProfileAndInfoRoutesReachTheirHandlers() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements OnRoutingListener without writing out each method; every call
        // is logged as its name plus its first argument, when there is one.
        OnRoutingListener listener = (OnRoutingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnRoutingListener.class}, (proxy, method, args) -> {
                    // Methods declared by Object are not logged as routes: toString answers a
                    // fixed name and the rest, such as equals and hashCode, are passed on to the
                    // calls list.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("toString") ? "recorder" : method.invoke(calls, args);
                    }
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    // Methods that return boolean get false and all others get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // The finally block sets the listener back to null so later tests do not reach this
        // recorder.
        RoutingManager.setRoutingListener(listener);
        try {
            for (String route : new String[]{"nav://feedback", "nav://contact", "form://survey", "nav://profile",
                    "nav://forgotpassword", "nav://about", "nav://privacy"}) {
                // route() must return true for every route here, or the route itself is named in
                // the failure.
                assertTrue(route, RoutingManager.route(route));
            }
        } finally {
            RoutingManager.setRoutingListener(null);
        }
        assertEquals(List.of("onRouteToContactUs", "onRouteToContactUs", "onRouteToForm survey", "onRouteToProfile",
                "onRouteToForgotPassword", "onRouteToWebViewByRoute about", "onRouteToWebViewByRoute privacy"), calls);
    }

    private boolean isFeedback(Map<String, String> event) {
        return "form_post_handler".equals(event.get("request")) && "Lovely shows".equals(event.get("message"));
    }

    private static androidx.fragment.app.Fragment fragment(AppHost host) {
        // The cast assumes CODESMainActivity is in front; with any other activity it throws
        // ClassCastException.
        return ((CODESMainActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    /** OK on the alert's button, as often as the dialog takes to hand it the focus. */
    private static void dismiss(AppHost host) {
        // Two presses at most, because the first one may only hand the focus to the alert's
        // button.
        for (int i = 0; i < 2 && host.screen().contains("[dialog]"); i++) {
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertFalse(host.screen().contains("[dialog]"));
    }

    private static void erase(AppHost host, String typed) {
        // One DEL per character, which clears the field only when the cursor sits after the typed
        // text.
        for (int i = 0; i < typed.length(); i++) {
            host.key(KeyEvent.KEYCODE_DEL);
        }
    }

    private static void press(AppHost host, int... keys) {
        for (int key : keys) {
            host.key(key);
        }
    }

    private static String text(int id) {
        return App.getInstance().getString(id);
    }
}
