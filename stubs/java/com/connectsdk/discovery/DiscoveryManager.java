// Stand-in for Connect SDK's discovery manager. It runs the MultiScreen discovery provider and
// turns each service found into a device with that MultiScreen service plus the Cast service
// the stand-in TV plays media through, and tells its listeners.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.Utility;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.MultiScreenDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DiscoveryProviderListener {

    public enum PairingLevel {
        OFF,
        ON
    }

    private static DiscoveryManager instance;

    private final List<DiscoveryProvider> providers = new ArrayList<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager(context);
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    private DiscoveryManager(Context context) {
        MultiScreenDiscoveryProvider provider = new MultiScreenDiscoveryProvider(context);
        provider.addDeviceFilter(MultiScreenService.discoveryFilter());
        provider.addListener(this);
        providers.add(provider);
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public PairingLevel getPairingLevel() {
        return pairingLevel;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        for (DiscoveryProvider provider : providers) {
            provider.start();
        }
    }

    public void stop() {
        for (DiscoveryProvider provider : providers) {
            provider.stop();
        }
    }

    /**
     * Returns a list copy here, in discovery order; Connect SDK's getCompatibleDevices returns a
     * map of devices instead.
     */
    public synchronized List<ConnectableDevice> getCompatibleDevices() {
        return new ArrayList<>(devices.values());
    }

    @Override
    public void onServiceAdded(DiscoveryProvider provider, ServiceDescription serviceDescription) {
        ConnectableDevice device;
        synchronized (this) {
            // A second report with the same UUID is dropped here; Connect SDK's manager adds the
            // service to the known device and tells listeners it was updated.
            if (devices.containsKey(serviceDescription.getUUID())) {
                return;
            }
            device = new ConnectableDevice(serviceDescription);
            if (MultiScreenService.ID.equals(serviceDescription.getServiceID())) {
                try {
                    device.addService(new MultiScreenService(serviceDescription, new ServiceConfig()));
                } catch (InstantiationException e) {
                    Utility.e("MultiScreen service not created: " + e.getMessage());
                }
            }
            // Every found service gets a CastService here, whatever its service id; Connect SDK
            // creates only the services registered for that id.
            device.addService(new CastService(serviceDescription, new ServiceConfig()));
            devices.put(serviceDescription.getUUID(), device);
        }
        for (DiscoveryManagerListener listener : listeners) {
            listener.onDeviceAdded(this, device);
        }
    }

    @Override
    public void onServiceRemoved(DiscoveryProvider provider, ServiceDescription serviceDescription) {
        ConnectableDevice device;
        synchronized (this) {
            device = devices.remove(serviceDescription.getUUID());
        }
        if (device != null) {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDeviceRemoved(this, device);
            }
        }
    }

    @Override
    public void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceCommandError error) {
        for (DiscoveryManagerListener listener : listeners) {
            listener.onDiscoveryFailed(this, error);
        }
    }
}
