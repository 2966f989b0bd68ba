// Stand-in for the Samsung MultiScreen SDK's TV service. The one stand-in TV is on loopback. It
// keeps the TV app it opened last, the one the app talks to.
package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;

public class Service {
    static final Service STAND_IN_TV = new Service("stand-in-tv", "Stand-in TV",
            Uri.parse("http://127.0.0.1:8001/api/v2/"));

    private final String id;
    private final String name;
    private final Uri uri;
    private Application application;

    Service(String id, String name, Uri uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    public static Search search(Context context) {
        return new Search(context);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Ignores the app URI and channel ID, which the real SDK uses to pick the TV app and channel.
     */
    public Application createApplication(String uri, String channelId) {
        application = new Application();
        return application;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public String toString() {
        return name + " (" + id + ") " + uri;
    }
}
