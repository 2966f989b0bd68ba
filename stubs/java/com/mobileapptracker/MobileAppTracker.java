// Stand-in for the MobileAppTracker (HasOffers) attribution SDK: records what it is asked,
// reaches no server.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private MobileAppTracker(String advertiserId) {
        requests.add("init " + advertiserId);
    }

    /**
     * The context and conversion key are ignored here, while the real SDK uses both.
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
        return instance;
    }

    public void setExistingUser(boolean existingUser) {
        requests.add("existingUser " + existingUser);
    }

    public void setReferralSources(Activity activity) {
        requests.add("referralSources " + activity.getClass().getSimpleName());
    }

    public void measureSession() {
        requests.add("measureSession");
    }

    // What the tracker was asked, oldest first.
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }
}
