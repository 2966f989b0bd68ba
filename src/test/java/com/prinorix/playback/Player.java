/*
 * Finds the player behind the on-screen playback controls of the top activity and reads its
 * position. It does this by a depth-first walk of that activity's window view tree. of needs
 * host.current() to give an activity, and position builds on of.
 */
package com.prinorix.playback;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayer;
import com.prinorix.AppHost;
import com.prinorix.playback.player.TvPlaybackControlView;

/** What a viewer sees of the player on screen. */
final class Player {

    private Player() {
    }

    /** The player the on-screen controls of the top activity drive, or null. */
    static ExoPlayer of(AppHost host) {
        TvPlaybackControlView controls = find(host.current().getWindow().getDecorView());
        return controls == null ? null : controls.getPlayer();
    }

    /**
     * Depth-first, with children in index order, so the first TvPlaybackControlView met wins; null
     * comes back when the tree holds none.
     */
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
        // Gives -1 when no controls were found or they hold no player.
        return player == null ? -1 : player.getCurrentPosition();
    }
}
