/*
 * Bundles a Video with a format string as the RoutingManager.CustomObject that onRouteToRecord
 * receives, and exposes both along with the video's id.
 */
package com.prinorix.manager.routing.custom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.Video;
import com.prinorix.manager.routing.RoutingManager;

public class RecordObject implements RoutingManager.CustomObject {

    //-----------//
    // Variables //
    //-----------//
    private Video video = null;
    private String format = null;

    //------------------------//
    // Constructor and Set up //
    //------------------------//

    public RecordObject(@NonNull Video video, @NonNull String format) {
        this.video = video;
        this.format = format;
    }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    public Video getVideo() {
        return video;
    }

    public String getFormat() {
        return this.format;
    }

    @Nullable
    public String getVideoId() {
        // NonNull on the constructor is not enforced at runtime, so a null video yields a null id
        // here instead of a NullPointerException.
        String id = null;
        if (this.video != null) {
            id = this.video.getId();
        }
        return id;
    }
}
