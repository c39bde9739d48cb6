package com.ixdelor.skywalker.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * Base of the GATT callback in LFBluetootService.
 */
public abstract class BluetoothGattExecutor extends BluetoothGattCallback {

    /**
     * Declared here because the framework method of the same name is hidden, so subclasses can
     * override it and call super.
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
    }
}
