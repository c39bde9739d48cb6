package com.ixdelor.skywalker.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelor.skywalker.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of the scooters found by the scan, shown by DiscoverActivity.
 * addDevice and clear are called from the scan callback and other threads, so the list is only
 * changed on the main thread: each change is posted there and notifies the list view after it.
 */
public class BleDevicesAdapter extends BaseAdapter {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Only read and changed on the main thread
    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final HashMap<String, Integer> rssiMap = new HashMap<String, Integer>();
    // Address of the connected or chosen scooter; its row is shown in bold
    public volatile String currentDeviceAddress;

    /**
     * Adds the device once (by address) and keeps its latest rssi.
     */
    public void addDevice(final BluetoothDevice device, final int rssi, String scanRecord) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();
                if (!rssiMap.containsKey(address)) {
                    devices.add(device);
                }
                rssiMap.put(address, rssi);
                BleDevicesAdapter.super.notifyDataSetChanged();
            }
        });
    }

    public void clear() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                devices.clear();
                rssiMap.clear();
                BleDevicesAdapter.super.notifyDataSetChanged();
            }
        });
    }

    /**
     * May be called from any thread; off the main thread the notify is posted, after any change
     * posted before it.
     */
    @Override
    public void notifyDataSetChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.notifyDataSetChanged();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevicesAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ble_device, parent, false);
        }
        TextView nameView = view.findViewById(R.id.item_ble_device_name);
        TextView addressView = view.findViewById(R.id.item_ble_device_address);
        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        if (name == null || name.isEmpty()) {
            nameView.setText(R.string.unknown_device);
        } else {
            nameView.setText(name);
        }
        addressView.setText(device.getAddress());
        if (device.getAddress().equals(currentDeviceAddress)) {
            nameView.setTypeface(null, Typeface.BOLD);
        } else {
            nameView.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }
}
