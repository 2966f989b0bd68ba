// Stand-in for the OMSDK media PlayerState values the app uses.
package com.iab.omid.library.otteratv.adsession.media;

public enum PlayerState {
    /**
     * OMSDK also has MINIMIZED, COLLAPSED, NORMAL and EXPANDED.
     */
    FULLSCREEN
}
