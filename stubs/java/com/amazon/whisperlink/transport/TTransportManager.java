// Stand-in for WhisperLink's transport manager. It reaches no device: it records each transport
// asked for and has none to give.
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.transport.TTransport;

public class TTransportManager {
    private static final TTransportManager instance = new TTransportManager();

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static TTransportManager getTransportManager() {
        return instance;
    }

    public TTransport getTransport(DeviceCallback callback, int timeout, String protocol) {
        requests.add(WhisperLinkUtil.printDeviceCallback(callback) + " " + protocol);
        return null;
    }

    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }
}
