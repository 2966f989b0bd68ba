/*
 * Follows one episode download from start to removal on the TV build, against a local Backend and
 * Robolectric's shadow DownloadManager. The test starts the download through DownloadsManager and
 * checks the request handed to the system. It then does the system's work itself: copying the file
 * from the request's URL to its destination, marking the request successful and broadcasting
 * completion. Next it opens the downloads list, uses PlayerWatch to check that a click plays the
 * local file, and deletes the row. The backend is stopped in finally, so a failed step does not
 * leave it running.
 */
package com.prinorix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.SignIn;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.PlaybackActivity;
import com.prinorix.storage.DownloadsManager;
import com.prinorix.storage.StoredContent;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.DownloadsFragment;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class DownloadsTest {

    @Test
    public void theOptionIsOffOnTvAndADownloadIsListedPlayedFromItsFileAndRemoved() throws Exception {
        // Started inside the test instead of in a @Before method, so the finally block below is
        // what stops it.
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launch(AppHost.launcherIntent());
            // The first launch gets a minute to reach home; later waits are shorter.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofMinutes(1)));
            SignIn.asDemo(host);
            // After sign-in, home must show again before routing.
            assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(30)));

            // The TV build hides the episode's download option (Constants.isDownloadsEnabled is off on TV).
            RoutingManager.route("episode://ep-102");
            // The details screen is reached by routing straight to the episode's URI.
            assertTrue(host.idleUntil(() -> top(host) instanceof BaseEpisodeAssetsFragment, Duration.ofSeconds(20)));
            assertEquals(View.GONE, top(host).getView().findViewById(R.id.toonDownloadBtn).getVisibility());
            // The Video passed to the manager comes from the details screen's arguments, so its
            // download URL is the one checked below.
            Video episode = (Video) top(host).getArguments().getSerializable("param_episode");

            // The manager hands the file to Android's DownloadManager, on Wi-Fi only, into the app's files,
            // and keeps a StoredContent row; asking again for the same episode enqueues nothing more.
            DownloadsManager downloads = App.graph().downloadsManager();
            downloads.startEpisodeDownload(episode);
            // Second request for the same episode; the request count of one below depends on it
            // adding nothing.
            downloads.startEpisodeDownload(episode);
            assertTrue(host.idleUntil(() -> downloads.isEpisodeDownloadedOrLoading("ep-102"), Duration.ofSeconds(10)));
            ShadowDownloadManager system = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, system.getRequestCount());
            // The system's download id is not at hand here, so downloadId finds it by scanning the
            // shadow's requests.
            long id = downloadId(system);
            ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(id));
            assertEquals(Uri.parse(episode.getDownloadUrl()), request.getUri());
            assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
            assertFalse(request.getAllowedOverMetered());
            assertFalse(request.getAllowedOverRoaming());
            // The destination is a file URI; getPath gives the local file the manager chose.
            File file = new File(request.getDestination().getPath());
            assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "video/ep-102"), file);

            // The system fetches the file, says so, and the row is marked complete.
            file.getParentFile().mkdirs();
            // The shadow never fetches anything, so the test copies the file itself, into parent
            // directories created just before.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
            // Total and downloaded sizes are set equal, so the request reports the file as fully
            // fetched.
            request.setTotalSize(file.length());
            request.setBytesSoFar(file.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the download id and is what makes the manager read the
            // request's status.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            assertTrue(host.idleUntil(() -> completed(downloads), Duration.ofSeconds(10)));

            // nav://downloads lists it; its picture plays the local file.
            host.key(KeyEvent.KEYCODE_BACK);
            // Back leaves the details screen before the route to the downloads list.
            RoutingManager.route("nav://downloads");
            assertTrue(host.idleUntil(() -> top(host) instanceof DownloadsFragment
                    && host.visibleTexts().contains("Low Tide"), Duration.ofSeconds(10)));
            RecyclerView list = top(host).getView().findViewById(R.id.itemsRecyclerView);
            assertEquals(1, list.getAdapter().getItemCount());
            AtomicReference<Video> played = new AtomicReference<>();
            // Registered on the application before the click, so it sees PlaybackActivity being
            // created and can read its extra.
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new PlayerWatch(played));
            // getChildAt(0) is the first laid-out row; the adapter holds exactly one item here.
            list.getChildAt(0).findViewById(R.id.image).performClick();
            assertTrue(host.idleUntil(() -> played.get() != null, Duration.ofSeconds(20)));
            // The playback URL must be the file URI of the local copy.
            assertEquals(Uri.fromFile(file).toString(), played.get().getPlaybackUrl());
            // Waits up to thirty seconds for the main activity to be in front again after the
            // player.
            assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofSeconds(30)));

            // Its delete button removes the row and the system's download.
            assertTrue(host.idleUntil(() -> top(host) instanceof DownloadsFragment, Duration.ofSeconds(10)));
            // Looks up the list again after returning from the player rather than reusing the
            // earlier view.
            RecyclerView shown = top(host).getView().findViewById(R.id.itemsRecyclerView);
            shown.getChildAt(0).findViewById(R.id.iv_delete).performClick();
            assertTrue(host.idleUntil(() -> downloads.getDownloadedEpisodes().isEmpty()
                    && shown.getAdapter().getItemCount() == 0, Duration.ofSeconds(10)));
            // Deleting must also remove the request from the system's DownloadManager.
            assertEquals(0, system.getRequestCount());
            assertFalse(host.visibleTexts().contains("Low Tide"));
        } finally {
            backend.stop();
        }
    }

    /** Notes the video that the player screen is started with. */
    private static final class PlayerWatch implements Application.ActivityLifecycleCallbacks {
        /**
         * Set from onActivityCreated and read by the idleUntil condition in the test.
         */
        private final AtomicReference<Video> played;

        PlayerWatch(AtomicReference<Video> played) {
            this.played = played;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            // Every PlaybackActivity created overwrites the value, so the latest start wins; other
            // activities leave it unchanged.
            if (activity instanceof PlaybackActivity) {
                played.set((Video) activity.getIntent().getSerializableExtra("param_video"));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private static long downloadId(ShadowDownloadManager system) {
        // Returns the first id from 0 through 9 that has a request; with one request enqueued,
        // that is its id.
        for (long id = 0; id < 10; id++) {
            if (system.getRequest(id) != null) {
                return id;
            }
        }
        throw new AssertionError("no download was enqueued");
    }

    private static boolean completed(DownloadsManager downloads) {
        List<StoredContent> stored = downloads.getDownloadedEpisodes();
        // Complete means exactly one stored row, marked completed and at 100 percent.
        return stored.size() == 1 && stored.get(0).isMarkedAsCompleted() && stored.get(0).getPercentCompleted() == 100;
    }

    private static Fragment top(AppHost host) {
        // Takes the last fragment in the support manager's list as the top one, unlike Remote.top,
        // which looks up section_content; returns null when there are no fragments.
        List<Fragment> fragments = ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
