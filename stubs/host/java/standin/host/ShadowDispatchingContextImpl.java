// Stand-in for Android's dispatch of a bound service's connection (a Robolectric shadow): on a device,
// a context hands each connection to the system through a dispatcher, and unbindService forgets it,
// so a connection unbound before the service reached it hears neither onServiceConnected nor
// onServiceDisconnected. Robolectric's own shadow posts both, whatever happened in between.
package standin.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDispatchingContextImpl extends ShadowContextImpl {

    private final Map<ServiceConnection, Dispatcher> dispatchers = new HashMap<>();

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return super.bindService(intent, dispatcher(connection), flags);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return super.bindService(intent, flags, executor, dispatcher(connection));
    }

    @Override
    @Implementation
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return super.bindServiceAsUser(intent, dispatcher(connection), flags, user);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        Dispatcher dispatcher = dispatchers.remove(connection);
        if (dispatcher != null) {
            dispatcher.forgotten = true;
        }
        super.unbindService(dispatcher != null ? dispatcher : connection);
    }

    /** The context's dispatcher of that connection: the same one until it is unbound. */
    private Dispatcher dispatcher(ServiceConnection connection) {
        return dispatchers.computeIfAbsent(connection, Dispatcher::new);
    }

    private static final class Dispatcher implements ServiceConnection {
        private final ServiceConnection connection;
        private boolean forgotten;

        Dispatcher(ServiceConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!forgotten) {
                connection.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (!forgotten) {
                connection.onServiceDisconnected(name);
            }
        }
    }
}
