package com.prinorix.network.request;

import com.prinorix.manager.configuration.NetworkRequest;

/**
 * The abstraction for retrieving {@link NetworkRequest} templates by their ids
 */
public interface NetworkRequestProvider {

    /**
     * Implementations decide what happens for unknown ids.
     */
    NetworkRequest provideRequest(String requestId);
}
