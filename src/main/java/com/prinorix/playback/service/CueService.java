/*
 * Extends PlaybackService with cue playback: play state, running a local cue by Uri, saving state
 * and completion.
 */
package com.prinorix.playback.service;

import android.net.Uri;

import com.prinorix.entity.cues.Cue;

public interface CueService extends PlaybackService {
    boolean isCuePlaying();

    void runLocalCue(Uri uri);

    Cue getCurrentSyncCue();

    void saveStates();

    void onCompletedCue();

}
