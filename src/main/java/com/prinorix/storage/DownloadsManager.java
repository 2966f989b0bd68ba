/*
 * Declares how the app starts, queries and removes downloads of videos for watching or for
 * recording, and how listeners subscribe to download changes. Implementations record each download
 * as StoredContent.
 */
package com.prinorix.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.Video;

import java.util.List;

import java8.util.Optional;

public interface DownloadsManager {
    // database manipulation
    void startEpisodeDownload(@NonNull Video video);
    void startDownloadForRecording(@NonNull Video video);
    void removeDownload(@NonNull Video episode, @Nullable DownloadsListener listener);
    void removeAllDownloads();

    // queries for metadata
    @NonNull
    List<StoredContent> getDownloadedEpisodes();
    boolean isEpisodeDownloadedOrLoading(@NonNull String contentId);
    boolean isRenditionVideoDownloadedOrLoading(@NonNull String contentId);
    @NonNull Optional<Video> getDownloadedVideoById(@NonNull String id);

    // notifications about changes in user downloads
    void registerStatusListener(@NonNull DownloadsListener listener);
    void unregisterStatusListener(@NonNull DownloadsListener listener);

}
