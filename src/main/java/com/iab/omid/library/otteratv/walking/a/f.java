/*
 * Task that stores its JSON in the context and calls a with the JSON's string and the timestamp on
 * the publishers of matching ad sessions, unless a check against the context's current JSON says
 * to skip.
 */
package com.iab.omid.library.otteratv.walking.a;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends com.iab.omid.library.otteratv.walking.a.a {
    public f(b.b_2 taskContext, HashSet<String> hashSet, JSONObject jSONObject, long timestamp) {
        super(taskContext, hashSet, jSONObject, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.otteratv.b.a instance = com.iab.omid.library.otteratv.b.a.a();
        if (instance != null) {
            for (com.iab.omid.library.otteratv.adsession.a adSession : instance.b()) {
                if (this.a_4.contains(adSession.getAdSessionId())) {
                    adSession.getAdSessionStatePublisher().a(str, this.c);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        // When this check returns true, nothing is stored and null is returned, so no session gets
        // updated.
        if (com.iab.omid.library.otteratv.d.b.b(this.b_3, this.d.b())) {
            return null;
        }
        this.d.a(this.b_3);
        return this.b_3.toString();
    }

    @Override
    protected void a(String str) {
        // isEmpty is also true for null; the listener is still notified afterwards, so a queue of
        // these tasks keeps moving even when one is skipped.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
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
