/*
 * Base contract that the cue, suggestion and video services extend: current item and video, start,
 * size format, bind and unbind, clearing, and a PlaybackListener callback.
 */
package com.prinorix.playback.service;

import com.prinorix.entity.Video;
import com.prinorix.playback.helpers.PlaybackServiceImpl;

public interface PlaybackService {

    PlaybackServiceImpl.PlaybackItem getCurrentPlaybackItem();
    Video getCurrentVideo();
    boolean isVideoPlaying();
    void startPlayback();
    void updateVideoSizeFormat(int format);
    void bind();
    void unbind();

    void clear();

    void setPlaybackListener(PlaybackServiceImpl.PlaybackListener listener);

}
