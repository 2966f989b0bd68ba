/*
 * Sends one Thrift call to every registered DeviceCallback on a small thread pool. Callbacks are
 * added and removed under a lock on the list, and executeCallbacks holds that same lock while it
 * submits one task per callback. Each task gets a transport for its callback from the transport
 * manager and passes it through wrapTransport. It then builds a client from the given factory and
 * protocol name, opens the transport and hands the client to the handler. An Exception from any
 * step is logged, while other throwables are rethrown; in both cases a transport that was obtained
 * is closed first.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;

import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransport;

@Deprecated
public class CallbackExecutor {
    /**
     * Upper pool size used by the no-argument constructor.
     */
    public static final int MAX_WORKING_THREADS = 3;
    /**
     * Core pool size used by the no-argument constructor.
     */
    public static final int MIN_WORKING_THREADS = 1;
    private static final String TAG = "CallbackExecutor";
    private final ArrayList<DeviceCallback> callbacks;
    private final ThreadPoolExecutor executor;

    /**
     * Gives a pool that keeps one thread and grows to at most three.
     */
    public CallbackExecutor() {
        this(MIN_WORKING_THREADS, MAX_WORKING_THREADS);
    }

    public CallbackExecutor(int coreThreads, int maxThreads) {
        // A SynchronousQueue holds no tasks, so once maxThreads tasks are running, the next one
        // is run on the calling thread instead of queueing it.
        SynchronousQueue<Runnable> taskQueue = new SynchronousQueue<>();
        // Threads above coreThreads end after 60 idle seconds.
        this.executor = new ThreadPoolExecutor(coreThreads, maxThreads, 60, TimeUnit.SECONDS, taskQueue,
                new ThreadPoolExecutor.CallerRunsPolicy());
        this.callbacks = new ArrayList<>();
    }

    /**
     * Duplicates are kept, so a callback added twice gets two tasks on each executeCallbacks call.
     */
    public void addCallback(DeviceCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.add(cb);
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first entry equal to cb and does nothing if none
     * matches.
     */
    public void removeCallback(DeviceCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.remove(cb);
        }
    }

    public void executeCallbacks(final CallbackExecutorHandler handler, final TServiceClientFactory<?> fac, final String protocol) {
        // The lock is held while tasks are submitted, so callbacks cannot be added or removed
        // mid-loop. A submission made while all threads are busy runs on the calling thread.
        synchronized (this.callbacks) {
            for (final DeviceCallback cb : this.callbacks) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TServiceClient client = null;
                        TTransport trans = null;
                        try {
                            // Whatever the manager returns goes through wrapTransport, even null,
                            // so an override must handle a null argument.
                            trans = CallbackExecutor.this.wrapTransport(TTransportManager.getTransportManager().getTransport(cb, -1, protocol));
                            // With no transport the task only logs and ends; no client is built.
                            if (trans == null) {
                                Log.error(CallbackExecutor.TAG, "DeviceCallback transport not found: " + WhisperLinkUtil.printDeviceCallback(cb));
                            } else {
                                client = fac.getClient(WhisperLinkUtil.convertStringToProtocol(protocol, trans));
                                // The client is built before the transport opens, and the handler
                                // runs only after the open succeeds.
                                trans.open();
                                handler.executeConnection(client);
                            }
                            // Reached only when the handler returned normally, so the transport is
                            // closed once on this path.
                            if (trans != null) {
                                trans.close();
                            }
                        } catch (Exception e) {
                            Log.error(CallbackExecutor.TAG, "Fail to execute callback", e);
                            if (trans != null) {
                                trans.close();
                            }
                        } catch (Throwable th) {
                            if (trans != null) {
                                trans.close();
                            }
                            throw th;
                        }
                    }
                });
            }
        }
    }

    /**
     * Hook that returns the transport unchanged; subclasses can override it to decorate each
     * transport before use.
     */
    protected TTransport wrapTransport(TTransport trans) {
        return trans;
    }
}
