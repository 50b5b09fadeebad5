/*
 * Turns the local broadcasts that PassiveBluetoothProxy sends into calls on one BluetoothListener.
 * An instance is registered with the filter from getIntentFilter; onReceive reads the action,
 * takes out the extras the proxy attached, casts them back and calls the matching listener method,
 * and the listener can be swapped at any time.
 */
package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.Set;

/**
 * Hands the background service's broadcasts to the app's listener.
 */
class PassiveBluetoothReceiver extends BroadcastReceiver {

    /**
     * May be null; broadcasts that arrive while it is null are dropped, not queued.
     */
    private PassiveBluetoothManager.BluetoothListener listener;

    PassiveBluetoothReceiver(PassiveBluetoothManager.BluetoothListener listener) {
        this.listener = listener;
    }

    /**
     * Lists the five actions the proxy sends, so a receiver registered with this filter hears
     * nothing else.
     */
    static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PassiveBluetoothProxy.ACTION_START_SCAN);
        filter.addAction(PassiveBluetoothProxy.ACTION_STOP_SCAN);
        filter.addAction(PassiveBluetoothProxy.ACTION_READY_TO_READ);
        filter.addAction(PassiveBluetoothProxy.ACTION_READ_SUCCESS);
        filter.addAction(PassiveBluetoothProxy.ACTION_READ_FAIL);
        return filter;
    }

    void setBackgroundBluetoothListener(PassiveBluetoothManager.BluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a swap through setBackgroundBluetoothListener between the
        // null check and the dispatch below cannot hand it a different or null listener.
        PassiveBluetoothManager.BluetoothListener listener = this.listener;
        if (listener == null || intent.getAction() == null) {
            return;
        }
        // Read before the switch for every action; it is null for the two scan actions, which
        // carry no peripheral, and for a failure not tied to a device.
        BluetoothPeripheral peripheral = (BluetoothPeripheral) intent.getSerializableExtra(PassiveBluetoothProxy.EXTRA_PERIPHERAL);
        switch (intent.getAction()) {
            case PassiveBluetoothProxy.ACTION_START_SCAN:
                listener.onBackgroundScanStart((Set<BluetoothPeripheral>) intent.getSerializableExtra(PassiveBluetoothProxy.EXTRA_PERIPHERALS));
                break;
            case PassiveBluetoothProxy.ACTION_STOP_SCAN:
                listener.onBackgroundScanStop();
                break;
            case PassiveBluetoothProxy.ACTION_READY_TO_READ:
                listener.onPeripheralDiscovered(peripheral);
                break;
            case PassiveBluetoothProxy.ACTION_READ_SUCCESS:
                listener.onSuccess(peripheral, (List<Record>) intent.getSerializableExtra(PassiveBluetoothProxy.EXTRA_RECORDS));
                break;
            case PassiveBluetoothProxy.ACTION_READ_FAIL:
                listener.onFail(peripheral, (BluetoothPeripheralController.BluetoothError) intent.getSerializableExtra(PassiveBluetoothProxy.EXTRA_ERROR));
                break;
        }
    }
}
