/*
 * WorkManager job enqueued for the free-to-play message; once its delay expires it shows that
 * notification using the application context and reports success.
 */
package com.prinorix.utils.notifications;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        NotificationUtils.createFreeToPlay(getApplicationContext());
        return Result.success();
    }
}
