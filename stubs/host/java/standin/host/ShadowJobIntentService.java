// Stand-in for the system's job scheduler running JobIntentService work on the device (a Robolectric
// shadow): enqueued work is handed to a new instance of the service on a worker thread, as the
// scheduler does when it starts the job.
package standin.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(value = JobIntentService.class, isInAndroidSdk = false)
public class ShadowJobIntentService {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            // Each enqueue builds its own service instance, which is never destroyed. A device
            // hands queued work to the running service and destroys it once the queue is empty.
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            WORKER.execute(() -> {
                try {
                    onHandleWork.invoke(controller.get(), work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
