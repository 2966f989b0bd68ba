/*
 * Adapts the MultiScreen library's Search to the ConnectSDK discovery provider contract. start
 * creates one Search from the context on first use, wires the found and lost callbacks, and starts
 * it. Those callbacks keep foundServices keyed by service id, build or refresh a
 * ServiceDescription, and notify serviceListeners on the UI thread only when an id is first seen
 * or is removed. stop and reset halt the search and clear the map, so devices reported after a
 * later start are announced again as new. Filters are accepted but have no effect.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.Utility;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.multiscreen.Search;
import com.samsung.multiscreen.Service;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiScreenDiscoveryProvider implements DiscoveryProvider {

    private Search search = null;
    /**
     * Keyed by the MultiScreen service id; an entry exists from its first onFound until its onLost
     * or the next stop or reset.
     */
    ConcurrentHashMap<String, ServiceDescription> foundServices;
    /**
     * Copy-on-write, so the notification loops posted to the UI thread can iterate while listeners
     * are added or removed.
     */
    CopyOnWriteArrayList<DiscoveryProviderListener> serviceListeners;
    private Search.OnServiceFoundListener mOnServiceFoundListener;
    private Search.OnServiceLostListener mOnServiceLostListener;

    /**
     * Tracks whether start was called without a matching stop, separately from
     * search.isSearching(), which reflects the library's own state.
     */
    private boolean isRunning;
    private Context context;

    /**
     * Discovery provider for ConnectSDK and MultiScreenService
     *
     * @param context Required to use {@link com.samsung.multiscreen.Service Service}
     */
    public MultiScreenDiscoveryProvider(Context context) {
        super();

        // Initial capacity 8, load factor 0.75, concurrency level 2.
        this.foundServices = new ConcurrentHashMap<String, ServiceDescription>(8,
                0.75f, 2);
        this.serviceListeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();

        this.context = context;

        this.mOnServiceFoundListener = new Search.OnServiceFoundListener() {

            @Override
            public void onFound(Service service) {
                Utility.d("Service onFound: " + service);
                String UUID = service.getId();
                ServiceDescription foundService = foundServices.get(UUID);
                // A first sighting builds a description, stores it, then notifies listeners; a
                // repeat sighting only refreshes the stored object in place, so listeners keep the
                // same instance and get no second onServiceAdded.
                if (foundService == null) {
                    ServiceDescription newService = new ServiceDescription();
                    updateServiceDescription(newService, service);
                    MultiScreenDiscoveryProvider.this.foundServices.put(UUID, newService);
                    notifyListenersThatServiceAdded(newService);
                } else {
                    updateServiceDescription(foundService, service);
                }
            }
        };

        this.mOnServiceLostListener = new Search.OnServiceLostListener() {
            @Override
            public void onLost(Service service) {
                // Called when the service stopped advertising itself on the local network
                String uuid = service.getId();
                ServiceDescription serviceDescription = MultiScreenDiscoveryProvider.this.foundServices.get(uuid);

                // Losses of ids never stored, or already cleared by stop, are ignored, so a
                // removal is only reported for a description whose addition was reported.
                if (serviceDescription != null) {
                    MultiScreenDiscoveryProvider.this.foundServices.remove(uuid);

                    notifyListenersThatServiceLost(serviceDescription);
                }
            }
        };
    }

    public boolean isDiscovering() {
        // search is null until the first start, so this returns false before then.
        return (this.search != null && this.search.isSearching());
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        this.serviceListeners.add(listener);
    }

    @Override
    public void removeListener(DiscoveryProviderListener listener) {
        this.serviceListeners.remove(listener);
    }

    /**
     * The found and lost callbacks never consult filters, so results are the same with or without
     * them.
     */
    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
    }

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {
    }

    @Override
    public boolean isEmpty() {
        return this.foundServices.isEmpty();
    }

    @Override
    public void start() {
        if (!this.isRunning) {
            Utility.d("startDiscovery");
            // The Search is created and wired once, then reused across every later stop and start.
            if (this.search == null) {
                this.search = Service.search(this.context);
                this.search.setOnServiceFoundListener(this.mOnServiceFoundListener);
                this.search.setOnServiceLostListener(this.mOnServiceLostListener);
            }

            // Skips starting a search that is already running or starting, for example when an
            // earlier stop left it running because it was still starting.
            if (!this.search.isSearching() && !this.search.isStarting())
                this.search.start();

            // Set even when the search was already running, so the next stop will act.
            this.isRunning = true;
        }
    }

    /**
     * Takes effect only after start has created the search; called earlier, the listener is
     * dropped.
     */
    public void setDiscoveryOnStopListener(Search.OnStopListener mOnStopListener) {
        if (this.search != null)
            this.search.setOnStopListener(mOnStopListener);
    }

    @Override
    public void stop() {
        if (this.isRunning) {
            Utility.d("stopDiscovery");
            // Exceptions from stop are swallowed so isRunning is still reset below.
            if (this.search != null && this.search.isSearching() && !this.search.isStopping())
                try {
                    this.search.stop();
                } catch (Exception ex) {

                }

            this.isRunning = false;
        }
        // Runs even when not running, and listeners get no onServiceRemoved for the cleared
        // entries.
        this.foundServices.clear();
    }

    @Override
    public void restart() {
        this.stop();
        this.start();
    }

    @Override
    public void setFilters(List<DiscoveryFilter> filters) {
    }

    @Override
    public void rescan() {
        // A rescan is a full stop and start, which also empties the map.
        this.restart();
    }

    @Override
    public void reset() {
        // stop clears the map as well, so the net effect matches stop().
        this.foundServices.clear();
        this.stop();
    }

    /** Notify all listeners when a service is found. */
    private void notifyListenersThatServiceAdded(final ServiceDescription serviceDescription) {
        // Util.runOnUI moves listener calls onto the UI thread, away from the thread that
        // delivered the search callback.
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryProviderListener _listener : serviceListeners) {
                    _listener.onServiceAdded(MultiScreenDiscoveryProvider.this, serviceDescription);
                }
            }
        });
    }

    /** Notify all listeners when a service is lost. */
    private void notifyListenersThatServiceLost(final ServiceDescription serviceDescription) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryProviderListener _listener : serviceListeners) {
                    _listener.onServiceRemoved(MultiScreenDiscoveryProvider.this, serviceDescription);
                }
            }
        });
    }

    /** Notify all listeners when service discovery fails. */
    private void notifyListenersThatDiscoveryFailed(final ServiceCommandError error) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryProviderListener _listener : serviceListeners) {
                    _listener.onServiceDiscoveryFailed(MultiScreenDiscoveryProvider.this, error);
                }
            }
        });
    }

    /** Update the service description. */
    private void updateServiceDescription(ServiceDescription serviceDescription, Service service) {
        // The library Service object is stored as the device, which MultiScreenService.connect
        // later casts back; the service URI string goes into the ipAddress field.
        String serviceID = MultiScreenService.ID;
        String uuid = service.getId();
        serviceDescription.setDevice(service);
        serviceDescription.setFriendlyName(service.getName());
        serviceDescription.setIpAddress(service.getUri().toString());
        serviceDescription.setServiceID(serviceID);
        serviceDescription.setUUID(uuid);
    }
}
