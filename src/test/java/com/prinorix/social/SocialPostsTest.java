/*
 * Drives the app's social screens end to end against a local Backend: each step routes to a screen
 * with RoutingManager, waits in await until the expected fragment shows a given text, acts on its
 * views, then checks what the screen shows and which requests the Backend recorded. All steps
 * share one Backend and, after the signed-out opening, one demo session, so they must run in the
 * written order: reactions and comments change the counts that later assertions read. The helpers
 * find views by id or by text inside a fragment's view tree.
 */
package com.prinorix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.social.CategoriesFragment;
import com.prinorix.ui.social.CategoryFragment;
import com.prinorix.ui.social.CommentsFragment;
import com.prinorix.ui.social.HashTagFragment;
import com.prinorix.ui.social.PostItemFragment;
import com.prinorix.ui.utils.GalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;

/** Posts, comments, hashtags and categories, opened by their routes as the TV opens them. */
@RunWith(AppRunner.class)
public class SocialPostsTest {

    /**
     * Serves the app's requests during the test; the assertions read back the requests it recorded
     * through lastEvent.
     */
    private Backend backend;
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
    public void aViewerReadsReactsCommentsAndFollowsHashtagsAndCategories() {
        // The Backend is already running from @Before, so it is up for the app's first requests at
        // launch.
        host = AppHost.launchToMainScreen();

        // Signed out, a reaction is refused and reverted, and nothing is sent.
        PostItemFragment post = open("post://post-1", PostItemFragment.class, "Season 2 of #harborlights is out!");
        // Child 0 of the reaction container is the like button, a CheckBox, so the click toggles
        // it locally and the app has to undo that toggle.
        View likeButton = reactionButton(post, 0);
        likeButton.performClick();
        host.idle();
        assertEquals("Log in to react", ShadowToast.getTextOfLatestToast());
        // The click checked the box; finding it unchecked again shows the app reverted it after
        // refusing.
        assertTrue(((android.widget.CheckBox) likeButton).isChecked() == false);
        // Api records every update_reactions request as it arrives, before any sign-in check, so
        // null here means the app sent none.
        assertNull(backend.lastEvent("update_reactions"));

        // Every later step relies on this demo session, since reacting, commenting and deleting
        // are refused without one.
        SignIn.asDemo(host);

        // A post: its body and image; the image opens the gallery.
        PostItemFragment post1 = open("post://post-1", PostItemFragment.class, "Season 2 of #harborlights is out!");
        // post is reassigned here, so lambdas cannot capture it; post1, reported and own are
        // effectively final copies for the idleUntil conditions.
        post = post1;
        assertTrue(texts(post).contains("Set photo"));
        assertTrue(texts(post).contains("3 reactions"));
        View image = Screens.view(post.getView(), R.id.image);
        assertNotNull(image);
        image.performClick();
        // Clicking the image starts GalleryActivity; the wait ends once it is the current
        // activity, and its intent carries the image URL list.
        assertTrue(host.idleUntil(() -> host.current() instanceof GalleryActivity, Duration.ofSeconds(5)));
        List<String> images = host.current().getIntent().getStringArrayListExtra("gallery.activity.key_list_urls");
        assertEquals(1, images.size());
        assertTrue(images.get(0).endsWith("/img/img-1.png?w=640&h=360"));
        // The later await calls look for fragments in the current activity, so the test waits
        // until CODESMainActivity is back in front.
        host.current().finish();
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(5)));

        // Reactions are single-choice: "laugh" replaces the viewer's "like".
        reactionButton(post, 1).performClick();
        // This is the first update_reactions of the test, because the signed-out click sent none,
        // so the wait cannot end on an old event.
        assertTrue(host.idleUntil(() -> backend.lastEvent("update_reactions") != null, Duration.ofSeconds(10)));
        String reactions = backend.lastEvent("update_reactions").get("reactions");
        // One request carries both entries, like with enabled 0 and laugh with enabled 1, which
        // Api applies by removing the viewer from like's set and adding them to laugh's.
        assertTrue(reactions, reactions.contains("{\"id\":\"like\",\"enabled\":\"0\"}"));
        assertTrue(reactions, reactions.contains("{\"id\":\"laugh\",\"enabled\":\"1\"}"));
        // The total stays at 3: the viewer's like leaves (3 to 2) and the laugh joins (2 to 3).
        assertTrue(texts(post).contains("3 reactions"));

        // Comments: the list, a new comment, the counts, deleting one's own, reporting another's.
        Screens.view(post.getView(), R.id.commentView).performClick();
        // The wait ends when a seeded comment shows, so the list has loaded before the new comment
        // is typed.
        CommentsFragment comments = await(CommentsFragment.class, "Looks cold out there.");
        assertTrue(texts(comments).contains("Can't wait for episode two!"));
        ((EditText) Screens.view(comments.getView(), R.id.commentEditText)).setText("Nice set!");
        Screens.view(comments.getView(), R.id.commentSubmitView).performClick();
        // Waits on the shown text rather than on the request, so the list has shown the reply
        // before the counts are read.
        assertTrue(host.idleUntil(() -> texts(comments).contains("Nice set!"), Duration.ofSeconds(10)));
        assertEquals("Nice set!", backend.lastEvent("add_comment").get("body"));
        assertEquals("post-1", backend.lastEvent("add_comment").get("id"));
        // The post screen behind the comments updates too: two seeded comments plus this one make
        // 3.
        assertTrue(texts(post).contains("3 comments | 0 shares"));

        // The test expects the first more button to belong to the viewer's own new comment,
        // because its dialog must offer delete.
        List<View> more = moreButtons(comments);
        more.get(0).performClick();
        host.idle();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.reportView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).performClick();
        assertTrue(host.idleUntil(() -> backend.lastEvent("delete_comment") != null, Duration.ofSeconds(10)));
        // The delete request names the post in post_id; Api looks the comment up by id and refuses
        // it unless the viewer wrote it.
        assertEquals("post-1", backend.lastEvent("delete_comment").get("post_id"));
        // Waits on post1, the post screen still behind the comments, for the count to drop back
        // from 3 to 2.
        assertTrue(host.idleUntil(() -> texts(post1).contains("2 comments | 0 shares"), Duration.ofSeconds(5)));

        // The oldest comment is someone else's: it can be reported, not deleted.
        moreButtonOf(comments, "Can't wait for episode two!").performClick();
        host.idle();
        // Someone else's comment: delete is hidden, so report is the only action offered.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.reportView).performClick();
        assertTrue(host.idleUntil(() -> backend.lastEvent("report_comment") != null, Duration.ofSeconds(10)));
        // cmt-1 is the comment that moreButtonOf found by its exact text.
        assertEquals("cmt-1", backend.lastEvent("report_comment").get("id"));

        // Someone else's post can be reported, not deleted; it then leaves the list.
        Screens.view(post.getView(), R.id.socialMoreView).performClick();
        host.idle();
        // The post belongs to someone else, so its dialog hides delete.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.reportView).performClick();
        assertTrue(host.idleUntil(() -> backend.lastEvent("report_post") != null, Duration.ofSeconds(10)));
        assertEquals("post-1", backend.lastEvent("report_post").get("id"));
        // An effectively final copy of post for the lambda below.
        PostItemFragment reported = post;
        // The reported post's photo caption leaves the screen once the report goes through.
        assertTrue(host.idleUntil(() -> !texts(reported).contains("Set photo"), Duration.ofSeconds(5)));

        // One's own post can be deleted.
        PostItemFragment own = open("post://post-3", PostItemFragment.class, "Best clip of the week #couchlife");
        Screens.view(own.getView(), R.id.socialMoreView).performClick();
        host.idle();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteView).performClick();
        assertTrue(host.idleUntil(() -> backend.lastEvent("delete_post") != null, Duration.ofSeconds(10)));
        assertEquals("post-3", backend.lastEvent("delete_post").get("id"));
        // Deleting makes the post's body text leave the screen.
        assertTrue(host.idleUntil(() -> !shows(own, "Best clip of the week"), Duration.ofSeconds(5)));

        // A hashtag lists its posts; a category lists its posts.
        HashTagFragment hashTag = open("hashtag://ht-1", HashTagFragment.class, "Season 2 of #harborlights is out!");
        // The hashtag screen shows both a tagged post (awaited above) and the hashtag's own name.
        assertTrue(texts(hashTag).contains("#harborlights"));
        CategoryFragment category = open("category://cat-2", CategoryFragment.class, "Drew the lighthouse from the opening titles.");
        assertTrue(texts(category).contains("Fan Art"));
        // A post from another category must not appear, which shows that the list is filtered and
        // not merely loaded.
        assertFalse(shows(category, "Baked along with Moon Bakers"));

        // The categories list, from the post screen's category label; picking one labels the post.
        CreateContentFragment create = open("nav://create", CreateContentFragment.class, "500 characters remaining");
        // The category label on the create screen opens CategoriesFragment.
        Screens.view(create.getView(), R.id.categoryView).performClick();
        CategoriesFragment categories = await(CategoriesFragment.class, "Fan Art");
        assertTrue(texts(categories).contains("Behind the Scenes"));
        // Keeps the last TextView whose whole text equals Fan Art.
        View fanArt = null;
        for (android.widget.TextView v : Screens.views(categories.getView(), android.widget.TextView.class)) {
            if ("Fan Art".contentEquals(v.getText())) {
                fanArt = v;
            }
        }
        // The TextView itself may have no click listener, so clickItem clicks the nearest ancestor
        // that has one, the list item.
        clickItem(fanArt);
        // The create screen's label must read exactly Fan Art once the pick returns to it.
        assertTrue(host.idleUntil(() -> "Fan Art".contentEquals(
                ((android.widget.TextView) Screens.view(create.getView(), R.id.categoryView)).getText()), Duration.ofSeconds(5)));
    }

    /**
     * Routes, then waits as await does; the route must lead to a fragment inside the current
     * activity.
     */
    private <T extends Fragment> T open(String route, Class<T> type, String shownText) {
        RoutingManager.route(route);
        return await(type, shownText);
    }

    private <T extends Fragment> T await(Class<T> type, String shownText) {
        // The activity is fixed at call time, so a fragment hosted by an activity started later is
        // never found.
        FragmentActivity activity = (FragmentActivity) host.current();
        // Polls for up to 15 seconds until the fragment exists, has a view, and one of its texts
        // contains shownText.
        boolean shown = host.idleUntil(() -> {
            T screen = Screens.find(activity, type);
            return screen != null && screen.getView() != null && shows(screen, shownText);
        }, Duration.ofSeconds(15));
        T screen = Screens.find(activity, type);
        // On timeout the message lists the texts the screen did show, or none when there is no
        // screen or view.
        assertTrue(type.getSimpleName() + " shows " + shownText + ": "
                + (screen == null || screen.getView() == null ? "none" : texts(screen)), shown);
        // Looks the fragment up again instead of reusing the one checked inside the lambda.
        return Screens.find(activity, type);
    }

    private static List<String> texts(Fragment screen) {
        return Screens.texts(screen.getView());
    }

    /**
     * Substring match on any one text, so "Best clip of the week" matches the full body "Best clip
     * of the week #couchlife".
     */
    private static boolean shows(Fragment screen, String text) {
        return texts(screen).stream().anyMatch(t -> t.contains(text));
    }

    private static View reactionButton(Fragment screen, int index) {
        // The index follows the container's child order; in this data 0 is like and 1 is laugh, as
        // the update_reactions assertions show.
        return ((ViewGroup) Screens.view(screen.getView(), R.id.reactionButtonsContainer)).getChildAt(index);
    }

    /**
     * Collects every view with the socialMoreView id in the screen, in the order Screens.views
     * returns them.
     */
    private static List<View> moreButtons(Fragment screen) {
        List<View> out = new ArrayList<>();
        for (View v : Screens.views(screen.getView(), View.class)) {
            if (v.getId() == R.id.socialMoreView) {
                out.add(v);
            }
        }
        return out;
    }

    /** The "more" button of the list item that shows the text. */
    private static View moreButtonOf(Fragment screen, String text) {
        for (View more : moreButtons(screen)) {
            View item = more;
            // Climbs from the button to the view whose parent is the RecyclerView, the root of its
            // list item, so only that item's texts are searched.
            while (item.getParent() instanceof View && !(item.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                item = (View) item.getParent();
            }
            // contains on the list of texts needs one whole text to equal the given one, unlike
            // shows, which matches substrings.
            if (Screens.texts(item).contains(text)) {
                return more;
            }
        }
        throw new AssertionError("no item shows " + text);
    }

    /** Clicks the list item a view belongs to. */
    private void clickItem(View view) {
        View item = view;
        // Climbs until it reaches a view with a click listener, or the root if none has one.
        while (!item.hasOnClickListeners() && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Lets the work started by the click run before the caller checks the result.
        host.idle();
    }
}
