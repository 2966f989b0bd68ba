/*
 * A NetworkRequest that carries nothing: each call to either parameter getter returns a new empty
 * HashMap, the endpoint is empty, the method is GET and isValid reports false.
 */
package com.prinorix.manager.configuration;

import java.util.HashMap;
import java.util.Map;

public class DummyNetworkRequest implements NetworkRequest
{
    @Override
    public Map<String, String> getParameters () {
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getExtendedParameters () {
        return new HashMap<>();
    }

    @Override
    public String getEndpoint () {
        return "";
    }

    @Override
    public String getMethod () {
        return "GET";
    }

    @Override
    public boolean isValid () {
        return false;
    }
}
