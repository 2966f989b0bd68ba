/*
 * Supplies the default DebugSettings: every override is unset, both flags are false, and no test
 * response is delivered.
 */
package com.prinorix.settings;

import androidx.annotation.NonNull;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.InlineText;
import com.prinorix.entity.message.Message;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.content.CueSetContent;

import java8.util.Optional;

/**
 * The fields are package-private, so same-package code or a subclass can set them before the
 * getters read them.
 */
class DefaultDebugSettingsImpl implements DebugSettings {
    Integer freeToPlayInterval = null;
    String deviceId = null;
    boolean contentModerator = false;
    boolean enable360Video = false;
    String rowTitleLink = null;
    CODESContentObject testRowTitleReferenceObject = null;
    String testOverlayText = null;
    InlineText testInlineText = null;
    CODESContentObject testCellItem = null;

    /**
     * The four plain getters are final, so a subclass can change these values only through the
     * fields.
     */
    @Override
    public final Integer getFreeToPlayInterval() {
        return freeToPlayInterval;
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final boolean isContentModerator() {
        return contentModerator;
    }

    @Override
    public final boolean isEnable360Video() {
        return enable360Video;
    }

    @Override
    public Optional<String> getTestRowTitleLink() {
        // A null field becomes an empty Optional, so callers never see null from the Optional
        // getters.
        return Optional.ofNullable(rowTitleLink);
    }

    @Override
    public Optional<CODESContentObject> getTestRowTitleReferenceObject() {
        return Optional.ofNullable(testRowTitleReferenceObject);
    }

    @Override
    public Optional<CODESContentObject> getTestCellItem() {
        return Optional.ofNullable(testCellItem);
    }

    @Override
    public Optional<String> getTestOverlayText() {
        return Optional.ofNullable(testOverlayText);
    }

    @Override
    public Optional<InlineText> getTestInlineText() {
        return Optional.ofNullable(testInlineText);
    }

    @Override
    public String getTestVideoUrl() {
        // Null here means no test video URL is configured.
        return null;
    }

    @Override
    public boolean loadTestCueResponse(@NonNull DataReceiver<CueSetContent> receiver) {
        // Returns false without calling the receiver, so the caller gets no test cue response.
        return false;
    }

    @Override
    public boolean loadTestMessageResponse(@NonNull ContentReceiver<Message> receiver) {
        return false;
    }
}
