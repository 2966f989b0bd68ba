/*
 * Drives the app's social screens end to end under Robolectric, against a local backend that is
 * started before each test and stopped after it. The long scenario signs in as the demo viewer and
 * routes to screens by route strings through RoutingManager. It waits for each fragment to show a
 * given text, then clicks views and checks both what the UI shows and the events the backend
 * recorded. The second test checks biography text building on its own.
 */
package com.prinorix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.social.FollowFragment;
import com.prinorix.ui.social.LeaderBoardFragment;
import com.prinorix.ui.social.NotificationsFragment;
import com.prinorix.ui.social.StatsFragment;
import com.prinorix.ui.social.UserProfileFragment;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import standin.backend.Backend;

/** People: profiles, follows, stats, the viewer's own pictures, the leaderboard and the notifications. */
@RunWith(AppRunner.class)
public class SocialPeopleTest {

    /**
     * A new backend is made for each test, so lastEvent only sees requests from the running test.
     */
    private Backend backend;
    /**
     * Only the first test assigns this, and every helper that uses it needs it to be launched
     * first.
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
    public void aViewerFollowsPeopleSetsTheirPicturesAndReadsTheirNotifications() throws IOException {
        host = AppHost.launchToMainScreen();
        SignIn.asDemo(host);

        // Someone's profile: follow, then unfollow; the button and the follower count follow.
        UserProfileFragment rafa = open("user://u-3", UserProfileFragment.class, "Bakes on weekends.");
        // Before any click the viewer does not follow u-3, so the count starts at 1; the checks
        // below expect it to go to 2 and back to 1.
        assertEquals("Follow", text(rafa, R.id.followView));
        assertEquals("1", text(rafa, R.id.followersValueView));
        Screens.view(rafa.getView(), R.id.followView).performClick();
        // The label changes only once the app has handled the click, so the host idles until it
        // reads "Unfollow" (up to 10 s) instead of checking right after the click.
        assertTrue(host.idleUntil(() -> "Unfollow".equals(text(rafa, R.id.followView)), Duration.ofSeconds(10)));
        // This confirms that the request reached the backend with the profile's id, not only that
        // the label changed.
        assertEquals("u-3", backend.lastEvent("follow_user").get("id"));
        assertEquals("2", text(rafa, R.id.followersValueView));

        // Its followers now include the viewer.
        Screens.view(rafa.getView(), R.id.followersValueView).performClick();
        // await looks in the current activity, so the followers list has to open inside it.
        FollowFragment followers = await(FollowFragment.class, "Demo Viewer");
        // "Mika" is listed next to the viewer among the followers.
        assertTrue(shows(followers, "Mika"));

        Screens.view(rafa.getView(), R.id.followView).performClick();
        assertTrue(host.idleUntil(() -> "Follow".equals(text(rafa, R.id.followView)), Duration.ofSeconds(10)));
        assertEquals("u-3", backend.lastEvent("unfollow_user").get("id"));
        assertEquals("1", text(rafa, R.id.followersValueView));

        // The viewer's stats: their posts and the leaderboard pages.
        StatsFragment stats = open("nav://stats", StatsFragment.class, "Best clip of the week");
        assertTrue(shows(stats, "Demo Viewer"));
        assertTrue(shows(stats, "Leaderboard"));

        // The leaderboard, best first.
        LeaderBoardFragment leaderBoard = open("nav://leaderboard", LeaderBoardFragment.class, "Mika");
        List<String> ranked = Screens.texts(leaderBoard.getView());
        // Screens.texts gives the texts in on-screen order, so a lower index means a higher rank;
        // the list is the failure message so the order shows.
        assertTrue(ranked.toString(), ranked.indexOf("Mika") < ranked.indexOf("Rafa"));

        // The notifications: new ones are marked until the viewer has seen them.
        assertTrue(SharedPreffUtils.isShowBadgeNotification());
        NotificationsFragment notifications = open("nav://notifications", NotificationsFragment.class, "Mika follows you");
        assertTrue(shows(notifications, "Ha, that ending."));
        // Going home and coming back brackets the badge checks; only after leaving is the flag
        // expected to be cleared and a positive access time stored.
        host.home();
        assertFalse(SharedPreffUtils.isShowBadgeNotification());
        assertTrue(SharedPreffUtils.getLastNotificationAccess() > 0);
        host.returnToApp();

        // Last, as it takes the whole screen: the viewer's own profile, whose avatar and background
        // go through the cropper and up.
        UserProfileFragment own = open("nav://user", UserProfileFragment.class, "Watches everything twice.");
        // A follow button that is missing from the layout counts as GONE, so the check passes
        // whether the button is hidden or absent.
        assertEquals(View.GONE, Screens.view(own.getView(), R.id.followView) == null ? View.GONE
                : Screens.view(own.getView(), R.id.followView).getVisibility());
        // The two picks use different widths, 64 and 48 here and 320 and 180 below, which also
        // gives each picked file its own name.
        pickAndCrop(() -> Screens.view(own.getView(), R.id.avatarView).performClick(), 64, 48);
        assertTrue(host.idleUntil(() -> backend.lastEvent("upload_profile_avatar") != null, Duration.ofSeconds(10)));
        // The uploaded file name starts with the kind of picture and the viewer's id, u-1.
        assertTrue(backend.lastEvent("upload_profile_avatar").get("name").startsWith("avatar_u-1_"));
        // The profile data is updated only after the upload answers, so the test waits for the
        // avatar URL to point under /uploads/.
        assertTrue(host.idleUntil(() -> UserInfoLiveData.instance().getValue().getAvatar().contains("/uploads/"),
                Duration.ofSeconds(5)));

        pickAndCrop(() -> Screens.view(own.getView(), R.id.headerBackgroundView).performClick(), 320, 180);
        assertTrue(host.idleUntil(() -> backend.lastEvent("upload_profile_background") != null, Duration.ofSeconds(10)));
        assertTrue(backend.lastEvent("upload_profile_background").get("name").startsWith("background_u-1_"));
        assertTrue(host.idleUntil(() -> UserInfoLiveData.instance().getValue().getBackground().contains("/uploads/"),
                Duration.ofSeconds(5)));
    }

    @Test
    public void bracesInANameOrABioStayText() {
        // The name is the biography's one token; braces inside it or in the bio are no token.
        CharSequence biography = StringUtils.makeSpannable(
                StringUtils.createBiography("Kit {K}", "Likes {braces} and }"), null, Color.BLACK);
        // Traced: the name, then " \n", then the bio, giving "Kit {K}" + " \n" + "Likes {braces}
        // and }"; makeSpannable leaves every brace as text.
        assertEquals("Kit {K} \nLikes {braces} and }", biography.toString());
    }

    /** Opens the picker through the app, gives it an image as the system picker would, and lets the cropper answer. */
    private void pickAndCrop(Runnable open, int width, int height) throws IOException {
        open.run();
        assertTrue(host.idleUntil(() -> host.current() instanceof CropImageActivity, Duration.ofSeconds(5)));
        Activity cropper = host.current();
        // The cropper asks the system picker for a result; the test takes that pending intent
        // instead of showing a real picker.
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank bitmap of the asked size is written as PNG, which is lossless, so the
            // quality of 100 does not change it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered as the picker would deliver it, with a file URI to the written
        // image.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Once the cropper has finished it returns to the main activity; the upload checks run
        // only after that.
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(5)));
    }

    private <T extends Fragment> T open(String route, Class<T> type, String shownText) {
        RoutingManager.route(route);
        return await(type, shownText);
    }

    private <T extends Fragment> T await(Class<T> type, String shownText) {
        FragmentActivity activity = (FragmentActivity) host.current();
        // Polls for up to 15 s until the fragment exists, has a view and shows the text.
        boolean shown = host.idleUntil(() -> {
            T screen = Screens.find(activity, type);
            return screen != null && screen.getView() != null && shows(screen, shownText);
        }, Duration.ofSeconds(15));
        // The fragment is looked up again after the wait, so a timeout still fails with the texts
        // that were on screen.
        T screen = Screens.find(activity, type);
        assertNotNull(type.getSimpleName(), screen);
        assertTrue(type.getSimpleName() + " shows " + shownText + ": " + Screens.texts(screen.getView()), shown);
        return screen;
    }

    private static boolean shows(Fragment screen, String text) {
        // Each text is matched as a substring, so a longer line that contains the text also
        // counts.
        return Screens.texts(screen.getView()).stream().anyMatch(t -> t.contains(text));
    }

    private static String text(Fragment screen, int id) {
        // The id has to name a TextView inside a fragment whose view is created, or the cast or
        // the lookup fails.
        return ((android.widget.TextView) screen.getView().findViewById(id)).getText().toString();
    }
}
