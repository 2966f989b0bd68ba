/*
 * Watches the system downloads provider for changes and forwards each one to a DownloadsListener
 * as a bare "updated" signal. start() registers the observer and stop() removes that same
 * instance, so the two calls are meant to be paired.
 */
package com.prinorix.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class DownloadsMonitor {

    private final ContentResolver contentResolver;
    private final DownloadsListener listener;
    private final ContentObserver downloadObserver = new DownloadsContentObserver();

    private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    public DownloadsMonitor(Context context, DownloadsListener listener) {
        this.listener = listener;
        this.contentResolver = context.getApplicationContext().getContentResolver();
    }

    public void start() {
        // The true flag also reports changes to any row beneath this URI, not only to the URI
        // itself.
        contentResolver.registerContentObserver(CONTENT_URI, true, downloadObserver);
    }

    public void stop() {
        contentResolver.unregisterContentObserver(downloadObserver);
    }

    private class DownloadsContentObserver extends ContentObserver {

        public DownloadsContentObserver() {
            // The main-looper handler makes onChange, and so the listener, run on the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The changed URI is dropped, so the listener must re-query to learn what changed.
            listener.onDownloadsUpdated();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }
}
