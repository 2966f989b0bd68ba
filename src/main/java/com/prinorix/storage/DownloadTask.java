/*
 * Holds one snapshot of a system download, read from the current row of a DownloadManager cursor.
 * The id links it to StoredContent rows, and the status and byte counts are copied into those
 * rows.
 */
package com.prinorix.storage;

import android.app.DownloadManager;
import android.database.Cursor;

import androidx.annotation.NonNull;

public class DownloadTask {
    private long id;
    private int bytesDownloaded;
    private int bytesTotal;
    private int status;
    private int reason;

    /**
     * Reads only the row the cursor is positioned on, so the caller must move the cursor first.
     * Columns are looked up by name on every call.
     */
    public static DownloadTask fromCursor(@NonNull Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        task.bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        task.bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        task.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        task.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        return task;
    }

    public long getId() {
        return id;
    }

    public int getBytesDownloaded() {
        return bytesDownloaded;
    }

    public int getBytesTotal() {
        return bytesTotal;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    @NonNull
    @Override
    public String toString() {
        // The reason code is left out of this text.
        return "DownloadTask{" +
                "id=" + id +
                ", bytesDownloaded=" + bytesDownloaded +
                ", bytesTotal=" + bytesTotal +
                ", status=" + status +
                '}';
    }
}
