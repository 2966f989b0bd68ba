/*
 * Declares debug and test overrides the app can read: a free-to-play interval, a device id, two
 * feature flags, optional test content for row titles, cells, overlays and inline text, a test
 * video URL, and hooks that may feed test responses to a receiver. get() builds a new
 * DebugSettingsImpl on each call.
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

public interface DebugSettings {
    Integer getFreeToPlayInterval();
    String getDeviceId();
    boolean isContentModerator();
    boolean isEnable360Video();
    Optional<String> getTestRowTitleLink();
    Optional<CODESContentObject> getTestRowTitleReferenceObject();
    Optional<CODESContentObject> getTestCellItem();
    Optional<String> getTestOverlayText();
    Optional<InlineText> getTestInlineText();
    String getTestVideoUrl();
    boolean loadTestCueResponse(@NonNull DataReceiver<CueSetContent> receiver);
    boolean loadTestMessageResponse(@NonNull ContentReceiver<Message> receiver);

    static DebugSettings get() {
        return new DebugSettingsImpl();
    }
}
