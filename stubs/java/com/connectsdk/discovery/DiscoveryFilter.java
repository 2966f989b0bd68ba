// Stand-in for Connect SDK's discovery filter: a service id and the search target that finds it.
package com.connectsdk.discovery;

public class DiscoveryFilter {
    private final String serviceId;
    private final String serviceFilter;

    public DiscoveryFilter(String serviceId, String serviceFilter) {
        this.serviceId = serviceId;
        this.serviceFilter = serviceFilter;
    }
}
