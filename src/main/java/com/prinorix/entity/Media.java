/*
 * Serializable pair of audio and video URLs; the constructor is package-private, so other packages
 * cannot call it directly, and both fields are read-only afterwards.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class Media implements Serializable {
    private String audioUrl;
    private String videoUrl;

    Media(String audioUrl, String videoUrl) {
        this.audioUrl = audioUrl;
        this.videoUrl = videoUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
