// Stand-in for the Samsung MultiScreen SDK's network search: finds the one stand-in TV.
package com.samsung.multiscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Search {

    public interface OnServiceFoundListener {
        void onFound(Service service);
    }

    public interface OnServiceLostListener {
        void onLost(Service service);
    }

    public interface OnStopListener {
        void onStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnServiceFoundListener onServiceFoundListener;
    private OnServiceLostListener onServiceLostListener;
    private OnStopListener onStopListener;
    private boolean searching;

    /**
     * The context is ignored.
     */
    Search(Context context) {
    }

    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
        onServiceFoundListener = listener;
    }

    public void setOnServiceLostListener(OnServiceLostListener listener) {
        onServiceLostListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        onStopListener = listener;
    }

    public boolean isSearching() {
        return searching;
    }

    // Starting and stopping take effect at once, so neither is ever pending.
    public boolean isStarting() {
        return false;
    }

    public boolean isStopping() {
        return false;
    }

    public void start() {
        searching = true;
        handler.post(() -> {
            if (searching && onServiceFoundListener != null) {
                onServiceFoundListener.onFound(Service.STAND_IN_TV);
            }
        });
    }

    public void stop() {
        searching = false;
        handler.post(() -> {
            if (onStopListener != null) {
                onStopListener.onStop();
            }
        });
    }
}
