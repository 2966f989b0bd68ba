/*
 * Picks the control view from the theme and platform: the minimal view when the theme hides player
 * controls, otherwise the TV view on TV and the full view elsewhere; without a theme, controls are
 * not hidden.
 */
package com.prinorix.playback.player;

import android.content.Context;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;

public class PlaybackControlViewFactory {

    public static AbstractPlaybackControl createControlView(Context context) {
        boolean hideControls = ConfigurationManager.getTheme().map(Theme::playerHideControls).orElse(false);

        return hideControls ? new SimplePlaybackControlView(context) :
                Common.isTV() ? new TvPlaybackControlView(context) : new PlaybackControlView(context);
    }
}
