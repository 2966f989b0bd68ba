/*
 * Extends PlaybackService with main-video setup: opening the video, attaching a player view and a
 * debug text view, and saving state.
 */
package com.prinorix.playback.service;

import android.widget.TextView;

import com.prinorix.video.PlayerView;

public interface VideoService extends PlaybackService {

    void openVideo();

    void setUpDebugTextView(TextView debugTextView);

    void setUpPlayerView(PlayerView videoView);

    void saveStates();

    void stopDebugTextView();
}
