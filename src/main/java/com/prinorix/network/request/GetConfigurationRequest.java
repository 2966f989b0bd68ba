/*
 * Fixed parameterless GET request for the configuration endpoint, built in code rather than looked
 * up from the request configuration.
 */
package com.prinorix.network.request;

import com.prinorix.manager.configuration.NetworkRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Parameterless GET request for the configuration endpoint.
 */
public class GetConfigurationRequest implements NetworkRequest {

    private static final String ENDPOINT = "getconfiguration";
    private static final String METHOD = "GET";

    @Override
    public Map<String, String> getParameters() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getExtendedParameters() {
        return Collections.emptyMap();
    }

    @Override
    public String getEndpoint() {
        return ENDPOINT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }

    /**
     * Always valid because it has no parameters that could be missing.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
