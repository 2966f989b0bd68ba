/*
 * Remembers the playback position across suspend and resume: suspend stores it before the player
 * is released, and resume seeks back to it once.
 */
package com.prinorix.ui.view.adsvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view for ads. Suspending keeps the position, so a resumed ad goes on where it stopped
 * instead of starting over.
 */
public class AdsVideoView extends VideoView {

    private int suspendedPosition = 0;

    public AdsVideoView(Context context) {
        super(context);
    }

    public AdsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void suspend() {
        // Taken before super.suspend, while the player can still report a position.
        suspendedPosition = getCurrentPosition();
        super.suspend();
    }

    @Override
    public void resume() {
        super.resume();
        // Zero means nothing stored; the field is cleared after the seek so a second resume does
        // not jump back.
        if (suspendedPosition > 0) {
            seekTo(suspendedPosition);
            suspendedPosition = 0;
        }
    }
}
