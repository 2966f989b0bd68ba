// Stand-in for the Kochava attribution SDK: records what it is asked, reaches no server.
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class Tracker {
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        requests.add("configure " + configuration.appGuid);
    }

    public static void sendEvent(Event event) {
        requests.add("event " + event.eventType + " " + event.payload);
    }

    public static void setIdentityLink(IdentityLink identityLink) {
        requests.add("identityLink " + identityLink.values);
    }

    // What the tracker was asked, oldest first.
    public static List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public static class Configuration {
        private String appGuid;

        /**
         * The context is ignored here, while the real SDK keeps it to start the tracker.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static class Event {
        private final int eventType;
        private JSONObject payload;

        public Event(int eventType) {
            this.eventType = eventType;
        }

        public Event setPayload(JSONObject payload) {
            this.payload = payload;
            return this;
        }
    }

    public static class IdentityLink {
        private final JSONObject values = new JSONObject();

        public IdentityLink add(String key, String value) {
            try {
                values.put(key, value);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
