// Stand-in for the OMSDK ad session context: the partner, the service script and the
// verification scripts of one native ad.
package com.iab.omid.library.otteratv.adsession;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String contentUrl;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        this.partner = partner;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = new ArrayList<>(verificationScriptResources);
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    /**
     * No checks here; OMSDK rejects a null partner, script or resource list, and custom reference
     * data over 256 characters.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources, contentUrl,
                customReferenceData);
    }

    @Override
    public String toString() {
        return partner + " " + verificationScriptResources + " " + contentUrl + " " + customReferenceData
                + " (service script: " + omidJsScriptContent.length() + " chars)";
    }
}
