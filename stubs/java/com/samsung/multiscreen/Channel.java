// Stand-in for the Samsung MultiScreen SDK's channel to a TV app. It reaches no TV: connecting
// succeeds at once, every published message is recorded, and the TV app acknowledges each one
// with {"result":"success"} on the same event. The TV app's own messages come in through
// fromTV.
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {

    public interface OnConnectListener {
        void onConnect(Client client);
    }

    public interface OnDisconnectListener {
        void onDisconnect(Client client);
    }

    public interface OnErrorListener {
        void onError(Error error);
    }

    public interface OnMessageListener {
        void onMessage(Message message);
    }

    private final Map<String, List<OnMessageListener>> messageListeners = new ConcurrentHashMap<>();
    private final List<String> published = Collections.synchronizedList(new ArrayList<>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnConnectListener onConnectListener;
    private OnDisconnectListener onDisconnectListener;
    private OnErrorListener onErrorListener;
    private Client client;
    private int connectionTimeout;

    /**
     * Stored but never read, so connect does not time out as it does in the real SDK.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        onDisconnectListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void addOnMessageListener(String event, OnMessageListener listener) {
        messageListeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public boolean isConnected() {
        return client != null;
    }

    /**
     * The attributes and timeout are ignored, and connecting never fails, so the error listener is
     * never called.
     */
    public void connect(Map<String, String> attributes, int timeout, final Result<Client> result) {
        final Client connected = new Client(UUID.randomUUID().toString());
        client = connected;
        handler.post(() -> {
            if (onConnectListener != null) {
                onConnectListener.onConnect(connected);
            }
            if (result != null) {
                result.onSuccess(connected);
            }
        });
    }

    public void disconnect() {
        disconnect(true, null);
    }

    /**
     * stopOnDisconnect is ignored; the real SDK stops the TV app when it is true.
     */
    public void disconnect(boolean stopOnDisconnect, final Result<Client> result) {
        final Client disconnected = client;
        client = null;
        handler.post(() -> {
            if (disconnected != null && onDisconnectListener != null) {
                onDisconnectListener.onDisconnect(disconnected);
            }
            if (result != null) {
                result.onSuccess(disconnected);
            }
        });
    }

    /**
     * The target is only recorded, while the real SDK routes the message to it; unconnected, the
     * message is recorded and nothing else happens.
     */
    public void publish(final String event, Object data, String target) {
        published.add(event + " " + data + " -> " + target);
        if (client == null) {
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("result", "success");
        } catch (JSONException e) {
            return;
        }
        final Message message = new Message(reply);
        handler.post(() -> {
            List<OnMessageListener> listeners = messageListeners.get(event);
            if (listeners != null) {
                for (OnMessageListener listener : listeners) {
                    listener.onMessage(message);
                }
            }
        });
    }

    // A message the TV app sends on this channel, handed to the listeners of its event.
    public void fromTV(final String event, Object data) {
        final Message message = new Message(data);
        handler.post(() -> {
            List<OnMessageListener> listeners = messageListeners.get(event);
            if (listeners != null) {
                for (OnMessageListener listener : listeners) {
                    listener.onMessage(message);
                }
            }
        });
    }

    // What was published on this channel, oldest first.
    public List<String> getPublished() {
        return new ArrayList<>(published);
    }
}
