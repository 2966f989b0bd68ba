// Stand-in for the OMSDK ad session: every session is the recording session in class a.
package com.iab.omid.library.otteratv.adsession;

import android.view.View;

public abstract class AdSession {
    /**
     * No activation check; OMSDK throws unless Omid is active.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new a(configuration, context);
    }

    public abstract void registerAdView(View adView);

    public abstract void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason);

    public abstract void start();

    public abstract void finish();
}
