/*
 * Shared base for content items, mapped from JSON through Gson field names and Serializable. Many
 * getters return raw fields, but several normalize on read and store the result: empty URLs become
 * null, an empty category becomes "0", the overlay URL is filled from a fallback chain, the
 * thumbnail is replaced by the premium one, and the packages list and thumbnail format are created
 * lazily. Flags held as strings or boxed Booleans read as false when missing, and times arrive in
 * seconds and are converted to milliseconds for callers. Subclasses supply getType and accept.
 */
package com.prinorix.entity;

import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.row.Gamification;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.manager.thumbnail.ThumbnailFormatFactory;
import com.prinorix.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public abstract class CODESContentObject implements CODESObject {

    public static final String KEY_ID = "id";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_LAST_ACCESSED = "last_watched";

    /**
     * String constants for displayType values; with source retention the annotation is gone after
     * compilation, and isDisplayType compares against these ignoring case.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayType {
        String LEADER = "leader";
        String FOLLOW_LIST = "follow_list";
        String PROFILE = "profile";
        String STATS = "stats";
        String HEADER = "header";
    }

    /**
     * Transient, so the parsed format is excluded from serialization and rebuilt from the
     * thumbnailFormat string by getThumbnailFormat when next needed.
     */
    private transient ThumbnailFormat thumbnailFormatCache;

    private Boolean ageRestricted;
    @SerializedName("banners")
    private ArrayList<String> banners;
    @SerializedName("short_description")
    private String brief;
    private String category;
    private int contentIndex;
    private String displayType;
    private String thumbnailFormat;
    @SerializedName("long_description")
    private String description;
    private String id;
    private String name;
    private int totalResults;
    @SerializedName("premium_thumbnail")
    private String premiumThumbnailUrl;
    /**
     * This and the other true/false flags held as strings are parsed ignoring case; anything but
     * true, including null, reads as false.
     */
    @SerializedName("premium_content")
    private String premium;
    private String approved;
    private String parentId;
    private String hasCues;
    private String hasAds;
    private String parentName;
    private Gamification gamification;
    /**
     * Stored in seconds; the millisecond accessors convert at the boundary.
     */
    private Long lastWatched;
    private boolean isAddedToPlaylist = false;
    private String availabilityStartDate;
    private String availabilityEndDate;
    private String primaryId;
    private String shareUrl;
    private List<CODESContentObject> packages;
    private String parentType;
    /**
     * Boxed Booleans here and below tell absent apart from false, and their getters read null as
     * false.
     */
    private Boolean disableFreeToPlay;
    private boolean globalTVSearch = false;
    private String thumbnailUrl;
    private String widescreenThumbnailUrl;
    private String overlayUrl;
    private String overlayText;
    private InlineText inlineText;
    private String segmentStartTime;
    private String segmentEndTime;
    private String segmentDuration;
    private String resFlags;
    private List<CODESContentObject> associations;
    private String associationType;
    private String associationTitle;
    private String associationParentId;
    private String associationParentType;
    private String associationParentName;
    private Boolean userGenerated;
    private Boolean detailDisabled;
    private Watched watched;

    @Override
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentType() {
        return parentType;
    }

    public String getThumbnailUrl() {
        // Normalizes an empty value to null in the field itself, so callers only need a null
        // check.
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailUrl = null;
        }

        // When premium parses as true and a premium thumbnail exists, that URL overwrites
        // thumbnailUrl and is returned from then on.
        if (!TextUtils.isEmpty(premiumThumbnailUrl) && !TextUtils.isEmpty(premium) && Boolean.parseBoolean(premium)) {
            thumbnailUrl = premiumThumbnailUrl;
        }

        return thumbnailUrl;
    }

    public void setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getWidescreenThumbnailUrl() {
        if (TextUtils.isEmpty(widescreenThumbnailUrl)) {
            widescreenThumbnailUrl = null;
        }
        return widescreenThumbnailUrl;
    }

    public void setWidescreenThumbnailUrl(String widescreenThumbnailUrl) {
        this.widescreenThumbnailUrl = widescreenThumbnailUrl;
    }

    public String getOverlayUrl() {
        if (TextUtils.isEmpty(overlayUrl)) {
            overlayUrl = null;
        }
        // Fallback order is explicit overlay, first banner, widescreen thumbnail, then the
        // premium-aware thumbnail; the first non-null one is stored in overlayUrl, so later calls
        // skip the chain.
        if (overlayUrl == null) {
            overlayUrl = getBannerUrl();
        }
        if (overlayUrl == null) {
            overlayUrl = getWidescreenThumbnailUrl();
        }
        if (overlayUrl == null) {
            overlayUrl = getThumbnailUrl();
        }

        return overlayUrl;
    }

    public void setOverlayUrl(final String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public String getBannerUrl(){
        // Only the first banner is used; a missing list, an empty list or an empty first entry
        // yields null.
        if(banners == null || banners.size() == 0 || banners.get(0).length() == 0){
            return null;
        }
        else {
            return banners.get(0);
        }
    }

    public String getPremiumThumbnailUrl() {
        if (TextUtils.isEmpty(premiumThumbnailUrl)) {
            premiumThumbnailUrl = null;
        }

        return premiumThumbnailUrl;
    }

    public void setPremiumThumbnailUrl(final String premiumThumbnailUrl) {
        this.premiumThumbnailUrl = premiumThumbnailUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getDescriptionOrBrief() {
        // An empty description counts as absent and yields the brief, which may itself be null;
        // getBriefOrDescription applies the same rule the other way round.
        return (!TextUtils.isEmpty(this.getDescription())) ? this.getDescription() : this.getBrief();
    }

    public String getBriefOrDescription() {
        return (!TextUtils.isEmpty(this.getBrief())) ? this.getBrief() : this.getDescription();
    }

    public String getCategory() {
        // An empty or null category is stored as "0", so this getter never returns null or empty.
        if (TextUtils.isEmpty(category)) {
            category = "0";
        }

        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public ThumbnailFormat getThumbnailFormat() {
        // Built once from the thumbnailFormat string by ThumbnailFormatFactory and reused on later
        // calls.
        if (thumbnailFormatCache == null) {
            thumbnailFormatCache = ThumbnailFormatFactory.create(thumbnailFormat);
        }
        return thumbnailFormatCache;
    }

    public void setThumbnailFormat(final String thumbnailFormat) {
        this.thumbnailFormat = thumbnailFormat;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(final int totalResults) {
        this.totalResults = totalResults;
    }

    public long getLastWatchedMillis() {
        return TimeUnit.SECONDS.toMillis(getLastWatchedSec());
    }

    public void setLastWatchedMillis(final long lastWatched) {
        // Truncates to whole seconds: 1500 ms is stored as 1 and read back by getLastWatchedMillis
        // as 1000.
        this.lastWatched = TimeUnit.MILLISECONDS.toSeconds(lastWatched);
    }

    public long getLastWatchedSec() {
        // An unset value reads as 0 seconds, so getLastWatchedMillis gives 0 too.
        return lastWatched != null ? lastWatched : 0;
    }

    public boolean isPremium() {
        return "true".equalsIgnoreCase(premium);
    }

    public boolean isApproved() {
        return this.approved != null && this.approved.equalsIgnoreCase("true");
    }

    public boolean isFavorite() {
        // Checks the primaryId field itself, not getPrimaryId, so an item without an explicit
        // primary id reports false; a missing app graph or local content manager also gives false.
        if (App.graph() != null && App.graph().localContentManager() != null && this.primaryId != null) {
            return App.graph().localContentManager().isFavorite(this.primaryId);
        }

        return false;
    }

    public boolean isAddedToPlaylist() {
        return this.isAddedToPlaylist;
    }

    public void setAddedToPlaylist(final boolean addedToPlaylist) {
        this.isAddedToPlaylist = addedToPlaylist;
    }

    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(final int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public boolean getAgeRestricted() {
        return this.ageRestricted == null ? false : this.ageRestricted.booleanValue();
    }

    public void setAgeRestricted(Boolean ageRestricted) {
        this.ageRestricted = ageRestricted;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public String getPrimaryId() {
        // Falls back to getId, which subclasses such as Avatar override.
        return this.primaryId == null ? getId() : this.primaryId;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public boolean isDisplayType(final String displayType) {
        // A null or empty argument gives false; matching ignores case, and a null stored
        // displayType also gives false.
        return !TextUtils.isEmpty(displayType) && displayType.equalsIgnoreCase(this.displayType);
    }

    public List<CODESContentObject> getPackages() {
        // Creates and stores an empty list on first access, so additions to the returned list are
        // kept on this object.
        if (packages == null) {
            packages = new ArrayList<>();
        }
        return packages;
    }

    public void setPackages(List<CODESContentObject> packages) {
        this.packages = packages;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    public boolean hasCues() {
        // A non-empty hasCues decides alone; only when it is empty does hasAds count, so hasCues
        // false with hasAds true gives false.
        if (!TextUtils.isEmpty(hasCues)) {
            return Boolean.parseBoolean(hasCues);
        } else {
            return !TextUtils.isEmpty(hasAds) && Boolean.parseBoolean(hasAds);
        }
    }

    public void setParentName(final String parentName) {
        this.parentName = parentName;
    }

    public Optional<Gamification> getGamification() {
        return Optional.ofNullable(gamification);
    }

    public void setGamification(final Gamification gamification) {
        this.gamification = gamification;
    }

    public long getAvailabilityStartDateMillis() {
        // The -1 default handed to Utils.parseLongValue is returned as is rather than scaled; any
        // other value is seconds, so 1000 becomes 1000000 ms.
        long availability = Utils.parseLongValue(this.availabilityStartDate, -1);

        if (availability == -1) {
            return -1;
        }

        return TimeUnit.SECONDS.toMillis(availability);
    }

    public long getAvailabilityEndDateMillis() {
        // Same -1 handling and seconds-to-milliseconds scaling as the start date.
        long availability = Utils.parseLongValue(this.availabilityEndDate, -1);

        if (availability == -1) {
            return -1;
        }

        return TimeUnit.SECONDS.toMillis(availability);
    }

    public boolean isDisableFreeToPlay() {
        return disableFreeToPlay != null && disableFreeToPlay;
    }

    public String getOverlayText() {
        return overlayText;
    }

    public Optional<InlineText> getInlineText() {
        return Optional.ofNullable(inlineText);
    }

    public String getSegmentStartTime() {
        return segmentStartTime;
    }

    public String getSegmentEndTime() {
        return segmentEndTime;
    }

    public String getSegmentDuration() {
        return segmentDuration;
    }

    public boolean isSupport4K() {
        // Needs both a UHD substring in resFlags and device support reported by
        // Common.isSupport4K.
        return (this.resFlags != null) && this.resFlags.contains("UHD") && Common.isSupport4K();
    }

    public List<CODESContentObject> getAssociations() {
        // A null list yields the shared immutable empty list, so callers cannot add to it, unlike
        // getPackages.
        return associations == null ? Collections.emptyList() : associations;
    }

    public String getAssociationType() {
        return associationType;
    }

    public String getAssociationTitle() {
        return associationTitle;
    }

    public String getAssociationParentId() {
        return associationParentId;
    }

    public String getAssociationParentType() {
        return associationParentType;
    }

    public boolean isAssociation() {
        // A null or empty associationType marks the item as not an association.
        return !TextUtils.isEmpty(associationType);
    }

    public String getAssociationParentName() {
        return associationParentName;
    }

    public boolean isUserGenerated() {
        return userGenerated != null && userGenerated;
    }

    public boolean isDetailDisabled() {
        return detailDisabled != null && detailDisabled;
    }

    public Optional<Watched> getWatched() {
        return Optional.ofNullable(watched);
    }

    public void setWatched(final String state) {
        // Creates the Watched holder on first use so a state can be set on items that arrived
        // without one.
        if (this.watched == null){
            this.watched = new Watched();
        }
        this.watched.setWatchedState(state);
    }

    public boolean isFromGlobalTVSearch() {
        return globalTVSearch;
    }

    public void setFromGlobalTVSearch(boolean isGlobalTVSearch) {
        this.globalTVSearch = isGlobalTVSearch;
    }
}
