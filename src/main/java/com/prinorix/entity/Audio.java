/*
 * Audio content item that reuses Video behavior but serves its own audioUrl for raw playback and
 * as a download fallback, and reports the AUDIO type.
 */
package com.prinorix.entity;

import android.text.TextUtils;

import com.prinorix.utils.CodesObjectVisitor;

@SuppressWarnings("unused")
public class Audio extends Video {

    private String audioUrl;

    @Override
    public ObjectType getType() {
        return ObjectType.AUDIO;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    String getRawPlaybackUrl() {
        return audioUrl;
    }

    @Override
    public String getDownloadUrl() {
        final String mediaDownloadUrl = super.getDownloadUrl();
        // An empty or null download URL from Video falls back to audioUrl, which may itself be
        // null.
        return TextUtils.isEmpty(mediaDownloadUrl) ? audioUrl : mediaDownloadUrl;
    }

    public void setAudioUrl(final String audioUrl) {
        this.audioUrl = audioUrl;
    }
}
