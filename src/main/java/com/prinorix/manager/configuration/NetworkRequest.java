/*
 * Describes a configured network call through its endpoint, HTTP method, two parameter maps and a
 * validity flag; Request and Row implement it.
 */
package com.prinorix.manager.configuration;

import java.util.Map;

public interface NetworkRequest {

    String getEndpoint();

    String getMethod();

    Map<String, String> getParameters();

    Map<String, String> getExtendedParameters();

    boolean isValid();

}
