// Stand-in for WhisperLink's helpers: names a callback and wraps a transport in a Thrift protocol.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

public class WhisperLinkUtil {
    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return callback.getDeviceId() + "/" + callback.getServiceId();
    }

    public static TProtocol convertStringToProtocol(String protocol, TTransport transport) {
        if ("json".equalsIgnoreCase(protocol)) {
            return new TJSONProtocol(transport);
        }
        if ("compact".equalsIgnoreCase(protocol)) {
            return new TCompactProtocol(transport);
        }
        return new TBinaryProtocol(transport);
    }
}
