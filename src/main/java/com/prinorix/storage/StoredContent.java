/*
 * Maps one download entry as an ORMLite row. It records the DownloadManager id, byte progress, raw
 * status and reason, local file location and the Video's Gson metadata. getEpisode rebuilds a
 * playable Video or Audio pointing at the local file. Other getters derive progress percent,
 * completion and age from the stored columns.
 */
package com.prinorix.storage;

import static com.prinorix.storage.StorageSchema.StoredContent.BYTES_DOWNLOADED;
import static com.prinorix.storage.StorageSchema.StoredContent.BYTES_TOTAL;
import static com.prinorix.storage.StorageSchema.StoredContent.COMPLETED;
import static com.prinorix.storage.StorageSchema.StoredContent.CONTENT_ID;
import static com.prinorix.storage.StorageSchema.StoredContent.DOWNLOAD_ID;
import static com.prinorix.storage.StorageSchema.StoredContent.OBJECT_TYPE;
import static com.prinorix.storage.StorageSchema.StoredContent.PURPOSE;
import static com.prinorix.storage.StorageSchema.StoredContent.REASON;
import static com.prinorix.storage.StorageSchema.StoredContent.STATUS;
import static com.prinorix.storage.StorageSchema.StoredContent.TABLE_NAME;
import static com.prinorix.storage.StorageSchema.StoredContent.TIMESTAMP;

import android.app.DownloadManager;

import com.prinorix.entity.Audio;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("unused")
@DatabaseTable(tableName = TABLE_NAME)
public class StoredContent {

    /**
     * Values stored in the purpose column; getPurpose treats a null value as PURPOSE_WATCH.
     */
    static final String PURPOSE_WATCH = "watch";
    static final String PURPOSE_RENDITION = "rendition";

    private static final Gson GSON = GsonFactory.createGson();
    /**
     * The interval is in milliseconds so it can be compared directly with System.currentTimeMillis
     * in isOutdated.
     */
    private static long VALIDITY_INTERVAL = 1000L * 60 * 60 * 24 * 7; // a week

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * ID assigned by {@link DownloadManager} when the download is enqueued.
     */
    @DatabaseField(columnName = DOWNLOAD_ID)
    private long downloadId;

    @DatabaseField(columnName = CONTENT_ID)
    private String contentId;

    /**
     * Byte counts are stored as int and widened to long by their getters.
     */
    @DatabaseField(columnName = BYTES_DOWNLOADED)
    private int bytesDownloaded;

    @DatabaseField(columnName = BYTES_TOTAL)
    private int bytesTotal;

    /**
     * Holds the raw DownloadManager status code; getStatus maps it, and isCompleted compares it
     * with STATUS_SUCCESSFUL.
     */
    @DatabaseField(columnName = STATUS)
    private int status;

    @DatabaseField(columnName = REASON)
    private int reason;

    @DatabaseField
    private String locationUri;

    @DatabaseField
    private String downloadUri;

    @DatabaseField(columnName = TIMESTAMP)
    private long timestampAdded;

    /**
     * This is a separate stored flag that neither constructor sets, so it is independent of the
     * computed isCompleted.
     */
    @DatabaseField(columnName = COMPLETED)
    private boolean completed;

    /**
     * Stores the type's typename string, which getEpisode compares against the audio typename.
     */
    @DatabaseField(columnName = OBJECT_TYPE)
    private String objectType;

    @DatabaseField
    private String serializedMetadata;

    @DatabaseField(columnName = PURPOSE)
    private String purpose;

    /**
     * Used by ORMLite to instantiate rows when reading.
     */
    StoredContent() {
    }

    StoredContent(Video video, String purpose, long downloadId, String locationUri) {
        this.contentId = video.getPrimaryId();
        this.downloadId = downloadId;
        this.locationUri = locationUri;
        this.downloadUri = video.getDownloadUrl();
        // Starts the validity window checked by isOutdated.
        this.timestampAdded = System.currentTimeMillis();
        this.objectType = video.getType().getTypename();
        this.serializedMetadata = GSON.toJson(video);
        this.purpose = purpose;
    }

    StoredContent(Video video, long downloadId, String locationUri) {
        // Rows built this way get the "watch" purpose.
        this(video, PURPOSE_WATCH, downloadId, locationUri);
    }

    long getDownloadId() {
        return downloadId;
    }

    String getContentId() {
        return contentId;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public long getTimestampAdded() {
        return timestampAdded;
    }

    public DownloadStatus getStatus() {
        return DownloadStatus.fromAndroidStatus(status);
    }

    public int getReason() {
        return reason;
    }

    public String getLocationUri() {
        return locationUri;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public Video getEpisode() {

        Video video;

        // Audio rows are parsed as Audio, a Video subtype, so the audio URL can be set. All other
        // rows become a Video with the video URL set. In both cases the URL points at the local
        // locationUri.
        if (ObjectType.AUDIO.getTypename().equals(objectType)) {
            video = GSON.fromJson(serializedMetadata, Audio.class);
            ((Audio) video).setAudioUrl(locationUri);
        } else {
            video = GSON.fromJson(serializedMetadata, Video.class);
            video.setVideoUrl(locationUri);
        }

        return video;
    }

    public int getPercentCompleted() {
        // For example, 50 of 200 bytes gives 5000 / 200 = 25, and 199 of 200 truncates to 99. A
        // total of 0 yields 0 instead of dividing by zero.
        long percentCompleteLong = bytesTotal > 0 ? bytesDownloaded * 100L / bytesTotal : 0; // use long for calculation to prevent overflow
        return (int) percentCompleteLong;
    }

    public boolean isCompleted() {
        // Equal byte counts alone are not enough; the status must also be successful.
        return (bytesTotal == bytesDownloaded) && (status == DownloadManager.STATUS_SUCCESSFUL);
    }

    public boolean isMarkedAsCompleted() {
        return completed;
    }

    public boolean isOutdated() {
        // A row becomes outdated once more than VALIDITY_INTERVAL milliseconds have passed since
        // timestampAdded; at exactly that age it still counts as valid.
        return timestampAdded + VALIDITY_INTERVAL < System.currentTimeMillis();
    }

    public String getPurpose() {
        // A null purpose is reported as PURPOSE_WATCH.
        return purpose != null ? purpose : PURPOSE_WATCH;
    }
}
