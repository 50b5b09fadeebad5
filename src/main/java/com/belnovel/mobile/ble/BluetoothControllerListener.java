/*
 * Callbacks a BluetoothController uses to report a found device, its records or a BluetoothError.
 * BluetoothPeripheralController relays each to its own Listener.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * What a controller reports of its operation.
 */
interface BluetoothControllerListener {
    void onPeripheralFound(BluetoothController bluetoothController, BluetoothDevice device);

    void onSuccess(BluetoothController bluetoothController, List<Record> records);

    void onFail(BluetoothController bluetoothController, BluetoothPeripheralController.BluetoothError error);
}
