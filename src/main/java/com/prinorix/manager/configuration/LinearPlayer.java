/*
 * Linear player settings bound to plist keys, plus state that can change after loading. Setters
 * replace the current id, the current content object and the video size format, and readers see
 * whatever was set last. Flags read false when their key is absent.
 */
package com.prinorix.manager.configuration;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;
import java.util.List;

public class LinearPlayer extends BaseConfigEntity implements Serializable
{
    @PListField ("single_channel")
    private Boolean singleChannel;

    @PListField ("enabled")
    private Boolean enabled;

    @PListField ("content_thumbnail_enabled")
    private Boolean contentThumbnailEnabled;

    @PListField ("current_id")
    private String currentId;

    @PListField ("current_object")
    private CODESContentObject currentObject;

    /**
     * Each entry is loaded as a String, as listOf declares. getSections returns the list itself,
     * which is null if the key is missing.
     */
    @PListField (listOf = String.class, value = "sections")
    private List<String> sections;

    @PListField ("video_size_format")
    private String videoSizeFormat;

    public String getCurrentId () { return currentId; }

    /**
     * Nothing here keeps currentId and currentObject in step; each setter changes only its own
     * field.
     */
    public void setCurrentId (String currentId) { this.currentId = currentId; }

    public CODESContentObject getCurrentObject () { return currentObject; }

    public void setCurrentObject (CODESContentObject currentObject) { this.currentObject = currentObject; }

    public boolean isEnabled () { return enabled != null && enabled; }

    public boolean isSingleChannelEnabled () { return singleChannel != null && singleChannel; }

    public boolean isContentThumbnailEnabled () { return contentThumbnailEnabled != null && contentThumbnailEnabled; }

    public List<String> getSections () { return sections; }

    public String getVideoSizeFormat () { return videoSizeFormat; }

    public void setVideoSizeFormat (String videoSizeFormat) { this.videoSizeFormat = videoSizeFormat; }
}
