// Stand-in for Connect SDK's media player capability.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer {
    String MediaInfo_Subscribe = "MediaPlayer.MediaInfo.Subscribe";

    /**
     * Three entries here; Connect SDK's list also names image display, close and metadata
     * capabilities.
     */
    String[] Capabilities = {
            "MediaPlayer.Play.Video",
            "MediaPlayer.Play.Audio",
            MediaInfo_Subscribe
    };

    void playMedia(String url, String mimeType, String title, String description, String iconSrc,
            boolean shouldLoop, LaunchListener listener);

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }
}
