package com.prinorix.network.connection;

/**
 * Monitor network connection changes state and notifies observers.
 */
public interface ConnectivityMonitor {

    /**
     * Returns the current connection type.
     *
     * @return current connection type
     */
    ConnectionType getCurrentConnection();

    /**
     * Returns the connection type description that is passed as the parameter
     * in the API request URL.
     *
     * @return API request connection type parameter name
     */
    String getApiParameter();
}
