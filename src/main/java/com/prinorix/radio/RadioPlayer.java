package com.prinorix.radio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Player object based on {@link android.media.MediaPlayer} and has {@link IRadioPlayer} interface
 */
public class RadioPlayer implements IRadioPlayer, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Constants for defining different states of an object
     */
    private static final int STATE_STARTED = 200;
    /**
     * State codes are private to this class and differ from RadioSettings.STATE_* values, so they
     * never leave the player; observers receive callbacks instead.
     */
    private static final int STATE_STOPPED = 201;
    private static final int STATE_ERROR = 203;
    private static final int STATE_END = 204;
    private static final int STATE_PAUSED = 205;
    private static final int STATE_RESUMED = 206;

    /**
     * Current state of the player
     */
    private int currentState;
    /**
     * MediaPlayer to play streams
     */
    public MediaPlayer mediaPlayer;
    /**
     * May be null; notifyRadioObserver then drops every event.
     */
    private IRadioPlayerObserver observer;

    /**
     * Interface for receiving state events of the player
     */
    public interface IRadioPlayerObserver {

        void onStreamStart();

        void onSteamStop();

        void onError();

        void onStreamEnd();

        void onStreamPaused();

        void onStreamResumed();
    }

    /**
     * The player registers itself for buffering, prepared and completion events, so onPrepared is
     * what starts playback after playStream.
     */
    public RadioPlayer(IRadioPlayerObserver observer) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        this.observer = observer;
    }

    /**
     * Set a new stream to listen to and call prepareAsync().
     * If the source can't be opened, retries with "?song.mp3" appended to the link.
     *
     * @param mediaLink URL of the stream
     */
    @Override
    public void playStream(String mediaLink, String title, String album, String image) {
        // Only acts when the state is STATE_PAUSED; otherwise the call does nothing and the new
        // source is set on the current player.
        resumeStream();
        try {
            mediaPlayer.setDataSource(mediaLink);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException e) {
            notifyRadioObserver(STATE_ERROR);
        } catch (IOException e) {
            try {
                mediaPlayer.setDataSource(mediaLink.concat("?song.mp3"));
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | IllegalStateException | IOException ex) {
                notifyRadioObserver(STATE_ERROR);
            }
        }
    }

    /**
     * Pause the stream
     */
    @Override
    public void pauseStream() {
        // Pausing is allowed only from a playing state, so a repeated pause or a pause before
        // onPrepared sends no event.
        if (currentState == STATE_STARTED || currentState == STATE_RESUMED) {
            currentState = STATE_PAUSED;
            mediaPlayer.pause();
            notifyRadioObserver(STATE_PAUSED);
        }
    }

    /**
     * Resume paused stream
     */
    @Override
    public void resumeStream() {
        if (currentState == STATE_PAUSED) {
            mediaPlayer.start();
            currentState = STATE_RESUMED;
            notifyRadioObserver(STATE_RESUMED);

        }
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * If required, stop playing stream and reset media player
     */
    @Override
    public void stopStream() {
        // A second stop is ignored; stop() is called only in playing states, while reset() runs
        // from any other state, including paused, ended or error.
        if (currentState != STATE_STOPPED) {
            if (currentState == STATE_STARTED || currentState == STATE_RESUMED) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            currentState = STATE_STOPPED;
            notifyRadioObserver(STATE_STOPPED);
        }
    }

    // Forwards the given state to the matching observer callback
    private void notifyRadioObserver(int state) {
        if (observer != null) {
            switch (state) {
                case STATE_STARTED:
                    // Each start adds the stream duration in whole seconds to the stream manager
                    // total, e.g. 185400 ms adds 185.
                    if (mediaPlayer != null && RadioHolder.getStreamManager() != null) {
                        RadioHolder.getStreamManager().setTotalDuration(RadioHolder.getStreamManager().getTotalDuration() +
                                (mediaPlayer.getDuration() / 1000));
                    }
                    observer.onStreamStart();
                    break;
                case STATE_STOPPED:
                    observer.onSteamStop();
                    break;
                case STATE_ERROR:
                    observer.onError();
                    break;
                case STATE_END:
                    observer.onStreamEnd();
                    break;
                case STATE_PAUSED:
                    observer.onStreamPaused();
                    break;
                case STATE_RESUMED:
                    observer.onStreamResumed();
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts here, after asynchronous preparation, not in playStream; only then does
        // the state become STATE_STARTED.
        mp.start();
        currentState = STATE_STARTED;
        notifyRadioObserver(STATE_STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the player is reset, so a new data source can be set on it again.
        mp.stop();
        mp.reset();
        currentState = STATE_END;
        notifyRadioObserver(STATE_END);
    }

    /**
     * Release player (stop playing if required)
     */
    @Override
    public void dispose(OnDisposeSuccessListener listener) {
        // After release() this MediaPlayer cannot be reused; the listener is never invoked here.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        currentState = STATE_STOPPED;
        mediaPlayer.release();
    }

    /**
     * Check if player is busy (states: STATE_STARTED, STATE_RESUMED)
     *
     * @return true if player state is STATE_STARTED or STATE_RESUMED, false otherwise.
     */
    @Override
    public boolean isBusy() {
        // A paused, stopped, ended or errored player is not busy, which is how the service toggle
        // decides between pause and resume.
        return (currentState == STATE_STARTED || currentState == STATE_RESUMED);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // not implemented
    }
}
