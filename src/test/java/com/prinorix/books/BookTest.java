/*
 * Drives books end to end against a test backend that is started fresh for each test. It covers
 * opening a book from the Books row, the calls the app makes on the shadowed book engine, the
 * reading-time request sent on Back, deleting the stored book, a book behind a pre-roll and the
 * parental lock. The second test calls the engine's saveImage directly and checks the copy in
 * Pictures and the media-scan broadcast. Helpers search the current window's decor view for views
 * by id or by exact text.
 */
package com.prinorix.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.bookengine.BookEngineActivity;
import com.prinorix.bookengine.shadows.ShadowBookEngineActivity;
import com.prinorix.bookengine.shadows.ShadowBookManager;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.books.BookActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** Reading a book on the book engine, and what the engine asks of the app. */
@RunWith(AppRunner.class)
public class BookTest {

    /**
     * Each test gets its own instance from startBackend, and stopBackend stops it.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aBookFromTheRowOpensOnTheEngineAndCountsItsReading() {
        AppHost host = AppHost.launchToMainScreen();
        // The URLs the engine receives are built on this address, so the expected call strings use
        // it.
        String server = "http://localhost:" + backend.port();

        // The menu's Books item, then OK on the first book of the Books row.
        RoutingManager.route("section://books");
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("The Lantern Keeper"), Duration.ofSeconds(20)));
        // Before any book is read, the row shows no delete button; one appears later in this flow.
        assertTrue(visible(host, R.id.delete).isEmpty());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.idleUntil(() -> host.current() instanceof BookActivity, Duration.ofSeconds(20)));
        // An exact list: opening the book makes one engine call, with the id, title, file URL and
        // image URL, then the remaining values, in this order.
        assertEquals(List.of("launchBookWithID bk-1 The Lantern Keeper " + server + "/files/bk-1.zip 1 "
                + server + "/img/bk-1.png?w=640&h=360 1.0 1.0 true false"), ShadowBookEngineActivity.getCalls());

        // More than 15 seconds of reading, then Back.
        host.idleUntil(() -> false, Duration.ofSeconds(16));
        // The wait just before this line has a condition that is never true, so 16 s pass first,
        // more than the 15 s the seconds check needs.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.current() instanceof CODESMainActivity);
        assertTrue(ShadowBookEngineActivity.getCalls().contains("closeBook"));
        // The key's down and up close the book once.
        assertEquals(1, Collections.frequency(ShadowBookEngineActivity.getCalls(), "closeBook"));
        // The first such request is this book's, and its seconds value must parse as a whole
        // number.
        Map<String, String> views = requests("increment_book_views").get(0);
        assertEquals("bk-1", views.get("id"));
        assertTrue(Integer.parseInt(views.get("seconds")) > 15);

        // The engine keeps the book it read; the row's delete button removes it.
        List<View> delete = visible(host, R.id.delete);
        // The list is kept so its size can be compared after the click.
        assertFalse(delete.isEmpty());
        delete.get(0).performClick();
        host.idle();
        assertTrue(ShadowBookManager.getCalls().contains("deleteBook bk-1"));
        // Fewer shown delete buttons after the idle means the row was refreshed without the book.
        assertTrue(visible(host, R.id.delete).size() < delete.size());

        // A book with ads: the pre-roll first, then the book, closed at once with its close button.
        List<Class<?>> screens = host.screensFromNow();
        // screensFromNow keeps recording, so the check below sees the whole sequence, starting
        // with the screen that is current now.
        RoutingManager.route("book://bk-2");
        // The ad plays on the player's clock; back on the book, its window gets the focus and the engine opens it.
        assertTrue(host.playUntil(() -> screens.contains(AdsActivity.class)
                && host.current() instanceof BookActivity, Duration.ofSeconds(30)));
        host.idle();
        assertTrue(ShadowBookEngineActivity.getCalls().stream()
                .anyMatch(c -> c.startsWith("launchBookWithID bk-2 The Night Watch " + server + "/files/bk-2.zip 2 ")));
        // The book screen appears twice, once before the pre-roll and once after it.
        assertEquals(List.of(CODESMainActivity.class, BookActivity.class, AdsActivity.class, BookActivity.class), screens);
        // Showing the title bar puts the close button in the window; it is found by its exact
        // text.
        BookEngineActivity.setTitleBarHidden(false);
        host.idle();
        TextView close = (TextView) textView(host.current().getWindow().getDecorView(), "X");
        assertNotNull(close);
        close.performClick();
        host.idle();
        assertTrue(host.current() instanceof CODESMainActivity);
        // Still one request: the second book, closed at once, adds none.
        assertEquals(1, requests("increment_book_views").size());

        // With parental control on, a book for grown-ups stays shut.
        SharedPreffUtils.setEnabledParentControl(true);
        RoutingManager.route("book://bk-2");
        assertTrue(host.idleUntil(() -> host.screen().contains("This is locked by parental controls."), Duration.ofSeconds(20)));
        assertTrue(host.current() instanceof CODESMainActivity);
    }

    @Test
    public void aPageTheEngineSavesGoesToPictures() throws Exception {
        // Built with setup() so the engine activity exists before its static saveImage is called;
        // its cache directory holds the source file.
        BookEngineActivity reader = Robolectric.buildActivity(BookEngineActivity.class,
                new Intent().putExtra(BookEngineActivity.PARAM_ID, "bk-1")).setup().get();
        File page = new File(reader.getCacheDir(), "page.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(page.toPath(), bytes);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures directory is created up front, and the checks list it directly.
        pictures.mkdirs();

        BookEngineActivity.saveImage(page.getPath());
        // Idling the main looper runs whatever saveImage posted there before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one file named JPEG_*.png, holding the source bytes unchanged.
        File[] saved = pictures.listFiles((dir, name) -> name.startsWith("JPEG_") && name.endsWith(".png"));
        assertEquals(1, saved.length);
        assertArrayEquals(bytes, Files.readAllBytes(saved[0].toPath()));
        // The first broadcast must be the media scan for that same file's URI.
        Intent scan = shadowOf(App.getInstance()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    private List<Map<String, String>> requests(String request) {
        return backend.events().stream().filter(e -> request.equals(e.get("request"))).collect(Collectors.toList());
    }

    /**
     * isShown also checks every ancestor, so buttons inside hidden rows are dropped.
     */
    private static List<View> visible(AppHost host, int id) {
        List<View> out = new ArrayList<>();
        find(host.current().getWindow().getDecorView(), id, out);
        out.removeIf(view -> !view.isShown());
        return out;
    }

    /**
     * Depth first in child order, collecting every match rather than stopping at the first.
     */
    private static void find(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /**
     * contentEquals compares the text as a CharSequence, so styled text matches too; the first
     * match in depth-first order wins.
     */
    private static View textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
