// Stand-in for Connect SDK's DIAL service: keeps the app names registered for launching.
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

public class DIALService extends DeviceService {
    private static final List<String> registeredApps = new ArrayList<>();

    public DIALService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static void registerApp(String appId) {
        if (!registeredApps.contains(appId)) {
            registeredApps.add(appId);
        }
    }

    public static List<String> getRegisteredApps() {
        return new ArrayList<>(registeredApps);
    }
}
