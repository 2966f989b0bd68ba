/*
 * Immutable event pairing the previous and current ConnectionType so subscribers can react to a
 * switch from one to the other.
 */
package com.prinorix.event;

import com.prinorix.network.connection.ConnectionType;

public class ConnectivityTypeChangedEvent {
    private final ConnectionType previousConnection;
    private final ConnectionType currentConnection;

    /**
     * Argument order is previous then current; swapping them inverts the reported transition.
     */
    public ConnectivityTypeChangedEvent(ConnectionType previousConnection, ConnectionType currentConnection) {
        this.previousConnection = previousConnection;
        this.currentConnection = currentConnection;
    }

    public ConnectionType getPreviousConnection() {
        return previousConnection;
    }

    public ConnectionType getCurrentConnection() {
        return currentConnection;
    }
}
