// Stand-in for the OMSDK media InteractionType values the app uses.
package com.iab.omid.library.otteratv.adsession.media;

public enum InteractionType {
    /**
     * OMSDK also has INVITATION_ACCEPTED.
     */
    CLICK
}
