/*
 * Runs application start-up work off the main thread for clients that bind to it. Binding returns
 * a LocalBinder whose startInitialization queues a job on the service's worker thread. The job
 * runs AppInitializer against the App instance and then tells the listener it has finished.
 */
package com.prinorix.init;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.prinorix.app.App;
import com.prinorix.app.AppInitializer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class InitializationService extends Service {
    /**
     * This is a single-thread executor, so repeated startInitialization calls run one after
     * another in submission order. It is created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executor;

    public interface InitializationListener {
        void onInitializationFinished();
    }

    public class LocalBinder extends Binder {
        public void startInitialization(InitializationListener listener) {
            InitializationService.this.startInitialization(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    private void startInitialization(final InitializationListener listener) {
        executor.submit(() -> {
            App app = (App) getApplication();
            try {
                new AppInitializer(app).initializeApplication();
            }
            catch (Exception e) {
                Timber.e(e);
            }
            finally {
                // Runs on the worker thread even when initialization throws, so a waiting client
                // is always released.
                listener.onInitializationFinished();
            }
        });
    }
}
