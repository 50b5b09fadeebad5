package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the app what the background service does, through local broadcasts that
 * PassiveBluetoothReceiver hands to the app's listener.
 */
class PassiveBluetoothProxy {

    static final String ACTION_START_SCAN = "com.belnovel.mobile.ble.START_SCAN";
    static final String ACTION_STOP_SCAN = "com.belnovel.mobile.ble.STOP_SCAN";
    static final String ACTION_READY_TO_READ = "com.belnovel.mobile.ble.READY_TO_READ";
    static final String ACTION_READ_SUCCESS = "com.belnovel.mobile.ble.READ_SUCCESS";
    static final String ACTION_READ_FAIL = "com.belnovel.mobile.ble.READ_FAIL";

    static final String EXTRA_PERIPHERALS = "peripherals";
    static final String EXTRA_PERIPHERAL = "peripheral";
    static final String EXTRA_RECORDS = "records";
    static final String EXTRA_ERROR = "error";

    private final LocalBroadcastManager broadcastManager;

    PassiveBluetoothProxy(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void notifyStartScan(Set<BluetoothPeripheral> peripherals) {
        // A copy, so the service changing its set later does not change what the app is told.
        broadcastManager.sendBroadcast(new Intent(ACTION_START_SCAN).putExtra(EXTRA_PERIPHERALS, new HashSet<>(peripherals)));
    }

    void notifyStopScan() {
        broadcastManager.sendBroadcast(new Intent(ACTION_STOP_SCAN));
    }

    void notifyReadyToRead(BluetoothPeripheral peripheral) {
        broadcastManager.sendBroadcast(new Intent(ACTION_READY_TO_READ).putExtra(EXTRA_PERIPHERAL, peripheral));
    }

    void notifyReadSuccess(List<Record> records, BluetoothPeripheral peripheral) {
        broadcastManager.sendBroadcast(new Intent(ACTION_READ_SUCCESS)
                .putExtra(EXTRA_PERIPHERAL, peripheral)
                .putExtra(EXTRA_RECORDS, new ArrayList<>(records)));
    }

    /**
     * A null peripheral marks a failure that is not tied to a device.
     */
    void notifyReadFail(BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
        broadcastManager.sendBroadcast(new Intent(ACTION_READ_FAIL)
                .putExtra(EXTRA_PERIPHERAL, peripheral)
                .putExtra(EXTRA_ERROR, error));
    }
}
