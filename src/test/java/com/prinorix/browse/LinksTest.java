package com.prinorix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.SimpleActivityLifeCycleCallback;
import com.prinorix.manager.routing.OnRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.search.SearchFragment;
import com.prinorix.ui.social.CategoryFragment;
import com.prinorix.ui.social.HashTagFragment;
import com.prinorix.ui.social.PostItemFragment;
import com.prinorix.ui.social.UserProfileFragment;
import com.prinorix.ui.tools.tv.TVMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.Backend;

/** Links: a deep link into the splash screen, each scheme's screen, the menu's jump and the easter egg. */
@RunWith(AppRunner.class)
public class LinksTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Test
    public void aDeepLinkAndEachSchemeOpenTheirScreens() throws Exception {
        Backend backend = Backend.start();
        try {
            // The link names a video: its route, minus the routing protocol and decoded, opens the
            // episode once the main screen shows, and only once.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("prinorixtv://video%3A%2F%2Fep-101"))
                    .setClassName(RuntimeEnvironment.getApplication(), "com.prinorix.ui.SplashActivity");
            AppHost host = AppHost.launch(view);
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofMinutes(1)));
            host.closeHomeMessage();
            await(host, () -> Screens.showing(host, EpisodeAssetsTabletFragment.class));
            assertTrue(host.visibleTexts().contains("The Dark Lamp"));
            assertTrue(RoutingManager.isEmptyStack());
            host.key(KeyEvent.KEYCODE_BACK);
            assertFalse(Screens.showing(host, EpisodeAssetsTabletFragment.class));
            await(host, () -> host.visibleTexts().contains("Popular Shows"));

            opens(host, "show://show-1", ShowAssetsTabletFragment.class, "Harbor Lights");
            opens(host, "collection://col-1", ShowAssetsTabletFragment.class, "Family Night");
            opens(host, "video://ep-103", EpisodeAssetsTabletFragment.class, "Fog Bell");
            opens(host, "episode://ep-102", EpisodeAssetsTabletFragment.class, "Low Tide");
            opens(host, "nav://search", SearchFragment.class, null);
            opens(host, "search://Harbor", SearchFragment.class, null);
            opens(host, "user://u-2", UserProfileFragment.class, null);
            opens(host, "post://post-1", PostItemFragment.class, null);
            opens(host, "hashtag://ht-2", HashTagFragment.class, null);
            opens(host, "category://cat-1", CategoryFragment.class, null);
            // An unknown scheme looks the object up by its id.
            opens(host, "thing://ep-201", EpisodeAssetsTabletFragment.class, "New Keeper");

            route(host, "section://movies");
            await(host, () -> host.visibleTexts().contains("Feature Films"));
            route(host, "nav://section/0");
            await(host, () -> host.visibleTexts().contains("Popular Shows"));

            // A station needs a signed-in user: the signed-out one is asked to log in.
            route(host, "station://st-1");
            await(host, () -> Screens.dialogTexts().contains("Login / Register"));
            Screens.choose(host, "Cancel");

            route(host, "book://bk-1");
            await(host, () -> host.current().getClass().getSimpleName().equals("BookActivity"));
            backToRows(host);
            route(host, "game://gm-1");
            await(host, () -> host.current().getClass().getSimpleName().equals("GameActivity"));
            backToRows(host);

            // Web links cannot open on a TV: an alert shows the address.
            route(host, "web://example.com");
            await(host, () -> Screens.dialogTexts().contains("http://example.com"));
            assertTrue(Screens.dialogTexts().contains("Hey!"));
            Screens.choose(host, "OK");

            // Jump, the menu's last item, plays a random video.
            List<String> created = new ArrayList<>();
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new SimpleActivityLifeCycleCallback() {
                @Override
                public void onActivityCreated(Activity activity, Bundle state) {
                    created.add(activity.getClass().getSimpleName());
                }
            });
            host.key(KeyEvent.KEYCODE_BACK);
            assertTrue(Screens.showing(host, TVMenuFragment.class));
            for (int i = 0; i < 16; i++) {
                host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            await(host, () -> created.contains("PlaybackActivity"));
            backToRows(host);

            // The easter egg animates the background.
            TransitionDrawable background = (TransitionDrawable) host.current()
                    .findViewById(R.id.background_first_layer).getBackground();
            assertNull(background.getDrawable(1).getColorFilter());
            route(host, "easteregg://on");
            assertNotNull(background.getDrawable(1).getColorFilter());

            // nav://tools opens the menu, and Menu there closes the app.
            route(host, "nav://tools");
            assertTrue(Screens.showing(host, TVMenuFragment.class));
            host.key(KeyEvent.KEYCODE_MENU);
            await(host, () -> !(host.current() instanceof CODESMainActivity));
        } finally {
            backend.stop();
        }
    }

    private static void route(AppHost host, String link) {
        assertTrue(link, RoutingManager.route(link));
        host.idle();
    }

    private static void opens(AppHost host, String link, Class<? extends Fragment> screen, String text) {
        route(host, link);
        await(host, () -> Screens.showing(host, screen) && (text == null || host.visibleTexts().contains(text)));
        backToRows(host);
    }

    /** Closes what a link opened, so the next link starts from the rows. */
    private static void backToRows(AppHost host) {
        for (int i = 0; i < 5 && !(host.current() instanceof CODESMainActivity); i++) {
            host.key(KeyEvent.KEYCODE_BACK);
        }
        CODESMainActivity main = (CODESMainActivity) host.current();
        main.clearBackStackInCurrentSection();
        main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    private static void await(AppHost host, BooleanSupplier condition) {
        BrowseTest.await(host, condition);
    }

    @Test
    public void eachSchemeReachesItsHandlerAndWaitsForOne() {
        List<String> calls = new ArrayList<>();
        OnRoutingListener listener = (OnRoutingListener) Proxy.newProxyInstance(
                OnRoutingListener.class.getClassLoader(), new Class<?>[]{OnRoutingListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : "listener";
                    }
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        RoutingManager.clearStack();
        RoutingManager.setRoutingListener(listener);
        try {
            String[][] routes = {
                    {"show://7", "onRouteToShow[7]"},
                    {"collection://8", "onRouteToCollection[8]"},
                    {"video://9", "onRouteToVideo[9]"},
                    {"episode://10", "onRouteToVideo[10]"},
                    {"station://11", "onRouteToStation[11]"},
                    {"book://12", "onRouteToBook[12]"},
                    {"game://13", "onRouteToGame[13]"},
                    {"search://videos/harbor", "onRouteToSearch[videos, harbor]"},
                    {"nav://search/harbor", "onRouteToSearch[, harbor]"},
                    {"section://movies", "onRouteToSection[movies]"},
                    {"section://2", "onRouteToSection[2]"},
                    {"nav://section/1", "onRouteToSection[1]"},
                    {"user://u-2", "onRouteToUser[u-2]"},
                    {"post://post-1", "onRouteToPost[post-1]"},
                    {"hashtag://ht-1", "onRouteToHashTag[ht-1]"},
                    {"category://cat-1", "onRouteToCategory[cat-1]"},
                    {"nav://tools", "onRouteToMenu"},
                    {"nav://closeapp", "onRouteToCloseApp"},
                    {"nav://jump", "onRouteToJump"},
                    {"nav://offline", "onRouteToOfflineMode"},
                    {"easteregg://on", "onRouteToEasterEgg"},
                    {"web://example.com", "onRouteToAlert[" + R.string.hey + ", http://example.com]"},
                    {"https://example.com/a", "onRouteToAlert[" + R.string.hey + ", https://example.com/a]"},
                    {"webs://example.com", "onRouteToAlert[" + R.string.hey + ", https://example.com]"},
                    {"https://example.com/reset-password", "onRouteToAlert[" + R.string.forgot_password
                            + ", To Reset Your Password Please Go To: \nhttps://example.com/reset-password]"},
                    {"thing://42", "onRouteToFindObject[42]"},
            };
            for (String[] route : routes) {
                calls.clear();
                assertTrue(route[0], RoutingManager.route(route[0]));
                assertEquals(route[0], List.of(route[1]), calls);
            }

            // Links without the part their screen needs are refused.
            calls.clear();
            assertFalse(RoutingManager.route("show://"));
            assertFalse(RoutingManager.route("nav://nowhere"));
            assertFalse(RoutingManager.route("nav://section/x"));
            assertEquals(List.of(), calls);

            // Without a listener a route waits on the stack until the main screen carries it out.
            RoutingManager.setRoutingListener(null);
            assertTrue(RoutingManager.route("show://7"));
            assertFalse(RoutingManager.isEmptyStack());
            RoutingManager.setRoutingListener(listener);
            assertTrue(RoutingManager.performRoute());
            assertEquals(List.of("onRouteToShow[7]"), calls);
            assertTrue(RoutingManager.isEmptyStack());
        } finally {
            RoutingManager.setRoutingListener(null);
        }
    }
}
