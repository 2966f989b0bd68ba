// Stand-in for the native book engine's store behind BookManager (a Robolectric shadow): a book
// counts as stored while the folder files/books/<id> exists; every call is recorded.
package com.prinorix.bookengine.shadows;

import com.prinorix.bookengine.BookManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BookManager.class, isInAndroidSdk = false)
public class ShadowBookManager {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected boolean isBookDownloaded(String id) {
        calls.add("isBookDownloaded " + id);
        return id != null && new File(booksDir(), id).isDirectory();
    }

    @Implementation
    protected void deleteBook(String id) {
        calls.add("deleteBook " + id);
        if (id != null) {
            delete(new File(booksDir(), id));
        }
    }

    @Implementation
    protected void deleteAllBooks() {
        calls.add("deleteAllBooks");
        File[] books = booksDir().listFiles();
        if (books != null) {
            for (File book : books) {
                delete(book);
            }
        }
    }

    // The engine keeps a book it has launched.
    static void store(String id) {
        if (id != null) {
            new File(booksDir(), id).mkdirs();
        }
    }

    // What the store was asked, oldest first.
    public static List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }

    private static File booksDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
