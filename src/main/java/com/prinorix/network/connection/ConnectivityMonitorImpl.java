/*
 * Tracks whether the device is offline, on Wi-Fi or on another network by querying
 * ConnectivityManager once at construction and again on every connectivity broadcast. start
 * registers the receiver and stop unregisters it, so they are called in pairs. Between them, each
 * change of type posts a ConnectivityTypeChangedEvent on the default EventBus carrying the old and
 * new types.
 */
package com.prinorix.network.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinorix.event.ConnectivityTypeChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Listens for and processes system network connection change messages.
 */
public class ConnectivityMonitorImpl implements ConnectivityMonitor {

    private static final IntentFilter CONN_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private final Context context;

    private final BroadcastReceiver connReceiver;

    private final ConnectivityManager connectivityManager;

    private ConnectionType connection;

    public ConnectivityMonitorImpl(Context context) {
        this.context = context.getApplicationContext();
        this.connReceiver = new ConnectivityBroadcastReceiver();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connection = getConnectionType();
    }

    public void start() {
        context.registerReceiver(connReceiver, CONN_FILTER);
    }

    public void stop() {
        context.unregisterReceiver(connReceiver);
    }

    @Override
    public ConnectionType getCurrentConnection() {
        return connection;
    }

    @Override
    public String getApiParameter() {
        // Offline and undefined states fall back to the Wi-Fi label, so the API parameter is
        // always either wifi or cellular.
        return connection == ConnectionType.CELLULAR || connection == ConnectionType.WIFI
                ? connection.getName() : ConnectionType.WIFI.getName();
    }

    private ConnectionType getConnectionType() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return ConnectionType.OFFLINE;
        } else {
            // Any active network that is not Wi-Fi, for example Ethernet, is reported as CELLULAR.
            return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ?
                    ConnectionType.WIFI : ConnectionType.CELLULAR;
        }
    }

    private void onConnectivityChanged() {
        ConnectionType newType = getConnectionType();
        if (newType != connection) {
            // The event is posted before the field is updated, so a subscriber that is called
            // synchronously during post still reads the old type from getCurrentConnection.
            EventBus.getDefault().post(new ConnectivityTypeChangedEvent(connection, newType));
            connection = newType;
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    }
}
