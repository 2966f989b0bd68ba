/*
 * Models a playable video read from JSON fields and picks which URL and container the player
 * should use. getRawPlaybackUrl chooses a source in a fixed priority: the DRM manifest when both
 * license and manifest URLs exist, then a debug test URL, then a debug sample stream, then, when
 * online, the manifest when isSupport4K() holds, a progressive MP4 for certain device models or
 * short clips of one category, and finally videoUrl. getPlaybackUrl then keeps only a redirect
 * target and signs the result for the configured network. getVideoContainerOverride repeats the
 * DRM and manifest checks so the container hint matches the chosen URL.
 */
package com.prinorix.entity;

import android.os.Build;
import android.text.TextUtils;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.settings.DebugSettings;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.Size;
import com.prinorix.utils.StringUtils;
import com.prinorix.web.RequestHelper;
import com.google.android.exoplayer2.C;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class Video extends CODESContentObject implements RecentlyViewedItem {

    /**
     * Values compared against videoType by checkVideoType, ignoring case.
     */
    public static final String VIDEO_TYPE_CLIP = "clip";
    public static final String VIDEO_TYPE_TRAILER = "trailer";
    public static final String VIDEO_TYPE_FEATURE = "feature";
    public static final String VIDEO_TYPE_EPISODE = "episode";
    public static final String VIDEO_TYPE_LINEAR = "linear";
    /**
     * Format string that marks a 360 video; is360Video compares getFormat() against it.
     */
    private static final String VR_360_VIDEO = "monoscopic360";
    private static final String VIDEO_FORMAT_STANDARD = "standard";

    public static final String KEY_DURATION = "duration";
    public static final String KEY_FORMAT = "format";
    private String downloadUrl;
    private String videoUrl;
    @SerializedName("mpdURL")
    private String mpdURL;
    private String progressiveUrl;
    private Meta meta;
    private Double duration;
    private List<CountryItem> originCountry;
    private String live;
    private String liveStartTime;
    private String liveEndTime;
    private String aspectRatio;
    private String year;
    private String mpaaRating;

    private String tvRating;
    private ArrayList<HashMap<String, Object>> captions;
    private String videoType;
    private String format;
    private ShowInfo showInfo;
    private String episodeNum;
    private String seasonNum;
    private LicenseUrls licenseUrls;
    private String linearChannelId;

    private List<Rendition> renditions;

    /**
     * Boxed and starting at false; the setter accepts null, which getIsPostVideoRedirect then
     * returns unchanged.
     */
    private Boolean isPostVideoRedirect = false;

    public void setIsPostVideoRedirect(Boolean isPostVideoRedirect) {
        this.isPostVideoRedirect = isPostVideoRedirect;
    }

    public Boolean getIsPostVideoRedirect() {
        return isPostVideoRedirect;
    }

    public String getVideoType() {
        return videoType;
    }

    /**
     * Case-insensitive match of the argument against this video's type; a null or empty argument
     * gives false, and a null videoType never matches.
     */
    public boolean checkVideoType(String videoType) {
        return !TextUtils.isEmpty(videoType) && videoType.equalsIgnoreCase(this.videoType);
    }

    public List<CountryItem> getOriginCountry() {
        return originCountry;
    }

    public ArrayList<HashMap<String, Object>> getCaptions() {
        return captions;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return year;
    }

    public String getMpaaRating() {
        return mpaaRating;
    }

    public String getTvRating() {
        return tvRating;
    }

    /**
     * Set at construction to "video" from the constant getType().
     */
    private final String type = getType().getTypename();

    /**
     * Stores the flag as the string "true" or "false" so it shares the field with deserialized
     * values; a null flag throws on unboxing.
     */
    public void setLive(Boolean flag) {
        if (flag) {
            this.live = "true";
        } else {
            this.live = "false";
        }
    }

    /**
     * Accepts "true" or "1" in any case; null, "false", "0" or any other text reads as not live.
     */
    public Boolean isLive() {
        return "true".equalsIgnoreCase(this.live) || "1".equalsIgnoreCase(this.live);
    }

    public void setLiveStartTime(Integer time) {
        this.liveStartTime = time.toString();
    }

    /**
     * Returns -1 when no start time is set; a stored "1500" gives 1500, while non-numeric text
     * makes parseInt throw.
     */
    public Integer getLiveStartTime() {
        if (this.liveStartTime == null) {
            return -1;
        }
        return Integer.parseInt(this.liveStartTime);
    }

    public void setLiveEndTime(Integer time) {
        this.liveEndTime = time.toString();
    }

    /**
     * Same rule as getLiveStartTime: -1 when unset.
     */
    public Integer getLiveEndTime() {
        if (this.liveEndTime == null) {
            return -1;
        }
        return Integer.parseInt(this.liveEndTime);
    }

    /**
     * Comes from showInfo, not from the seasonNum field; null when showInfo is missing.
     */
    public String getSeasonNum() {
        if (showInfo != null) return showInfo.getSeasonNum();
        return null;
    }

    public String getEpisodeNum() {
        if (showInfo != null) return showInfo.getEpisodeNum();
        return null;
    }

    /**
     * Always the Widevine scheme UUID, whatever the video.
     */
    public UUID getDRMLicense() {
        return C.WIDEVINE_UUID;
    }

    /**
     * Null when no license URLs are attached, which turns off the DRM branch in URL selection.
     */
    public String getDRMLicenseUrl() {
        return licenseUrls != null ? licenseUrls.getWidevine() : null;
    }

    public String getDRMVideoUrl() {
        return this.mpdURL;
    }

    /**
     * Returns a hint only when online: "mpd" for a DRM video with both license and manifest URLs,
     * or for a non-empty manifest when isSupport4K() holds; otherwise the value of a file=
     * parameter in videoUrl; null in every other case.
     */
    public String getVideoContainerOverride() {
        if (RequestHelper.isOnline()) {
            String drmVideoUrl = getDRMVideoUrl();
            if (getDRMLicenseUrl() != null && drmVideoUrl != null) return "mpd";

            if (isSupport4K() && this.mpdURL != null) {
                if (this.mpdURL.length() > 0) return "mpd";
            }

            if (this.videoUrl != null && this.videoUrl.indexOf("&file=") > -1) {
                String[] videoUrlExtras = this.videoUrl.split("&");
                for (int i = 0; i < videoUrlExtras.length; i++) {
                    String param = videoUrlExtras[i];
                    if (param.indexOf("file=") > -1) {
                        return param.replace("file=", "");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the raw source, keeps only the target of a &dest_url= redirect, then signs the URL
     * when a network is configured.
     */
    public String getPlaybackUrl() {
        String url = getRawPlaybackUrl();
        if ((url != null && url.length() > 0) && url.contains("&dest_url=")) {
            String[] sources = url.split("&dest_url=");
            if (sources.length > 1) {
                url = sources[1];
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        String rawUrl = url;
        // With no configured network the unsigned URL is returned.
        url = ConfigurationManager.getNetwork()
                .map(network -> StringUtils.getSignedMediaUrl(rawUrl, network))
                .orElse(rawUrl);
        Timber.d("getPlaybackUrl: %s", url);
        return url;
    }

    /**
     * Package-private so getPlaybackUrl can post-process it; the order of checks sets the
     * priority, so a DRM manifest wins over every debug override.
     */
    String getRawPlaybackUrl() {
        Timber.d("Model %s", Build.MODEL);
        String dRMLicenseUrl = getDRMLicenseUrl();
        String dRMVideoUrl = getDRMVideoUrl();

        if (dRMLicenseUrl != null && dRMVideoUrl != null ) {
            return dRMVideoUrl;
        }

        // A non-empty debug test URL replaces all remaining choices, including the offline case.
        String testVideoUrl = DebugSettings.get().getTestVideoUrl();
        if (!TextUtils.isEmpty(testVideoUrl)) return testVideoUrl;

        // Either debug flag set to 1 returns a fixed public HLS sample stream, ahead of the online
        // check.
        if (Common.DEBUG_SUBTITLES == 1 || Common.DEBUG_MULTIAUDIO == 1) {
            return "https://bitmovin-a.akamaihd.net/content/sintel/hls/playlist.m3u8";
        } else if (RequestHelper.isOnline()) {
            // The manifest is used only when non-null and non-empty; an empty string falls through
            // to the progressive rules.
            if (isSupport4K() && this.mpdURL != null) {
                if (this.mpdURL.length() > 0) {
                    return this.mpdURL;
                }
            }
            // These models get the progressive MP4 with the suffix appended once. If
            // progressiveUrl is null, videoUrl is used instead.
            if (Build.MODEL.contains("SIII") || Build.MODEL.contains("S3") || Build.MODEL.contains("SGH")) {
                // A URL that already has the suffix is returned as is, so the suffix is never
                // doubled.
                if (progressiveUrl != null && progressiveUrl.contains("/a.mp4?novar=0")) {
                    return this.progressiveUrl;
                }
                return progressiveUrl != null ? this.progressiveUrl + "/a.mp4?novar=0" : videoUrl;
            } else {
                // The same suffix rule applies to items in the "boomgoggles" category with
                // duration below 60.0; getCategory() is dereferenced, so it must not be null here.
                if (this.getCategory().equals("boomgoggles") && getDuration() < 60.0) {
                    if (progressiveUrl != null && progressiveUrl.contains("/a.mp4?novar=0")) {
                        return this.progressiveUrl;
                    }
                    return progressiveUrl != null ? this.progressiveUrl + "/a.mp4?novar=0" : videoUrl;
                }
                return videoUrl;
            }
        } else {
            // Offline playback uses videoUrl directly.
            return videoUrl;
        }
    }

    /**
     * Two videos are equal when their ids match; getId() must be non-null, and hashCode uses the
     * same id so equal videos hash alike.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Video && this.getId().equals(((Video) object).getId());
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public String toString() {
        return "Video.id: " + getId() +
                "\n    parentId: " + getParentId() +
                "\n    name: " + getName() +
                "\n    parent name: " + getParentName() +
                "\n    description: " + getDescription() +
                "\n    videoUrl=" + videoUrl +
                "\n    progressiveUrl=" + progressiveUrl +
                "\n    duration=" + duration +
                "\n   premium: " + isPremium() +
                "\n   lastAccessed: " + getLastWatchedSec() +
                "\n   index: " + getContentIndex() +
                "\n hasCues: " + hasCues() +
                "\n approved: " + isApproved() +
                "\n format: " + format;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.VIDEO;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * The debug 360 switch makes every video report the 360 format; otherwise a missing format
     * reads as "standard".
     */
    public String getFormat() {
        if (DebugSettings.get().isEnable360Video()) return VR_360_VIDEO;
        return format == null ? VIDEO_FORMAT_STANDARD : format;
    }

    public boolean is360Video() {
        return getFormat().equalsIgnoreCase(VR_360_VIDEO);
    }

    /**
     * An unset duration reads as 0.
     */
    public double getDuration() {
        return duration != null ? duration : 0;
    }

    public Meta getMeta() {
        return meta;
    }

    // Falls back to 16:9 when the aspect ratio can't be parsed
    public float getAspectRatio() {
        // Divides width by height as floats, so a parsed 4 by 3 size gives about 1.3333.
        Size size = Size.parseSizeIgnoreError(aspectRatio);
        return size != null ? (float) size.getWidth() / size.getHeight() : 1.7777778F;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getLinearChannelId() {
        return linearChannelId;
    }

    /**
     * A null list yields an empty stream, so callers need no null check.
     */
    public Stream<Rendition> getRenditions() {
        return renditions != null ? StreamSupport.stream(renditions) : RefStreams.empty();
    }
}
