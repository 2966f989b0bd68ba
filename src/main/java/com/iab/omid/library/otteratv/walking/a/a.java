/*
 * Base for tasks that carry a JSON payload, a set of session ids and a timestamp; the id set is
 * copied, so later changes to the caller's set don't reach the task.
 */
package com.iab.omid.library.otteratv.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b {

    protected final JSONObject b_3;

    protected final long c;

    protected final HashSet<String> a_4;

    public a(b.b_2 taskContext, HashSet<String> hashSet, JSONObject jSONObject, long timestamp) {
        super(taskContext);
        this.a_4 = new HashSet<>(hashSet);
        this.b_3 = jSONObject;
        this.c = timestamp;
    }
}
