/*
 * Keeps a local StoredContent table in step with the system DownloadManager. Downloads are
 * enqueued with the system service and recorded as rows. A DownloadsMonitor callback and the
 * download-complete broadcast trigger a refresh: status and byte counts are copied from the
 * system's tasks into the rows, rows whose task is gone are deleted, and successful rows are
 * marked completed. All database work runs on one single-thread executor, so tasks run one at a
 * time in submission order. Listeners are called on the main thread, and finished downloads are
 * also posted to the default EventBus.
 */
package com.prinorix.storage;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class DownloadsManagerImpl implements DownloadsManager {
    /**
     * Only the keys are read. The 0L value is a placeholder, and weak keys let listeners that are
     * no longer referenced drop out without unregistering.
     */
    private final Map<DownloadsListener, Long> listeners = new WeakHashMap<>();
    private final BroadcastReceiver downloadCompletedReceiver = new DownloadCompletedBroadcastReceiver();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Running every task on this one thread means a check-then-enqueue in the start methods cannot
     * interleave with another database task.
     */
    private final ExecutorService dbTaskExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "db-thread"));
    private final DatabaseHelper dbHelper;
    private final DownloadsMonitor monitor;
    private final DownloadManager downloadService;
    private final RuntimeExceptionDao<StoredContent, Integer> episodeDao;

    public DownloadsManagerImpl(@NonNull Context context, @NonNull DatabaseHelper db) {
        dbHelper = db;
        // The monitor starts before the DAO field is set, so any callback it fires only submits
        // work to the executor.
        monitor = new DownloadsMonitor(context, this::onDownloadsChanged);
        monitor.start();
        downloadService = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        episodeDao = db.getStoredContentDao();
        registerReceiver(context);
        // Cleanup runs after the refresh, so rows that succeeded while the app was not running are
        // marked completed first and can be checked as outdated.
        submitDbTask(() -> {
            refreshDatabase();
            cleanupOutdatedEpisodes();
        });

    }

    private void submitDbTask(Runnable task) {
        // The wrapper logs any exception. Otherwise it would be held only in the Future that
        // submit returns, which is discarded here.
        dbTaskExecutor.submit(new DbTask(task));
    }

    private void registerReceiver(@NonNull Context context) {
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadCompletedReceiver, completeFilter);
    }

    /**
     * Refresh the database, making StoredContent consistent with download service
     */
    private void refreshDatabase() {
        List<DownloadTask> tasks = getDownloadTasks();
        updateStoredContent(tasks);
    }

    /**
     * Only completed rows are checked. Each outdated row is deleted and its system download is
     * removed.
     */
    private void cleanupOutdatedEpisodes() {
        QueryBuilder<StoredContent, Integer> query = episodeDao.queryBuilder();
        try {
            Timber.i("performing cleanup of outdated episodes");
            // Rows that are not yet completed are never removed here, whatever their age.
            query.where().eq("completed", true);
            StreamSupport.stream(query.query())
                    .filter(StoredContent::isOutdated)
                    .forEach(this::removeStoredContent);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @NonNull
    @Override
    public List<StoredContent> getDownloadedEpisodes() {
        try {
            Where<StoredContent, Integer> where = episodeDao.queryBuilder()
                    .orderBy("content_id", true)
                    .where();
            where.or(where.isNull("purpose"), where.ne("purpose", "rendition"));
            return where.query();
        } catch (SQLException e) {
            Timber.e(e);
        }
        // A query failure gives an empty list, not an exception.
        return Collections.emptyList();
    }

    private void notifyListeners() {
        // Each listener gets its own post to the main thread.
        StreamSupport.stream(listeners.keySet()).forEach(this::notifyListenerInMainThread);
    }

    @Override
    public boolean isEpisodeDownloadedOrLoading(@NonNull String contentId) {
        try {
            Where<StoredContent, Integer> where = episodeDao.queryBuilder().where();
            where.and(
                    where.eq("content_id", contentId),
                    where.or(where.isNull("purpose"), where.eq("purpose", "watch")));
            return where.countOf() > 0;
        } catch (SQLException ignored) {
        }
        return false;
    }

    @Override
    public boolean isRenditionVideoDownloadedOrLoading(@NonNull String contentId) {
        try {
            // Only rows with purpose "rendition" match, so one content id can have a watch row and
            // a rendition row at the same time.
            return episodeDao.queryBuilder().where()
                    .eq("content_id", contentId)
                    .and()
                    .eq("purpose", "rendition")
                    .countOf() > 0;
        } catch (SQLException ignored) {
        }
        return false;
    }

    @NonNull
    private List<DownloadTask> getDownloadTasks() {
        List<DownloadTask> tasks = new ArrayList<>();
        if(downloadService != null) {
            // A query with no filter returns every download the service reports to this app. The
            // cursor is closed by try-with-resources, and a null service gives an empty list.
            try (Cursor cursor = downloadService.query(new DownloadManager.Query())) {
                if (cursor.moveToFirst()) {
                    do {
                        tasks.add(DownloadTask.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        }
        return tasks;
    }

    private void updateTask(DownloadTask task) {
        try {
            UpdateBuilder<StoredContent, Integer> updateBuilder = episodeDao.updateBuilder();
            // Every row with this download id is updated, not only the first.
            updateBuilder.where().eq("download_id", task.getId());
            updateBuilder.updateColumnValue("status", task.getStatus())
                    .updateColumnValue("bytes_downloaded", task.getBytesDownloaded())
                    .updateColumnValue("bytes_total", task.getBytesTotal())
                    .updateColumnValue("reason", task.getReason());
            updateBuilder.update();
        } catch (SQLException e) {
            Timber.e(e);
        }

    }

    private void updateStoredContent(List<DownloadTask> tasks) {
        try {
            // The three steps run in one transaction, so a SQLException rolls all of them back.
            // Stale rows go first, then matching rows take the new figures, then successful rows
            // are flagged.
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
                deleteMissingDownloads(tasks);
                StreamSupport.stream(tasks).forEach(this::updateTask);
                updateCompletedStatus();
                return null;
            });
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private void deleteMissingDownloads(List<DownloadTask> tasks) throws SQLException {
        List<Long> downloadIds = StreamSupport.stream(tasks)
                .map(DownloadTask::getId)
                .collect(Collectors.toList());
        DeleteBuilder<StoredContent, Integer> deleteBuilder = episodeDao.deleteBuilder();
        // Deletes each row whose download id no longer appears among the system's tasks. For
        // example, a download removed in the system UI loses its row here.
        deleteBuilder.where().not().in("download_id", downloadIds);
        int nDeleted = deleteBuilder.delete();
        if (nDeleted > 0)
            Timber.d("deleted %1$d lost episodes", nDeleted);
    }

    private void updateCompletedStatus() {
        UpdateBuilder<StoredContent, Integer> updateBuilder = episodeDao.updateBuilder();
        try {
            // The completed = false guard makes the timestamp record when success was first seen,
            // so later refreshes keep the original time.
            updateBuilder.where()
                    .eq("status", DownloadManager.STATUS_SUCCESSFUL).and()
                    .eq("completed", false);
            updateBuilder.updateColumnValue("timestamp", System.currentTimeMillis())
                    .updateColumnValue("completed", true);
            updateBuilder.update();

        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void startEpisodeDownload(@NonNull Video episode) {
        submitDbTask(() -> {
            // The check and the insert run in the same task, so a second call for the same id sees
            // the row the first call created.
            if (!isEpisodeDownloadedOrLoading(episode.getPrimaryId())) {
                DownloadManager.Request request = createDownloadRequest(episode, "watch");
                if (downloadService != null) {
                    long downloadId = downloadService.enqueue(request);
                    Timber.i("starting download of '%1$s', id %2$d", episode.getName(), downloadId);
                    // The row stores the same destination URI that the request was given, with the
                    // default purpose constructor.
                    addStoredContent(new StoredContent(episode, downloadId, getDestinationUri(episode.getPrimaryId(), "watch").toString()));
                }
            }
        });
    }

    @Override
    public void startDownloadForRecording(@NonNull Video episode) {
        submitDbTask(() -> {
            if (!isRenditionVideoDownloadedOrLoading(episode.getPrimaryId())) {
                DownloadManager.Request request = createDownloadRequest(episode, "rendition");
                if (downloadService != null) {
                    long downloadId = downloadService.enqueue(request);
                    Timber.i("starting download for recording of '%1$s', id %2$d", episode.getName(), downloadId);
                    addStoredContent(new StoredContent(episode, "rendition", downloadId, getDestinationUri(episode.getPrimaryId(), "rendition").toString()));
                }
            }
        });
    }

    private void addStoredContent(StoredContent content) {
        episodeDao.create(content);
    }

    @Override
    public void removeDownload(@NonNull Video episode, @Nullable DownloadsListener listener) {
        submitDbTask(() -> {
            // queryForFirst removes only the first row for this content id, whichever purpose it
            // has. The listener is notified even when no row matched.
            getEpisodeById(episode.getPrimaryId()).ifPresent(this::removeStoredContent);
            notifyListenerInMainThread(listener);
        });
    }

    @Override
    public void removeAllDownloads() {
        if (downloadService != null) {
            // With no download service, nothing is removed, neither system downloads nor rows.
            submitDbTask(() -> {
                StreamSupport.stream(episodeDao.queryForAll())
                        .map(StoredContent::getDownloadId)
                        .forEach(downloadService::remove);
                try {
                    // A delete builder with no where clause clears the whole table.
                    episodeDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    Timber.e(e);
                }
            });
        }
    }

    private void notifyListenerInMainThread(@Nullable DownloadsListener listener) {
        if (listener != null) {
            mainThreadHandler.post(listener::onDownloadsUpdated);
        }
    }

    @Override
    public void registerStatusListener(@NonNull DownloadsListener listener) {
        // Registering the same listener twice keeps a single entry.
        listeners.put(listener, 0L);
    }

    @Override
    public void unregisterStatusListener(@NonNull DownloadsListener listener) {
        listeners.remove(listener);
    }

    private void removeStoredContent(StoredContent content) {
        // The row is deleted before the system download is removed. DownloadManager.remove also
        // deletes the file of a finished download.
        episodeDao.delete(content);
        long downloadId = content.getDownloadId();
        if (downloadService != null) {
            downloadService.remove(downloadId);
        }
    }

    @NonNull
    @Override
    public Optional<Video> getDownloadedVideoById(@NonNull String id) {
        return getEpisodeById(id).map(StoredContent::getEpisode);
    }

    private Optional<StoredContent> getEpisodeById(String contentId) {
        StoredContent content = null;
        try {
            // The first match is returned. A SQLException is logged and gives an empty Optional.
            content = episodeDao.queryBuilder().where().eq("content_id", contentId).queryForFirst();
        } catch (SQLException e) {
            Timber.e(e);
        }
        return Optional.ofNullable(content);
    }

    private Optional<StoredContent> getEpisodeByDownloadId(long downloadId) {
        StoredContent content = null;
        try {
            content = episodeDao.queryBuilder().where().eq("download_id", downloadId).queryForFirst();
        } catch (SQLException e) {
            Timber.e(e);
        }
        return Optional.ofNullable(content);
    }

    private DownloadManager.Request createDownloadRequest(@NonNull Video content, @NonNull String purpose) {
        int networkType = DownloadManager.Request.NETWORK_WIFI;
        boolean meteredAllowed = false;
        // Audio may use mobile and metered networks, while any other type waits for Wi-Fi. Roaming
        // is refused for every type.
        if (ObjectType.AUDIO.isTypeFor(content)) {
            networkType = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
            meteredAllowed = true;
        }
        return new DownloadManager.Request(Uri.parse(content.getDownloadUrl()))
                .setAllowedNetworkTypes(networkType)
                .setAllowedOverRoaming(false)
                .setAllowedOverMetered(meteredAllowed)
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(getDestinationUri(content.getPrimaryId(), purpose))
                .setTitle(content.getCategory())
                .setDescription(content.getName());
    }

    private Uri getDestinationUri(String contentId, String purpose) {
        // Any purpose other than "rendition", including "watch", goes under "video". For example,
        // id "abc" with purpose "rendition" gives <app external Downloads
        // dir>/video_rendition/abc, so the two purposes never share a file.
        String subDir = "rendition".equals(purpose) ? "video_rendition" : "video";
        File downloadDirectory = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Uri basePath = Uri.fromFile(new File(downloadDirectory, subDir));
        return Uri.withAppendedPath(basePath, contentId);
    }

    private void onDownloadsChanged() {
        // in DB thread
        submitDbTask(this::refreshDatabase);

        // in DB thread
        submitDbTask(this::notifyListeners);
    }

    private void onDownloadCompleted(long downloadId) {
        submitDbTask(() -> {
            // Refreshing first updates the row's status and completed flag before the event
            // carries it. If the refresh deleted the row, no event is posted.
            refreshDatabase();
            Timber.i("download %1$d completed", downloadId);
            getEpisodeByDownloadId(downloadId).ifPresent(episode -> EventBus.getDefault().post(new DownloadCompletedEvent(episode)));
        });

    }

    /**
     * Catches any Exception from the wrapped task and logs it, so a failing task does not end
     * silently.
     */
    private static class DbTask implements Runnable {
        private final Runnable wrapped;

        private DbTask(Runnable wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void run() {
            try {
                wrapped.run();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    private class DownloadCompletedBroadcastReceiver extends BroadcastReceiver {
        /**
         * An intent without the download id extra yields this value and is ignored.
         */
        private static final int NO_ID = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NO_ID);
            if (downloadId != NO_ID) {
                onDownloadCompleted(downloadId);
            }
        }
    }
}
