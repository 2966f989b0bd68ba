// Stand-in for WhisperLink's callback handler: does the work over a connected client.
package com.amazon.whisperlink.util;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

public interface CallbackExecutorHandler {
    void executeConnection(TServiceClient client) throws TException;
}
