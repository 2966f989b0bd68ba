/*
 * Maps the integer status codes of the system DownloadManager to enum values, with UNKNOWN for any
 * other code.
 */
package com.prinorix.storage;

import android.app.DownloadManager;

import java8.util.stream.RefStreams;

public enum  DownloadStatus {
    UNKNOWN(-1),
    FAILED(DownloadManager.STATUS_FAILED),
    PAUSED(DownloadManager.STATUS_PAUSED),
    PENDING(DownloadManager.STATUS_PENDING),
    RUNNING(DownloadManager.STATUS_RUNNING),
    SUCCESSFUL(DownloadManager.STATUS_SUCCESSFUL);

    private final int androidStatus;

    DownloadStatus(int androidStatus) {
        this.androidStatus = androidStatus;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code matches. A
     * code such as 0 matches none and gives UNKNOWN.
     */
    public static DownloadStatus fromAndroidStatus(final int androidStatus) {
        return RefStreams.of(values())
                .filter(status -> status.androidStatus == androidStatus)
                .findFirst()
                .orElse(UNKNOWN);
    }
}
