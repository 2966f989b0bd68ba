/*
 * Looks up configured request templates by name in the map given at construction.
 */
package com.prinorix.network.request;

import com.prinorix.app.App;
import com.prinorix.manager.configuration.DummyNetworkRequest;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.manager.configuration.Request;

import java.util.Map;
import java.util.NoSuchElementException;

public class DefaultRequestProvider implements NetworkRequestProvider {

    private final Map<String, Request> requests;

    /**
     * The map may be null until configuration arrives, and it is kept by reference.
     */
    public DefaultRequestProvider(Map<String, Request> requests) {
        this.requests = requests;
    }

    @Override
    public NetworkRequest provideRequest(String requestName) {
        if (requests == null) {
            // no request configuration yet: refresh the client and hand out a placeholder request
            App.getInstance().updateAPIClient();
            return new DummyNetworkRequest();
        }
        // A missing name throws NoSuchElementException instead of returning null, so absent
        // entries surface at once.
        if (!requests.containsKey(requestName)) {
            throw new NoSuchElementException("request not found: " + requestName);
        }
        return requests.get(requestName);
    }
}
