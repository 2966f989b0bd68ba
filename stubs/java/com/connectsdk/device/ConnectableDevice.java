// Stand-in for Connect SDK's device: the services one discovered TV offers. It is ready once
// every service has connected, and hands media requests to the service that answers them.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice implements DeviceService.DeviceServiceListener {
    private final ServiceDescription description;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean ready;

    public ConnectableDevice(ServiceDescription description) {
        this.description = description;
    }

    public void addService(DeviceService service) {
        service.setListener(this);
        services.add(service);
    }

    public Collection<DeviceService> getServices() {
        return new ArrayList<>(services);
    }

    public String getFriendlyName() {
        return description.getFriendlyName();
    }

    public String getModelName() {
        return description.getModelName();
    }

    public String getIpAddress() {
        return description.getIpAddress();
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        for (DeviceService service : services) {
            if (!service.isConnected()) {
                service.connect();
            }
        }
        onConnectionSuccess(null);
    }

    public void disconnect() {
        for (DeviceService service : services) {
            service.disconnect();
        }
    }

    public boolean isConnected() {
        if (services.isEmpty()) {
            return false;
        }
        for (DeviceService service : services) {
            if (!service.isConnected()) {
                return false;
            }
        }
        return true;
    }

    public void sendPairingKey(String pairingKey) {
        for (DeviceService service : services) {
            service.sendPairingKey(pairingKey);
        }
    }

    public void cancelPairing() {
        for (DeviceService service : services) {
            service.cancelPairing();
        }
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public MediaPlayer getMediaPlayer() {
        return find(MediaPlayer.class);
    }

    public MediaControl getMediaControl() {
        return find(MediaControl.class);
    }

    public VolumeControl getVolumeControl() {
        return find(VolumeControl.class);
    }

    /**
     * The first service that implements the interface wins, in the order the services were added;
     * Connect SDK's device instead picks the service that rates itself highest for that
     * capability.
     */
    private <T> T find(Class<T> capability) {
        for (DeviceService service : services) {
            if (capability.isInstance(service)) {
                return capability.cast(service);
            }
        }
        return null;
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        if (!ready && isConnected()) {
            ready = true;
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        }
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onPairingRequired(this, service, pairingType);
        }
    }

    @Override
    public void onDisconnect(DeviceService service, ServiceCommandError error) {
        if (ready) {
            ready = false;
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceDisconnected(this);
            }
        }
    }
}
