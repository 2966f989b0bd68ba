package com.prinorix.playback;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayer;
import com.prinorix.AppHost;
import com.prinorix.playback.player.TvPlaybackControlView;

import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** What a viewer sees of the player on screen, and what the stand-in heard of it. */
final class Player {

    private Player() {
    }

    /** The player the on-screen controls of the top activity drive, or null. */
    static ExoPlayer of(AppHost host) {
        TvPlaybackControlView controls = find(host.current().getWindow().getDecorView());
        return controls == null ? null : controls.getPlayer();
    }

    private static TvPlaybackControlView find(View view) {
        if (view instanceof TvPlaybackControlView) {
            return (TvPlaybackControlView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TvPlaybackControlView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static long position(AppHost host) {
        ExoPlayer player = of(host);
        return player == null ? -1 : player.getCurrentPosition();
    }

    /** The last event of that request the stand-in recorded, or null. */
    static Map<String, String> lastEvent(Backend backend, String request) {
        List<Map<String, String>> events = backend.events();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (request.equals(events.get(i).get("request"))) {
                return events.get(i);
            }
        }
        return null;
    }
}
