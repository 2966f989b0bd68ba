// Stand-in for the OMSDK media events: records them on their session.
package com.iab.omid.library.otteratv.adsession.media;

import com.iab.omid.library.otteratv.adsession.AdSession;
import com.iab.omid.library.otteratv.adsession.a;

public final class MediaEvents {
    private final a adSession;

    private MediaEvents(a adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents((a) adSession);
    }

    /**
     * OMSDK rejects a duration that is not positive or a volume outside 0 to 1; this records any
     * values.
     */
    public void start(float duration, float mediaPlayerVolume) {
        adSession.record("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        adSession.record("firstQuartile");
    }

    public void midpoint() {
        adSession.record("midpoint");
    }

    public void thirdQuartile() {
        adSession.record("thirdQuartile");
    }

    public void complete() {
        adSession.record("complete");
    }

    public void pause() {
        adSession.record("pause");
    }

    public void resume() {
        adSession.record("resume");
    }

    public void playerStateChange(PlayerState playerState) {
        adSession.record("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        adSession.record("adUserInteraction " + interactionType);
    }
}
