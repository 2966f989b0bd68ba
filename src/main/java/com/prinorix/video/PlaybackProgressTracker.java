/*
 * Keeps an in-memory, process-wide record of each video's latest playback position and watched
 * state, keyed by primary ID. storePlaybackProgress writes entries. getPlaybackProgress and
 * applyWatchedStateForObject read them back, falling back to the content object's own values when
 * no entry exists. Both sides treat content as completed, with progress reset to zero, when the
 * content-completed lock is enabled and its gamification state is anything but "new".
 */
package com.prinorix.video;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.Watched;
import com.prinorix.entity.row.Gamification;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;

import java.util.HashMap;
import java.util.Map;

import java8.util.Optional;

public final class PlaybackProgressTracker {

    /**
     * Positions within the last 15 seconds count as finished.
     */
    private static final long MIN_REMAINING_PROGRESS_MS = 15_000;

    private static final Map<String, WatchedState> WATCHED_STATE = new HashMap<>();

    private PlaybackProgressTracker() {
    }

    /**
     * elapsed is in milliseconds, and duration is multiplied by 1000 to match. For a duration of
     * 600 that gives 600000 ms; an elapsed of 590000 leaves 10000 ms, at most 15000, so the entry
     * becomes 0 and "completed".
     */
    public static void storePlaybackProgress(final Video video, long elapsed) {
        if (video == null) {
            return;
        }
        String progressState = video.getWatched().map(Watched::getWatchedState).orElse(null);
        if (video.getDuration() * 1_000L - elapsed <= MIN_REMAINING_PROGRESS_MS
            || isCompleted(ConfigurationManager.getConstants(), video)) {
            elapsed = 0L;
            progressState = "completed";
        }
        WATCHED_STATE.put(video.getPrimaryId() != null ? video.getPrimaryId() : "",
            new WatchedState(elapsed, progressState));
    }

    /**
     * Sets position before state; contentObject must not be null.
     */
    public static void applyWatchedStateForObject(final CODESContentObject contentObject) {
        contentObject.setLastWatchedMillis(getPlaybackProgress(contentObject));
        contentObject.setWatched(getPlaybackState(contentObject));
    }

    private static String getPlaybackState(final CODESContentObject contentObject) {
        final String watchedState = contentObject.getWatched().map(Watched::getWatchedState).orElse(null);
        // A stored entry wins, but an entry whose state is null falls back to the object's own
        // state.
        return Optional.ofNullable(WATCHED_STATE.get(contentObject.getPrimaryId()))
            .map(watchedRecord -> watchedRecord.progressState).orElse(watchedState);
    }

    /**
     * Returns 0 for a null object, for anonymous users unless anonymous resume is enabled, and for
     * completed content. Otherwise returns the stored position, or failing that the object's own
     * lastWatchedMillis.
     */
    public static long getPlaybackProgress(final CODESContentObject contentObject) {
        if (contentObject == null) {
            return 0L;
        }
        if (!UserInfoLiveData.isLoggedIn()
            && !ConfigurationManager.getConstants().map(Constants::isAnonymousResumeEnabled).orElse(false)) {
            return 0L;
        }
        if (isCompleted(ConfigurationManager.getConstants(), contentObject)) {
            return 0L;
        }
        return Optional.ofNullable(WATCHED_STATE.get(contentObject.getPrimaryId()))
            .map(watchedRecord -> watchedRecord.progressTime).orElse(contentObject.getLastWatchedMillis());
    }

    /**
     * False when the constants are absent, the lock is off or the object has no gamification.
     */
    private static boolean isCompleted(final Optional<Constants> constants, final CODESContentObject contentObject) {
        return constants.filter(Constants::isContentCompletedProgressLockEnabled)
            .flatMap(constantsValue -> contentObject.getGamification())
            .map(Gamification::getState)
            .map(gamificationState -> !"new".equals(gamificationState))
            .orElse(false);
    }

    private static class WatchedState {
        private final long progressTime;
        private final String progressState;

        private WatchedState(final long progressTime, final String progressState) {
            this.progressTime = progressTime;
            this.progressState = progressState;
        }
    }


}
