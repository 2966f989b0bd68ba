// Stand-in for Android's dispatch of a bound service's connection (a Robolectric shadow): on a device,
// a context hands each connection to the system through a dispatcher, and unbindService forgets it,
// so a connection unbound before the service reached it hears neither onServiceConnected nor
// onServiceDisconnected. Robolectric's own shadow posts both, whatever happened in between. It also
// tells the host which service a connection is bound or binding to, so that a service lives on then.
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
        return super.bindService(intent, dispatcher(connection, intent), flags);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return super.bindService(intent, flags, executor, dispatcher(connection, intent));
    }

    @Override
    @Implementation
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return super.bindServiceAsUser(intent, dispatcher(connection, intent), flags, user);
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
    private Dispatcher dispatcher(ServiceConnection connection, Intent intent) {
        return dispatchers.computeIfAbsent(connection, c -> new Dispatcher(c, intent.getComponent()));
    }

    /** Whether a connection bound through a context is bound, or still binding, to that service. */
    public static boolean binds(ServiceConnection connection, ComponentName service) {
        return connection instanceof Dispatcher && service.equals(((Dispatcher) connection).service);
    }

    /**
     * Only onServiceConnected and onServiceDisconnected are forwarded. onBindingDied and
     * onNullBinding fall to ServiceConnection's empty defaults here, whereas on a device the app's
     * own connection hears them.
     */
    private static final class Dispatcher implements ServiceConnection {
        private final ServiceConnection connection;
        private final ComponentName service;
        private boolean forgotten;

        Dispatcher(ServiceConnection connection, ComponentName service) {
            this.connection = connection;
            this.service = service;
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
