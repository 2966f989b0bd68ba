/*
 * Static helpers for the web package: a connectivity check through the App instance, and one
 * lazily created single-thread executor that runs queued tasks one at a time in order. execute and
 * stop are synchronized, so the executor is never created twice or used after stop has nulled it.
 */
package com.prinorix.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinorix.app.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network state and the background thread that plain template requests run on.
 */
public final class RequestHelper {

    private static ExecutorService executor;

    private RequestHelper() {}

    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // No active network gives null, which counts as offline just like a network that is not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    /**
     * Drops the pending requests and interrupts the running one; a later request starts a new
     * thread.
     */
    public static synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
