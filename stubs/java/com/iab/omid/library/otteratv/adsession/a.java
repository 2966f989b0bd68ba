// Stand-in for the OMSDK session behind AdSession: it records what it is told and is listed in
// the session registry (b.a) from start to finish. It reaches no server.
package com.iab.omid.library.otteratv.adsession;

import android.view.View;

import com.iab.omid.library.otteratv.publisher.AdSessionStatePublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class a extends AdSession {
    private final String adSessionId = UUID.randomUUID().toString();
    private final AdSessionStatePublisher publisher = new AdSessionStatePublisher();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    a(AdSessionConfiguration configuration, AdSessionContext context) {
        record("created " + configuration + " " + context);
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return publisher;
    }

    @Override
    public void registerAdView(View adView) {
        record("registerAdView " + adView);
    }

    @Override
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        record("addFriendlyObstruction " + purpose + " " + detailedReason);
    }

    /**
     * OMSDK ignores a repeated start or finish; here each call is recorded again, though the
     * registry still holds the session once.
     */
    @Override
    public void start() {
        record("start");
        com.iab.omid.library.otteratv.b.a.a().add(this);
    }

    @Override
    public void finish() {
        record("finish");
        com.iab.omid.library.otteratv.b.a.a().remove(this);
    }

    public void record(String event) {
        events.add(event);
    }

    // What this session was told, oldest first.
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
