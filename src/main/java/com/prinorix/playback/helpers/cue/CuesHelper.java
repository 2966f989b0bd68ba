/*
 * Takes the cue lists that ContentManager delivers for pre-, mid- and post-roll and starts the
 * first actionable cue through OnCuesListener. It also routes playback control, timers and ad
 * events to one of three ad helpers, chosen by the child type of the current synchronous cue.
 * loadCues registers this object with ContentManager, which later calls the onShow methods; each
 * of these replaces currentCueList through startCue. The current cue is the first non-async cue in
 * that list, and removeCueIfNeed drops it once its iterations run out so the next sync cue takes
 * over. Helper callbacks for time, completion and readiness are forwarded to the listener.
 */
package com.prinorix.playback.helpers.cue;

import android.content.Context;
import android.content.Intent;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Loop;
import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.entity.cues.ad.VideoPackage;
import com.prinorix.manager.ContentManager;
import com.prinorix.playback.helpers.PlaybackServiceImpl.PlaybackItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

import timber.log.Timber;

public class CuesHelper implements ContentManager.OnCuesListener {

    /**
     * startCue replaces this list by reference, and getCurrentSyncCue rescans it on every call, so
     * every helper-facing method follows whatever list arrived last.
     */
    private List<Cue> currentCueList = new ArrayList<>();
    private CODESContentObject contentObject = null;

    private AdsVideoHelper adsVideoHelper;
    private AdsOptHelper adsOptHelper;
    private AdsStaticHelper adsStaticHelper;

    /**
     * Wrapping in Optional means a null listener given to the constructor turns every notification
     * into a no-op instead of failing.
     */
    private Optional<OnCuesListener> onCuesListener;
    private boolean completedPreRoll = false;

    /**
     * Set by checkPostRoll() and cleared by onAllCuesCompleted, so only a completion that follows
     * an explicit post-roll check reaches onCompletedCue.
     */
    private boolean checkPostRoll = false;

    /**
     * Size of the last list passed to startCue; getAdsIndex compares it with the current list
     * size.
     */
    private int adsCount = 0;


    /**
     * When an op-video ad completes, the listener gets onOpenChoiceAd(0) rather than
     * onCompletedCue.
     */
    private AdsOptHelper.OnAdsOptListener adsOptListener = new AdsOptHelper.OnAdsOptListener() {

        @Override
        public void onUpdateTime(int i) {
            onCuesListener.ifPresent(listener -> listener.onUpdateTime(i));
        }

        @Override
        public void onComplete() {
            onCuesListener.ifPresent(listener -> listener.onOpenChoiceAd(0));
        }
    };


    private AdsStaticHelper.OnAdsStaticListener adsStaticListener = new AdsStaticHelper.OnAdsStaticListener() {

        @Override
        public void onUpdateTime(int i) {
            onCuesListener.ifPresent(listener -> listener.onUpdateTime(i));
        }

        @Override
        public void onComplete(boolean isFullyWatched) {
            // The watched_full event is sent only for a full view, but the listener hears about
            // completion either way.
            if (isFullyWatched) {
                sendAdEvent("watched_full");
            }
            onCuesListener.ifPresent(OnCuesListener::onCompletedCue);
        }

        @Override
        public Ad getPackage() {
            // Returns the first package of the current sync cue cast to Ad, or null when there is
            // no sync cue or it has no packages.
            return getCurrentSyncCue() != null && !getCurrentSyncCue().getPackages().isEmpty() ? (Ad) getCurrentSyncCue().getPackages().get(0) : null;
        }
    };


    private AdsVideoHelper.OnAdsVideoListener adsVideoListener = new AdsVideoHelper.OnAdsVideoListener() {

        @Override
        public Ad getPackage() {
            return getCurrentSyncCue() != null && !getCurrentSyncCue().getPackages().isEmpty() ? (Ad) getCurrentSyncCue().getPackages().get(0) : null;
        }

        @Override
        public void onVideoReady() {
            // Показ рекламного видео появился, скрываем заставку
            onCuesListener.ifPresent(listener -> listener.onUpdateLoadingScreen(false));
        }

        @Override
        public void onVideoAdsCompleted(boolean isFullyWatched) {
            if (isFullyWatched) {
                sendAdEvent("watched_full");
            }
            onCuesListener.ifPresent(OnCuesListener::onCompletedCue);
        }

        @Override
        public void onUpdateTime(int i) {
            onCuesListener.ifPresent(listener -> listener.onUpdateTime(i));
        }
    };

    public interface OnCuesListener {
        void onStartAds(PlaybackItem playbackItem);

        void onStartPoll();
        void onStartProductOffering();
        void onStartLoop(Loop cue);

        void onStartInteraction(Cue cue);
        void onStartLog(Cue cue);
        void onStartReferenceObject(Cue cue);

        void onCompletedCue();

        void onUpdateTime(int time);

        void onUpdateLoadingScreen(boolean isLoading);

        void onOpenChoiceAd(int index);
    }


    /**
     * All three helpers are built here, but the video helper gets its listener only later, in
     * openAdsVideo.
     */
    public CuesHelper(Context context, OnCuesListener onCuesListener) {
        this.onCuesListener = Optional.ofNullable(onCuesListener);
        this.adsVideoHelper = new AdsVideoHelper(context);
        this.adsOptHelper = new AdsOptHelper(adsOptListener);
        this.adsStaticHelper = new AdsStaticHelper(adsStaticListener);

    }

    /**
     * Resetting completedPreRoll lets onPreRollCompleted report once more for the newly loaded
     * content.
     */
    public void loadCues(CODESContentObject contentObject) {
        this.contentObject = contentObject;
        this.completedPreRoll = false;
        ContentManager.getInstance().loadCues(this, true);
    }


    @Override
    public void onShowPreRoll(boolean waitPreRoll, List<Cue> cueList) {
        startCue(cueList);
    }

    @Override
    public void onShowMidRoll(List<Cue> cueList) {
        startCue(cueList);
    }

    @Override
    public void onShowPostRoll(List<Cue> cueList) {
        startCue(cueList);
    }

    @Override
    public void onPreRollCompleted() {
        // Сообщаем о завершении предролла только один раз для загруженного контента
        if (!completedPreRoll) {
            onCuesListener.ifPresent(OnCuesListener::onCompletedCue);
            completedPreRoll = true;
        }
    }

    @Override
    public void onMidRollSkipped() {
        onCuesListener.ifPresent(OnCuesListener::onCompletedCue);
    }

    /**
     * The flag is raised before checkCues so that onAllCuesCompleted sees it even if
     * ContentManager reports completion during that call.
     */
    public void checkPostRoll() {
        checkPostRoll = true;
        ContentManager.getInstance().checkCues(ContentManager.POST_ROLL_POSITION);
    }


    /**
     * Scans the list in order and returns the first cue whose isAsync is false; returns null for
     * an empty list or one holding only async cues.
     */
    public Cue getCurrentSyncCue() {
        for (Cue cue : currentCueList) {
            if (!cue.isAsync()) {
                return cue;
            }
        }
        return null;
    }


    /**
     * The current cue is removed only when its iterations are zero or fewer, and product_offering
     * cues are disabled first. The cue is returned whether it was removed or not. For example,
     * with [async A, sync B (0 iterations), sync C], B is removed and returned, and C becomes
     * current.
     */
    public Cue removeCueIfNeed() {
        Cue cue = getCurrentSyncCue();
        if (cue != null && (cue.getIterations() <= 0)) {
            if ("product_offering".equals(cue.getCueType())){
                cue.disable();
            }
            currentCueList.remove(cue);
        }
        return cue;
    }

    /**
     * Returns true exactly when there is no sync cue; packages are not inspected.
     */
    public boolean isEmptySyncCuePackages() {
        return getCurrentSyncCue() == null;
    }

    public int getAdsCount() {
        return adsCount;
    }

    /**
     * Gives a 1-based position, assuming each finished ad removes one cue. With 3 cues started,
     * adsCount is 3 and the index runs 3-2=1, then 3-1=2, then 3-0=3 as the list shrinks. It is 0
     * when the list is empty or adsCount is 0.
     */
    public int getAdsIndex() {
        return !currentCueList.isEmpty() && adsCount != 0 ? adsCount - (currentCueList.size() - 1) : 0;
    }

    public Cue getOptCue() {
        return getCurrentSyncCue();
    }


    /**
     * Does nothing without a sync cue. Otherwise it wires the video helper and clears
     * ContentManager's current VAST. VAST cues are handed over whole, while other cues play the
     * URL of the first package of their first Ad, cast to VideoPackage.
     */
    public void openAdsVideo(PlayerView playerView) {
        getCurrentSyncCue();
        if (getCurrentSyncCue() != null) {
            adsVideoHelper.setOnAdsVideoListener(adsVideoListener);
            adsVideoHelper.setPlayerView(playerView);
            ContentManager.getInstance().setCurrentVAST(null);

            if (getCurrentSyncCue().isVAST()) {
                adsVideoHelper.openVASTVideo(getCurrentSyncCue());
            } else {
                VideoPackage pack = (VideoPackage) ((Ad) getCurrentSyncCue().getPackages().get(0)).getFirstPackage();
                adsVideoHelper.openUrl(pack.getUrl());
            }
        }
    }

    /**
     * adsCount becomes the list size, or 0 when the list is empty. Cues with a null type are
     * skipped. ad and product_offering start and then end the method. poll starts, then the break
     * after the switch ends the loop. loop, user_interaction, log, reference_object and unknown
     * types continue. For example, [log, loop, ad, poll] fires onStartLog, onStartLoop and
     * onStartAds, and never reaches poll.
     */
    private void startCue(List<Cue> cueList) {
        this.currentCueList = cueList;
        adsCount = this.currentCueList.isEmpty() ? 0 : this.currentCueList.size();

        for (Cue cue : cueList) {
            if (cue.getCueType() == null) {
                continue;
            }
            switch (cue.getCueType()) {
                case "ad":
                    startAdCue(cue);
                    return;
                case "poll":
                    startPollCue(cue);
                    break;
                case "product_offering":
                    startProductOfferingCue(cue);
                    cue.disable();
                    return;
                case "loop":
                    startLoopCue((Loop) cue);
                    continue;
                case "user_interaction":
                    startInteractionCue(cue);
                    continue;
                case "log":
                    startLogCue(cue);
                    continue;
                case "reference_object":
                    startReferenceObjectCue(cue);
                    continue;
                default: {
                    continue;
                }
            }
            // Only the poll case falls through to here and stops the loop.
            break;
        }
    }


    /**
     * The item comes from the current sync cue's child type, not from the cue passed in; if that
     * type is unrecognized, onStartAds is never sent.
     */
    private void startAdCue(Cue cue) {
        PlaybackItem playbackItem = getCurrentPlayBackItem();
        if (playbackItem != null) {
            onCuesListener.ifPresent(listener -> listener.onStartAds(playbackItem));
        }
    }

    private void startPollCue(Cue cue) {
        Timber.d("Start Cue : Poll %s", cue);
        onCuesListener.ifPresent(OnCuesListener::onStartPoll);
    }

    private void startProductOfferingCue(Cue cue) {
        Timber.d("Start Cue : Product Offering %s", cue);
        onCuesListener.ifPresent(OnCuesListener::onStartProductOffering);
    }

    private void startLoopCue(Loop cue) {
        Timber.d("Start Cue : Loop %s", cue);
        onCuesListener.ifPresent(listener -> listener.onStartLoop(cue));
    }

    private void startInteractionCue(Cue cue) {
        Timber.d("Start Cue : Interaction %s", cue);
        onCuesListener.ifPresent(listener -> listener.onStartInteraction(cue));
    }

    private void startLogCue(Cue cue) {
        Timber.d("Start Cue: Log %s", cue);
        onCuesListener.ifPresent(listener -> listener.onStartLog(cue));
    }

    private void startReferenceObjectCue(Cue cue) {
        Timber.d("Start Cue: ReferenceObject %s", cue);
        onCuesListener.ifPresent(listener -> listener.onStartReferenceObject(cue));
    }


    /**
     * Maps the current sync cue's child type to a PlaybackItem. Returns null for an empty or null
     * list, when there is no sync cue, or when the child type is null or not one of the six
     * listed.
     */
    public PlaybackItem getCurrentPlayBackItem() {
        if (currentCueList != null && !currentCueList.isEmpty()) {
            Cue cue = getCurrentSyncCue();

            if (cue != null && cue.getChildType() != null) {
                switch (cue.getChildType()) {
                    case "static":
                        return PlaybackItem.ADS_STATIC;
                    case "op_vid":
                        return PlaybackItem.ADS_OP_VIDEO;
                    case "vid":
                        return PlaybackItem.ADS_VIDEO;
                    case "vast":
                        return PlaybackItem.ADS_VAST;
                    case "product_offering":
                        return PlaybackItem.PRODUCT_OFFERING;
                    case "poll":
                        return PlaybackItem.POLL;
                }
            }
        }
        return null;
    }

    // События

    @Override
    public void onAllCuesCompleted() {
        Timber.d("onAllCuesCompleted");
        // Consumes the post-roll flag, so any later completion without a new checkPostRoll call is
        // ignored.
        if (checkPostRoll) {
            checkPostRoll = false;
            onCuesListener.ifPresent(OnCuesListener::onCompletedCue);
        }
    }

    @Override
    public void onAdClicked(Intent intent) {

    }

    @Override
    public void onAdShowingCompleted() {

    }

    @Override
    public void onAdShowingCanceled() {

    }


    /**
     * The Ad comes from the first package and the duration from the active helper, falling back to
     * 0 when there is none. It is registered under the "show" category only when both an ad and a
     * loaded content object exist.
     */
    public void sendAdEvent(String eventName) {
        Ad ad = getCurrentSyncCue() != null && !getCurrentSyncCue().getPackages().isEmpty() ? (Ad) getCurrentSyncCue().getPackages().get(0) : null;
        AdsItemHelper adsItemHelper = getCurrentHelper();
        int eventDurationSec = adsItemHelper != null ? adsItemHelper.getEventDurationSec() : 0;

        if (ad != null && contentObject != null) {
            App.graph().apiClient().registerAdEvent(contentObject, "show", eventName, ad.getFirstPackage().getPingBackKey(), eventDurationSec);
        }
    }


    public boolean isPlaying() {
        AdsItemHelper adsItemHelper = getCurrentHelper();
        return adsItemHelper != null && adsItemHelper.isPlaying();
    }

    /**
     * VAST and plain video share the video helper. Product offering, poll and unknown items yield
     * null, so pause, resume and isPlaying then do nothing or report false.
     */
    private AdsItemHelper getCurrentHelper() {
        PlaybackItem playbackItem = getCurrentPlayBackItem();

        if (playbackItem != null) {
            switch (playbackItem) {
                case ADS_VAST:
                case ADS_VIDEO:
                    return adsVideoHelper;
                case ADS_OP_VIDEO:
                    return adsOptHelper;
                case ADS_STATIC:
                    return adsStaticHelper;
            }
        }
        return null;
    }

    public void setPlayerView(PlayerView playerView) {
        adsVideoHelper.setPlayerView(playerView);
    }

    public void pause() {
        AdsItemHelper adsItemHelper = getCurrentHelper();
        if (adsItemHelper != null) {
            adsItemHelper.pause();
        }
    }

    public void resume() {
        AdsItemHelper adsItemHelper = getCurrentHelper();
        if (adsItemHelper != null) {
            adsItemHelper.resume();
        }
    }

    /**
     * Static and op-video timers exclude each other, and the video check is separate. The loading
     * screen is hidden even when no helper matches.
     */
    public void startTimer() {
        // Отсчитываем таймер
        if (PlaybackItem.ADS_STATIC == getCurrentPlayBackItem()) {
            adsStaticHelper.startTimer();
        } else if (PlaybackItem.ADS_OP_VIDEO == getCurrentPlayBackItem()) {
            adsOptHelper.startTimer();
        }
        if (PlaybackItem.ADS_VAST == getCurrentPlayBackItem() || PlaybackItem.ADS_VIDEO == getCurrentPlayBackItem()) {
            adsVideoHelper.startTimer();
        }
        onCuesListener.ifPresent(listener -> listener.onUpdateLoadingScreen(false));
    }

    /**
     * Only the video helper is released here.
     */
    public void release() {
        adsVideoHelper.release();
    }

    /**
     * All three timers are stopped, whatever item is current.
     */
    public void stopTimer() {
        adsStaticHelper.stopTimer();
        adsOptHelper.stopTimer();
        adsVideoHelper.stopTimer();
    }
}
