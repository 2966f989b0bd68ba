// Stand-in for the OMSDK FriendlyObstructionPurpose values the app uses.
package com.iab.omid.library.otteratv.adsession;

public enum FriendlyObstructionPurpose {
    /**
     * OMSDK also has NOT_VISIBLE.
     */
    VIDEO_CONTROLS, CLOSE_AD, OTHER
}
