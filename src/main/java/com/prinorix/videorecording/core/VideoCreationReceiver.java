/*
 * Delivers video-creation results from VideoCreationService to a listener, buffering any that
 * arrive while no listener is set. Results are queued as paired entries in two stacks used as
 * queues. Attaching a listener replays them in arrival order, and passing null discards them.
 */
package com.prinorix.videorecording.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Stack;

public class VideoCreationReceiver extends ResultReceiver {
    private Stack<Bundle> bundleStack;
    private Stack<Integer> codeStack;
    private OnVideoCreationListener listener;

    public VideoCreationReceiver(Handler handler) {
        super(handler);
        bundleStack = new Stack<>();
        codeStack = new Stack<>();
    }

    public void setListener(OnVideoCreationListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Queued results are replayed oldest-first, in the order they arrived.
            while (!bundleStack.isEmpty()) {
                // Both stacks are pushed together and read from index 0 together, so each code
                // stays paired with its bundle. The listener is already set, so replayed results
                // are delivered rather than queued again.
                onReceiveResult(codeStack.remove(0), bundleStack.remove(0));

            }
        } else {
            clear();
        }
    }

    public void clear() {
        bundleStack.clear();
        codeStack.clear();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            switch (resultCode) {
                // Any other code is ignored once a listener is attached.
                case VideoCreationService.CODE_START:
                    listener.onVideoCreationStarted();
                    break;
                case VideoCreationService.CODE_PROGRESS:
                    // A progress bundle without the key reports 0.
                    int progress = resultData.getInt(VideoCreationService.KEY_PROGRESS, 0);
                    listener.onVideoCreationProgress(progress);
                    break;
                case VideoCreationService.CODE_ERROR:
                    listener.onVideoCreationError();
                    break;
                case VideoCreationService.CODE_FINISH:
                    String outputfile = resultData.getString(VideoCreationService.KEY_OUTPUT);
                    String thumbnailPath = resultData.getString(VideoCreationService.KEY_THUMBNAIL);
                    listener.onVideoCreationFinished(outputfile, thumbnailPath);
                    break;
            }

        } else {
            // With no listener, every result is kept, including codes the switch would ignore.
            bundleStack.push(resultData);
            codeStack.push(resultCode);
        }
    }

    public interface OnVideoCreationListener {
        void onVideoCreationStarted();

        void onVideoCreationProgress(int progress);

        void onVideoCreationError();

        void onVideoCreationFinished(String outputPath, String thumbnailPath);
    }
}
