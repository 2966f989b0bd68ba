// Stand-in for the OMSDK VAST properties of a media ad.
package com.iab.omid.library.otteratv.adsession.media;

public final class VastProperties {
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean autoPlay, Position position) {
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /**
     * Unlike OMSDK, does not reject a null position.
     */
    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        return new VastProperties(autoPlay, position);
    }

    @Override
    public String toString() {
        return "non-skippable autoPlay=" + autoPlay + " " + position;
    }
}
