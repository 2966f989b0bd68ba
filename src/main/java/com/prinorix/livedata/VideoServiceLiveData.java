/*
 * Holds the process-wide service configuration and derives three features from it: free-to-play
 * timing, autoplay limits and linear-player sections. Free-to-play runs on a start timestamp kept
 * in shared preferences plus the configured interval in seconds; getFreeToPlaySecondsToWait counts
 * down from it, and shouldSkipFreeToPlay acts once the count goes negative. A reset requested
 * during playback only sets shouldResetFreeToPlay, so whoever sees isShouldResetFreeToPlay later
 * must call resetFreeToPlay. Autoplay counts and time live only in memory and are checked against
 * the parent's limits, which fall back to these defaults.
 */
package com.prinorix.livedata;

import android.content.Context;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.Cue;
import com.prinorix.manager.configuration.FreeToPlay;
import com.prinorix.manager.configuration.LinearPlayer;
import com.prinorix.manager.configuration.Service;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.notifications.NotificationUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class VideoServiceLiveData extends ConfigurationServiceLiveData {

    private static VideoServiceLiveData instance = new VideoServiceLiveData();

    public static VideoServiceLiveData instance() {
        return instance;
    }

    private int numAutoPlays = 0;
    private int secAutoTime = 0;
    private boolean shouldResetFreeToPlay = false;

    private VideoServiceLiveData() {
    }

    public void initializeFreeToPlay(Context context) {
        if (freeToPlayEnabled()) {
            // A stored value of -1 means no window has started yet, so only the first
            // initialization sets the timestamp and later launches keep the running window.
            if (SharedPreffUtils.getFreeToPlayTimeStamp() == -1) {

                Timber.i("Initialized Free To Play");
                SharedPreffUtils.setpFreeToPlayTimestamp(System.currentTimeMillis());
            }
        } else {
            // When the feature is off, any free-to-play notification already scheduled is
            // cancelled.
            NotificationUtils.cancelFreeToPlayNotification(context);
        }
    }

    public boolean shouldSkipFreeToPlay(final Cue cue) {
        boolean isFreeToPlayAllowed = PlayingContentLiveData.instance().getItem()
                .map(this::freeToPlayAllowed)
                .orElse(false);

        Long freeToPlaySecondsToWait = getFreeToPlaySecondsToWait();

        // The cue is skipped only once the window has fully elapsed: with an interval of 3600 and
        // 3700 seconds passed, the wait is -100 and the cue is skipped; at exactly 0 it is not.
        return cue != null
                && "product_offering".equals(cue.getCueType())
                && isFreeToPlayAllowed
                && freeToPlaySecondsToWait != null
                && freeToPlaySecondsToWait < 0;
    }

    public boolean freeToPlayAllowed(CODESContentObject contentObject) {
        return freeToPlayEnabled()
                && contentObject != null
                && !contentObject.isDisableFreeToPlay();
    }

    /**
     * An interval of 0 counts as disabled even when the enabled flag is set.
     */
    private boolean freeToPlayEnabled() {
        return Optional.ofNullable(getValue())
                .map(Service::getFreeToPlay)
                .filter(FreeToPlay::isEnabled)
                .filter(freeToPlay -> freeToPlay.getInterval() != 0)
                .map(freeToPlay -> true)
                .orElse(false);
    }

    public Long getFreeToPlaySecondsToWait() {
        FreeToPlay freeToPlay = freeToPlayOptional().orElse(null);
        if (freeToPlay != null && freeToPlay.isEnabled() && freeToPlay.getInterval() != 0) {
            final long interval = freeToPlay.getInterval();
            // Elapsed time since the stored timestamp, in whole seconds; for example, an interval
            // of 1800 with a timestamp 600,000 ms old leaves 1200 seconds to wait.
            final long mIntervalTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - SharedPreffUtils.getFreeToPlayTimeStamp());
            return interval - mIntervalTimestamp;
        }
        return null;
    }

    public Optional<FreeToPlay> freeToPlayOptional() {
        return Optional.ofNullable(getValue())
                .map(Service::getFreeToPlay)
                .or(Optional::empty);
    }

    /**
     * Resets free to play now, or later once the current content stops playing
     */
    public void queueResetFreeToPlay() {
        // The flag is set before the playback check, so it stays true when the reset is deferred
        // and can be acted on once playback stops.
        shouldResetFreeToPlay = true;
        PlayingContentLiveData.instance().getItem()
                .ifPresentOrElse(contentObject -> {
                    // Do nothing, we'll try to reset it later once it stops playing
                }, () -> {
                    // We're not playing, so we'll reset it now
                    resetFreeToPlay(App.getInstance());
                });
    }

    public void resetFreeToPlay(Context context) {
        // The pending flag is cleared even when free-to-play is off and nothing is reset.
        shouldResetFreeToPlay = false;
        if (freeToPlayOptional()
                .filter(FreeToPlay::isEnabled)
                .map(freeToPlay -> freeToPlay.getInterval() != 0)
                .orElse(false)) {
            // Restarting the window and scheduling its notification together keeps the
            // notification in step with the new countdown.
            SharedPreffUtils.setpFreeToPlayTimestamp(System.currentTimeMillis());
            NotificationUtils.setUpFreeToPlayNotification(context);
        }
    }

    /**
     * Resets the autoplay count and time used against the autoplay limits
     */
    public void resetAutoPlays() {
        numAutoPlays = 0;
        secAutoTime = 0;
    }

    public void incrementAutoPlays(Integer duration) {
        this.numAutoPlays++;
        // The duration is added to the same total that shouldAutoPlayVideo compares with
        // getMaxAutoTime; a null duration throws when it is unboxed.
        this.secAutoTime = secAutoTime + duration;
    }

    public boolean shouldAutoPlayVideo() {
        // Both limits must still have room, so reaching the maximum count stops autoplay even when
        // time is left, and the reverse also holds.
        return (numAutoPlays < getMaxAutoPlays()) && (secAutoTime < getMaxAutoTime());
    }

    public int getAutoplayCountdownDuration() {
        // Without a configuration the countdown falls back to 10.
        return Optional.ofNullable(getValue())
                .map(Service::getAutoplayCountdownDuration)
                .orElse(10);
    }

    @Override
    protected int getDefaultMaxAutoPlays() {
        return 3;
    }

    @Override
    protected int getDefaultMaxAutoTime() {
        // 4 * 60 * 60 = 14,400, which is four hours when counted in seconds.
        return 4 * 60 * 60;
    }

    public boolean isShouldResetFreeToPlay() {
        return shouldResetFreeToPlay;
    }

    public boolean isLinearPlayerEnabled() {
        // Reports enabled only when the flag is on and at least one section is listed; a missing
        // list ends the chain empty and yields false.
        return Optional.ofNullable(getValue())
                .map(Service::getLinearPlayer)
                .filter(LinearPlayer::isEnabled)
                .map(LinearPlayer::getSections)
                .map(sections -> !sections.isEmpty())
                .orElse(false);
    }

    public boolean isLinearPlayerSingleChannelEnabled() {
        return Optional.ofNullable(getValue())
                .map(Service::getLinearPlayer)
                .filter(LinearPlayer::isSingleChannelEnabled)
                .map(LinearPlayer::getSections)
                .map(sections -> !sections.isEmpty())
                .orElse(false);
    }

    public boolean isLinearPlayerContentThumbnailEnabled() {
        return Optional.ofNullable(getValue())
                .map(Service::getLinearPlayer)
                .filter(LinearPlayer::isContentThumbnailEnabled)
                .map(LinearPlayer::getSections)
                .map(sections -> !sections.isEmpty())
                .orElse(false);
    }

    public boolean isLinearPlayerEnabled(String section) {
        return !TextUtils.isEmpty(section) &&
                Optional.ofNullable(getValue())
                        .map(Service::getLinearPlayer)
                        .map(linearPlayer -> isLinearPlayerEnabled(linearPlayer, section))
                        .orElse(false);
    }

    /**
     * Unlike the parameterless checks, this one tests sections for null explicitly before the
     * membership test.
     */
    private boolean isLinearPlayerEnabled(LinearPlayer linearPlayer, String section) {
        return
                linearPlayer.isEnabled() &&
                        linearPlayer.getSections() != null &&
                        !linearPlayer.getSections().isEmpty() &&
                        linearPlayer.getSections().contains(section);
    }

    /**
     * Prefers the caller's section when it is configured, otherwise the first configured one, for
     * example "weather" against [news, sports] gives "news"; returns null when no sections exist.
     */
    public String getSectionWithLinearPlayer(String selectedSection) {
        List<String> linearPlayerSections = Optional.ofNullable(getValue())
                .map(Service::getLinearPlayer)
                .map(LinearPlayer::getSections)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .collect(Collectors.toList());

        if (selectedSection != null && linearPlayerSections.contains(selectedSection)) {
            return selectedSection;
        } else if (!linearPlayerSections.isEmpty()) {
            return linearPlayerSections.get(0);
        }
        return null;
    }
}
