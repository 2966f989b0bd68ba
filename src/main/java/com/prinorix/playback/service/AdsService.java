/*
 * Declares ad playback on top of CueService: ad index and count, a countdown timer, attaching and
 * opening the ad player view, pause and resume, choice ads, event reporting and the click URL,
 * with UI updates going to OnAdsUIListener.
 */
package com.prinorix.playback.service;

import com.prinorix.entity.cues.Cue;
import com.google.android.exoplayer2.ui.PlayerView;

public interface AdsService extends CueService {

    interface OnAdsUIListener {
        void onUpdateTime(int left);

        void onUpdateLoadingScreen(boolean isLoading);
    }

    Cue getOptCue();

    int getAdsIndex();

    int getAdsCount();



    void startTimer();

    void stopTimer();

    void sendEvent( String event);

    void setAdsPlayerView(PlayerView playerView);

    void openAdsVideo(PlayerView playerView);

    void resumeAds();

    void pauseAds();

    void onOpenChoiceAd(int index);

    void setOnAdsUiListener(OnAdsUIListener onAdsUiListener);

    String getAdsClickUrl();
}
