/*
 * Bridges the system's bond-state broadcasts into pairing in two ways. An instance registered by a
 * controller passes every broadcast it gets, with the device and connection it was built with, to
 * that controller's handlePairReceiver. asObservable instead wraps one device's bonding in an Rx
 * Observable that registers its own receiver for each subscription and removes it when the
 * subscription ends.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnovel.mobile.BelnovelMobile;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Bonding broadcasts: as a receiver it hands them to its controller's handlePairReceiver; as an
 * observable it waits for one device to be bonded.
 */
class RxBondReceiver extends BroadcastReceiver {

    /**
     * Fixed at construction, so each bonding attempt needs its own receiver instance.
     */
    private final BluetoothController controller;
    private final RxBleDevice device;
    private final RxBleConnection connection;

    RxBondReceiver(BluetoothController controller, RxBleDevice device, RxBleConnection connection) {
        this.controller = controller;
        this.device = device;
        this.connection = connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action goes along with the whole intent, so the controller does its own filtering by
        // action, device and bond state.
        controller.handlePairReceiver(device, connection, intent.getAction(), intent);
    }

    /**
     * Emits the device once it is bonded: at once when it already is, else after createBond and
     * the system's broadcast that this device reached BOND_BONDED. Falling back to BOND_NONE fails.
     */
    static Observable<RxBleDevice> asObservable(final RxBleDevice device) {
        return Observable.create(new Observable.OnSubscribe<RxBleDevice>() {
            @Override
            public void call(final Subscriber<? super RxBleDevice> subscriber) {
                // Already bonded: emits and completes without registering anything or calling
                // createBond.
                if (device.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    subscriber.onNext(device);
                    subscriber.onCompleted();
                    return;
                }
                // The application context, so the registration does not depend on any activity's
                // lifetime.
                final Context context = BelnovelMobile.getApplicationContext();
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // The broadcast covers every device on the adapter; broadcasts for other
                        // addresses, or with no device extra, are skipped.
                        if (changed == null || !device.getMacAddress().equals(changed.getAddress())) {
                            return;
                        }
                        // A missing state reads as ERROR and, like BOND_BONDING, matches neither
                        // case, so the subscriber keeps waiting.
                        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                            case BluetoothDevice.BOND_BONDED:
                                subscriber.onNext(device);
                                subscriber.onCompleted();
                                break;
                            case BluetoothDevice.BOND_NONE:
                                subscriber.onError(new IllegalStateException("Bonding failed for " + device.getMacAddress()));
                                break;
                        }
                    }
                };
                // Registered before createBond, so the bonded broadcast cannot be missed.
                context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                // Ties unregistering to the subscription, so the receiver is removed when the
                // subscriber is unsubscribed.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        context.unregisterReceiver(receiver);
                    }
                }));
                // Called only after the receiver is in place; each new subscription to a device
                // that is not yet bonded calls it again.
                device.getBluetoothDevice().createBond();
            }
        });
    }
}
