/*
 * Task that turns its JSON into a string off the main thread. Back on the main thread, it calls b
 * with that string and the timestamp on the state publisher of each ad session whose id is in its
 * set, then notifies its listener.
 */
package com.iab.omid.library.otteratv.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends com.iab.omid.library.otteratv.walking.a.a {
    public e(b.b_2 taskContext, HashSet<String> hashSet, JSONObject jSONObject, long timestamp) {
        super(taskContext, hashSet, jSONObject, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.otteratv.b.a instance = com.iab.omid.library.otteratv.b.a.a();
        // With no instance, no session is updated, but the listener below is still notified.
        if (instance != null) {
            for (com.iab.omid.library.otteratv.adsession.a adSession : instance.b()) {
                if (this.a_4.contains(adSession.getAdSessionId())) {
                    adSession.getAdSessionStatePublisher().b(str, this.c);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        return this.b_3.toString();
    }

    @Override
    protected void a(String str) {
        b(str);
        super.a(str);
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return a(objArr);
    }

    @Override
    protected void onPostExecute(Object obj) {
        a((String) obj);
    }
}
