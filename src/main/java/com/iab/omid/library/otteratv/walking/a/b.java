/*
 * Wraps the platform's AsyncTask so a task runs on a chosen executor and, once its result reaches
 * the main thread, reports completion to at most one listener. The context passed to the
 * constructor is kept in field d for subclasses to read from and write to.
 */
package com.iab.omid.library.otteratv.walking.a;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b extends AsyncTask {

    protected final b_2 d;

    private a a_3;

    public interface b_2 {
        JSONObject b();

        void a(JSONObject jSONObject);
    }

    public interface a {
        void a(b callbackTask);
    }

    public b(b_2 taskContext) {
        this.d = taskContext;
    }

    public void a(a taskListener) {
        this.a_3 = taskListener;
    }

    /**
     * Called with the background result; if no listener was set, completion goes unreported.
     */
    protected void a(String str) {
        a taskListener = this.a_3;
        if (taskListener != null) {
            taskListener.a(this);
        }
    }

    public void a(ThreadPoolExecutor threadPoolExecutor) {
        executeOnExecutor(threadPoolExecutor, new Object[0]);
    }

    @Override
    protected void onPostExecute(Object obj) {
        a((String) obj);
    }
}
