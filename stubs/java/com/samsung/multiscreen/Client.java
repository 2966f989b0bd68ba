// Stand-in for the Samsung MultiScreen SDK's channel client: one end of a channel.
package com.samsung.multiscreen;

public class Client {
    private final String id;

    public Client(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Client " + id;
    }
}
