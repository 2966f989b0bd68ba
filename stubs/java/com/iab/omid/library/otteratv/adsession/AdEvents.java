// Stand-in for the OMSDK ad events: records them on their session.
package com.iab.omid.library.otteratv.adsession;

import com.iab.omid.library.otteratv.adsession.media.VastProperties;

public final class AdEvents {
    private final a adSession;

    private AdEvents(a adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents((a) adSession);
    }

    /**
     * Unlike OMSDK, no check that the session started.
     */
    public void impressionOccurred() {
        adSession.record("impressionOccurred");
    }

    public void loaded(VastProperties vastProperties) {
        adSession.record("loaded " + vastProperties);
    }
}
