// Stand-in for the OMSDK session registry: the sessions started and not yet finished.
package com.iab.omid.library.otteratv.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a {
    private static final a instance = new a();

    private final List<com.iab.omid.library.otteratv.adsession.a> sessions = new ArrayList<>();

    public static a a() {
        return instance;
    }

    public synchronized Collection<com.iab.omid.library.otteratv.adsession.a> b() {
        return new ArrayList<>(sessions);
    }

    public synchronized void add(com.iab.omid.library.otteratv.adsession.a session) {
        if (!sessions.contains(session)) {
            sessions.add(session);
        }
    }

    public synchronized void remove(com.iab.omid.library.otteratv.adsession.a session) {
        sessions.remove(session);
    }
}
