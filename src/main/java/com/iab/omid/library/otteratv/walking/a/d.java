/*
 * Task whose background work only passes null to the context's a method, then reports completion
 * with a null result.
 */
package com.iab.omid.library.otteratv.walking.a;

public class d extends b {
    public d(b.b_2 taskContext) {
        super(taskContext);
    }

    protected String a(Object... objArr) {
        this.d.a(null);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return a(objArr);
    }
}
