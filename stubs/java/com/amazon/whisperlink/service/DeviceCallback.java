// Stand-in for WhisperLink's device callback: which device and service a callback goes to.
package com.amazon.whisperlink.service;

public class DeviceCallback {
    private final String deviceId;
    private final String serviceId;

    public DeviceCallback(String deviceId, String serviceId) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
