/*
 * Names each connection state with the lowercase label that getName returns; UNDEFINED carries an
 * empty label.
 */
package com.prinorix.network.connection;

public enum ConnectionType {
    OFFLINE("offline"),
    WIFI("wifi"),
    CELLULAR("cellular"),
    UNDEFINED("");

    private final String name;

    ConnectionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
