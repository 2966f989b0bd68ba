// Stand-in for the OMSDK ad session configuration.
package com.iab.omid.library.otteratv.adsession;

public final class AdSessionConfiguration {
    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /**
     * Makes no checks, while OMSDK rejects a null creative type, impression type or impression
     * owner.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner,
                isolateVerificationScripts);
    }

    @Override
    public String toString() {
        return creativeType + " " + impressionType + " " + impressionOwner + " " + mediaEventsOwner
                + " " + isolateVerificationScripts;
    }
}
