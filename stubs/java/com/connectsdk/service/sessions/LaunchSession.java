// Stand-in for Connect SDK's launch session: closing it stops the media it launched.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;

public class LaunchSession {
    private final MediaControl mediaControl;

    public LaunchSession(MediaControl mediaControl) {
        this.mediaControl = mediaControl;
    }

    public void close(ResponseListener<Object> listener) {
        mediaControl.stop(listener);
    }
}
