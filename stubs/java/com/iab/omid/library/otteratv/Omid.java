// Stand-in for the OMSDK (Open Measurement) entry point: records activation, reaches no server.
package com.iab.omid.library.otteratv;

import android.content.Context;

public final class Omid {
    private static boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
