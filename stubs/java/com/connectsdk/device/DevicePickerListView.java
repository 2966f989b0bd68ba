// Stand-in for Connect SDK's device picker: lists the devices discovery has found, by name.
package com.connectsdk.device;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

public class DevicePickerListView extends ListView implements DiscoveryManagerListener {
    private final ArrayAdapter<ConnectableDevice> adapter;

    public DevicePickerListView(Context context) {
        super(context);
        adapter = new ArrayAdapter<ConnectableDevice>(context, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ConnectableDevice device = getItem(position);
                view.setText(device.getFriendlyName() != null ? device.getFriendlyName() : device.getIpAddress());
                return view;
            }
        };
        setAdapter(adapter);
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DiscoveryManager.getInstance().addListener(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        DiscoveryManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        adapter.clear();
        adapter.addAll(DiscoveryManager.getInstance().getCompatibleDevices());
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        // Adds on the calling thread and keeps arrival order; Connect SDK's picker posts the
        // change to the UI thread and sorts the list by name.
        if (adapter.getPosition(device) < 0) {
            adapter.add(device);
        }
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        adapter.remove(device);
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
    }
}
