/*
 * Keeps a first-in, first-out queue of tasks plus the task now running. Adding a task registers
 * this object as its listener, and each completion clears the running slot and starts the next
 * task, so tasks never overlap.
 */
package com.iab.omid.library.otteratv.walking.a;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs queued tasks one at a time on a single-thread executor.
public class c implements b.a {

    private final ArrayDeque<b> c = new ArrayDeque<>();

    private b d = null;

    private final BlockingQueue<Runnable> a = new LinkedBlockingQueue<>();

    private final ThreadPoolExecutor b = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, this.a);

    // Starts the next queued task, if any.
    private void a() {
        b callbackTask = this.c.poll();
        this.d = callbackTask;
        if (callbackTask != null) {
            callbackTask.a(this.b);
        }
    }

    /**
     * The finished task passed in is ignored; only clearing the slot and advancing matter.
     */
    @Override
    public void a(b callbackTask) {
        this.d = null;
        a();
    }

    /**
     * The listener is set before queueing so that this task's completion advances the queue; the
     * task starts at once only when nothing is running.
     */
    public void b(b callbackTask) {
        callbackTask.a(this);
        this.c.add(callbackTask);
        if (this.d == null) {
            a();
        }
    }
}
