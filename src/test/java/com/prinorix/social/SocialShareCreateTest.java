/*
 * Drives the share screens and the post-creation flow against a local Backend, checking the
 * intents the app hands to the system chooser, the clipboard, toasts and the requests the Backend
 * recorded. The single test runs in order on one signed-in session: share, share with a friend,
 * then three posts through post(), which presses Next, waits for the preview, presses Post and
 * waits for one more create_post request. For the picture post it writes a PNG to the cache
 * directory and registers DeviceMedia as the media store, so the gallery the app queries holds
 * exactly that file; the static picture field carries the file to the provider.
 */
package com.prinorix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.social.CreateContentPreviewFragment;
import com.prinorix.ui.social.ShareFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import standin.backend.Backend;

/** Sharing, and creating posts within the viewer's post permissions. */
@RunWith(AppRunner.class)
public class SocialShareCreateTest {

    /**
     * Static because Robolectric creates DeviceMedia itself, so the provider can reach the file
     * only through this field; it must be set before the gallery is queried.
     */
    private static File picture;

    private Backend backend;
    /**
     * Set in the test body; the helpers use it to wait and to find the current activity.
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
    public void aViewerSharesAndPostsAStatusALinkAndAPicture() throws IOException {
        host = AppHost.launchToMainScreen();
        SignIn.asDemo(host);

        // The share screen: email, message and copy carry the link.
        ShareFragment share = open("nav://share/https%3A%2F%2Fexample.org%2Fwatch", ShareFragment.class, "Copy Link");
        Intent email = chosen(share, "Email");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://example.org/watch"));
        Intent sms = chosen(share, "Message");
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("https://example.org/watch"));
        // clickItem idles after the click, so the clipboard and the toast are set before they are
        // read.
        clickItem(share, "Copy Link");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/watch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // Share with a friend: a wrong address is refused, a right one sends share_this_app.
        RoutingManager.route("nav://sharewithafriend");
        host.idle();
        // The app refuses this text itself, before any request is made.
        shareWithFriend("not an address");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // share_this_app is recorded as soon as it arrives, so finding none shows the refused
        // address never reached the Backend.
        assertNull(backend.lastEvent("share_this_app"));
        // The dialog is opened again by route for the second address instead of reusing the first
        // one.
        RoutingManager.route("nav://sharewithafriend");
        host.idle();
        shareWithFriend("friend@example.org");
        assertTrue(host.idleUntil(() -> backend.lastEvent("share_this_app") != null, Duration.ofSeconds(10)));
        assertEquals("friend@example.org", backend.lastEvent("share_this_app").get("email"));

        // The viewer may post a status, a link and pictures (SP, SPL, SPI), not videos.
        CreateContentFragment create = open("nav://create", CreateContentFragment.class, "500 characters remaining");
        List<RadioButton> options = Screens.views(create.getView(), RadioButton.class);
        // Exactly three options, in the order status, link, image; the steps below choose by these
        // positions, 1 for link and 2 for image.
        assertEquals(3, options.size());
        assertEquals(R.id.post_create_status, options.get(0).getId());
        assertEquals(R.id.post_create_link, options.get(1).getId());
        assertEquals(R.id.post_create_image, options.get(2).getId());

        // A status, through its preview.
        ((EditText) Screens.view(create.getView(), R.id.statusEditText)).setText("Hello from the couch #couchlife");
        // Goes through the preview, whose shown text must contain the body.
        post(create, "Hello from the couch #couchlife");
        // The app sends the type in lower case; Api upper-cases it before choosing the permission
        // it needs, SP for a status.
        assertEquals("status", backend.lastEvent("create_post").get("post_type"));
        assertEquals("Hello from the couch #couchlife", backend.lastEvent("create_post").get("body"));

        // A link: its preview comes from generate_link_preview and goes with the post.
        CreateContentFragment link = open("nav://create", CreateContentFragment.class, "500 characters remaining");
        // Checking the second option switches the form to a link post.
        Screens.views(link.getView(), RadioButton.class).get(1).setChecked(true);
        EditText linkField = (EditText) Screens.view(link.getView(), R.id.linkEditText);
        linkField.setText("https://example.org/lighthouse");
        // Done in the link field asks for generate_link_preview; the preview layout appears once
        // the reply has come back.
        linkField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(host.idleUntil(() -> Screens.view(link.getView(), R.id.previewLayout) != null, Duration.ofSeconds(10)));
        assertTrue(backend.lastEvent("generate_link_preview").get("link_url").contains("example.org/lighthouse"));
        ((EditText) Screens.view(link.getView(), R.id.statusEditText)).setText("Look at this");
        post(link, "Look at this");
        assertEquals("link", backend.lastEvent("create_post").get("post_type"));
        // The preview travels in the payload parameter, which Api turns into the post's link
        // packages.
        assertTrue(backend.lastEvent("create_post").get("payload").contains("example.org/lighthouse"));

        // A picture from the device's gallery, once the viewer lets the app read it.
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "porch.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 80 by 60 PNG, matching the width and height DeviceMedia reports.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers DeviceMedia under the media store's authority, so the app's MediaStore queries
        // are answered by it.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        // Granted before the create screen opens for the image post, so the app is allowed to read
        // the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CreateContentFragment image = open("nav://create", CreateContentFragment.class, "500 characters remaining");
        Screens.views(image.getView(), RadioButton.class).get(2).setChecked(true);
        RecyclerView gallery = (RecyclerView) image.getView().findViewById(R.id.galleryView);
        // Waits until the adapter holds the one picture and its view is laid out, so getChildAt(0)
        // exists.
        assertTrue(host.idleUntil(() -> gallery.getAdapter().getItemCount() == 1 && gallery.getChildCount() == 1,
                Duration.ofSeconds(10)));
        // Clicking the picture selects it as the post's image.
        gallery.getChildAt(0).performClick();
        host.idle();
        ((EditText) Screens.view(image.getView(), R.id.statusEditText)).setText("Our porch");
        post(image, "Our porch");
        // An image post needs the SPI permission in Api, which the demo viewer has, or the request
        // would be refused.
        assertEquals("image", backend.lastEvent("create_post").get("post_type"));
        assertEquals("Our porch", backend.lastEvent("create_post").get("body"));
    }

    /** Next, then Post on the preview; waits for the new post's request. */
    private void post(CreateContentFragment create, String body) {
        // Counts events instead of checking lastEvent, because earlier posts already left
        // create_post events and lastEvent would be non-null at once.
        int before = count("create_post");
        Screens.view(create.getView(), R.id.submitView).performClick();
        // Next opens CreateContentPreviewFragment; waiting for the body text ties the preview to
        // this post.
        CreateContentPreviewFragment preview = await(CreateContentPreviewFragment.class, body);
        Screens.view(preview.getView(), R.id.submitView).performClick();
        // Done once one more create_post has been recorded than before the click.
        assertTrue(host.idleUntil(() -> count("create_post") > before, Duration.ofSeconds(10)));
        // A further idle lets the app handle the reply before the next step routes away.
        host.idle();
    }

    private void shareWithFriend(String address) {
        // Expects the route to have just opened an AlertDialog as the latest dialog; its first
        // EditText takes the address.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Picks a share item and returns the intent the system's chooser is asked to offer. */
    private Intent chosen(Fragment screen, String item) {
        // Reads the queue right after the click, without idling; getNextStartedActivity takes the
        // next started intent off Robolectric's list.
        clickItemWithoutIdle(screen, item);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        // The app wraps its send intent in a chooser, and EXTRA_INTENT holds the wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void clickItem(Fragment screen, String item) {
        clickItemWithoutIdle(screen, item);
        host.idle();
    }

    private static void clickItemWithoutIdle(Fragment screen, String item) {
        // Uses the first TextView whose whole text equals item, then climbs to the nearest
        // ancestor with a click listener, or to the root.
        for (TextView text : Screens.views(screen.getView(), TextView.class)) {
            if (item.contentEquals(text.getText())) {
                View clickable = text;
                while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
                    clickable = (View) clickable.getParent();
                }
                clickable.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private <T extends Fragment> T open(String route, Class<T> type, String shownText) {
        RoutingManager.route(route);
        return await(type, shownText);
    }

    private <T extends Fragment> T await(Class<T> type, String shownText) {
        FragmentActivity activity = (FragmentActivity) host.current();
        // Polls for up to 15 seconds for the fragment, its view and one text containing shownText.
        boolean shown = host.idleUntil(() -> {
            T screen = Screens.find(activity, type);
            return screen != null && screen.getView() != null
                    && Screens.texts(screen.getView()).stream().anyMatch(t -> t.contains(shownText));
        }, Duration.ofSeconds(15));
        T screen = Screens.find(activity, type);
        // A missing fragment fails here with its class name, before the text check.
        assertNotNull(type.getSimpleName(), screen);
        assertTrue(type.getSimpleName() + " shows " + shownText + ": " + Screens.texts(screen.getView()), shown);
        return screen;
    }

    private int count(String request) {
        // Counts the recorded events whose request entry equals the given id.
        return (int) backend.events().stream().filter(e -> request.equals(e.get("request"))).count();
    }

    /** The device's media store, holding one picture and no videos. */
    public static class DeviceMedia extends ContentProvider {

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor always has the requested columns, so the app can read them even when no
            // row comes back.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only image queries get a row; video queries come back empty, so the gallery holds
            // one picture and no videos.
            if (uri.getPath() != null && uri.getPath().contains("/images/")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns.DATA: row[i] = picture.getAbsolutePath(); break;
                        case MediaStore.MediaColumns.WIDTH: row[i] = 80; break;
                        case MediaStore.MediaColumns.HEIGHT: row[i] = 60; break;
                        // _id is 1 and every other requested column is 0.
                        default: row[i] = projection[i].equals("_id") ? 1 : 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are served: type lookups give null, and insert, delete and update
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
