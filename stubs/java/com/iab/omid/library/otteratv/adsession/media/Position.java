// Stand-in for the OMSDK media Position values the app uses.
package com.iab.omid.library.otteratv.adsession.media;

public enum Position {
    /**
     * OMSDK also has STANDALONE.
     */
    PREROLL, MIDROLL, POSTROLL
}
