package com.prinorix.video;

import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.DebugTextViewHelper;

/**
 * Shows the player's state, video and audio formats in a text view, under the URL of the master
 * playlist being played. start() and stop() begin and end the updates.
 */
public class VideoDebugTextHelper extends DebugTextViewHelper {

    private final String masterUrl;

    public VideoDebugTextHelper(SimpleExoPlayer player, TextView textView, String masterUrl) {
        super(player, textView);
        this.masterUrl = masterUrl;
    }

    @Override
    protected String getDebugString() {
        return masterUrl + "\n" + super.getDebugString();
    }
}
