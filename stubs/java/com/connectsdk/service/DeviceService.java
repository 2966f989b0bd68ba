// Stand-in for Connect SDK's base device service: connection state, capabilities and the
// listener (the device) that hears of connects and disconnects. Records what it was asked.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceService {

    public enum PairingType {
        FIRST_SCREEN,
        PIN_CODE
    }

    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onDisconnect(DeviceService service, ServiceCommandError error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
    }

    // Watches that the device stays reachable; the stand-in device starts none.
    public interface ReachabilityMonitor {
        void stop();
    }

    protected final ServiceDescription description;
    protected final ServiceConfig serviceConfig;
    protected DeviceServiceListener listener;
    protected boolean connected;
    protected ReachabilityMonitor mServiceReachability;
    private List<String> capabilities = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.description = serviceDescription;
        this.serviceConfig = serviceConfig;
        updateCapabilities();
    }

    public DeviceServiceListener getListener() {
        return listener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Here the base connect marks the service connected and reports success on the UI thread;
     * Connect SDK's base connect is empty and leaves the work to each service.
     */
    public void connect() {
        record("connect");
        connected = true;
        reportConnected(true);
    }

    /**
     * Likewise disconnect, empty in Connect SDK's base class, here tells the listener with a null
     * error.
     */
    public void disconnect() {
        record("disconnect");
        connected = false;
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onDisconnect(DeviceService.this, null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectable() {
        return false;
    }

    protected void reportConnected(boolean ready) {
        if (!ready) {
            return;
        }
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onConnectionSuccess(DeviceService.this);
            }
        });
    }

    public void sendPairingKey(String pairingKey) {
        record("pairingKey " + pairingKey);
    }

    public void cancelPairing() {
        record("cancelPairing");
    }

    protected void updateCapabilities() {
    }

    protected void setCapabilities(List<String> capabilities) {
        this.capabilities = new ArrayList<>(capabilities);
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    protected void record(String request) {
        requests.add(request);
    }

    // What this service was asked, oldest first.
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }
}
