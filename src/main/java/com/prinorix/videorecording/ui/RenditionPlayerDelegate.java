/*
 * Owns the ExoPlayer for the rendition screen. It builds the player from the listener's video
 * playback URL, attaches it to the listener's PlayerView, and tears it down with the lifecycle. On
 * API 24 and above the player lives from onStart to onStop; below 24 it lives from onResume to
 * onPause. On release, the play flag, window and position are saved so the next initialization
 * resumes where it stopped. play, reset and isVideoFinished dereference the player, so they need a
 * live player between initialization and release.
 */
package com.prinorix.videorecording.ui;

import android.content.Context;
import android.net.Uri;

import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;

import timber.log.Timber;

class RenditionPlayerDelegate {
    /**
     * These three values outlive each player instance and seed the next one in initializePlayer.
     */
    private boolean playWhenReady = false;
    private int currentWindow = 0;
    private long playbackPosition = 0;
    private SimpleExoPlayer player;

    private RenditionPlayerListener renditionPlayerListener;
    private PlaybackStateListener playbackStateListener;

    RenditionPlayerDelegate(RenditionPlayerListener playerListener) {
        renditionPlayerListener = playerListener;
        playbackStateListener = new PlaybackStateListener(renditionPlayerListener);
    }

    void onStart() {
        if (Util.SDK_INT >= 24) {
            initializePlayer();
        }
    }

    void onResume() {
        // The null check keeps onResume from building a second player when one already exists.
        if (Util.SDK_INT < 24 && player == null) {
            initializePlayer();
        }
    }

    void onPause() {
        if (Util.SDK_INT < 24) {
            releasePlayer();
        }
    }

    void onStop() {
        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    void play(boolean play) {
        playWhenReady = play;
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Returns to window 0, position 0, paused. This is the state a new recording session expects.
     */
    void reset() {
        playWhenReady = false;
        currentWindow = 0;
        playbackPosition = 0;
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(currentWindow, playbackPosition);
        player.addListener(playbackStateListener);
    }

    boolean isVideoFinished() {
        // If the duration is not known yet, ExoPlayer reports TIME_UNSET, so the video is not
        // treated as finished before preparation finishes.
        long duration = player.getDuration();
        return duration != C.TIME_UNSET && player.getCurrentPosition() >= duration;
    }

    private void initializePlayer() {
        // The listener must already provide a context, a player view and a video with a playback
        // URL.
        player = new SimpleExoPlayer.Builder(renditionPlayerListener.getContext()).setTrackSelector(new DefaultTrackSelector()).build();
        renditionPlayerListener.getPlayerView().setPlayer(player);
        Uri videoUri = Uri.parse(renditionPlayerListener.getVideo().getPlaybackUrl());
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                App.getInstance().buildDataSourceFactory(new DefaultBandwidthMeter()), new DefaultExtractorsFactory()).createMediaSource(videoUri);
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(currentWindow, playbackPosition);
        player.addListener(playbackStateListener);
        // Neither position nor state is reset, so the seek and play flag set above still apply
        // after preparation.
        player.prepare(mediaSource, false, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // Captured before release, so the next initializePlayer restores the same play flag,
            // window and position.
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.removeListener(playbackStateListener);
            player.release();
            player = null;
        }
    }

    private static class PlaybackStateListener implements Player.EventListener {
        /**
         * A weak reference, so the player's listener does not keep the activity alive after it is
         * gone.
         */
        private final WeakReference<RenditionPlayerListener> listenerRef;

        PlaybackStateListener(RenditionPlayerListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
            if (playbackState == Player.STATE_ENDED) {
                Timber.d("video ended");
                RenditionPlayerListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onVideoEnded();
                }
            }
        }
    }

    /**
     * Implemented by RenditionActivity, which supplies the player inputs and receives the
     * end-of-video event.
     */
    interface RenditionPlayerListener {
        PlayerView getPlayerView();
        Video getVideo();
        void onVideoEnded();
        Context getContext();
    }
}
