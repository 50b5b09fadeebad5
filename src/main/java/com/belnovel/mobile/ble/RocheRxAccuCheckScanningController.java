/*
 * Bonds with a device, connects, discovers its services, waits three seconds and then disconnects.
 * The stream emits no records, so the pairing steps are its only effect and subscribers just see
 * completion or an error.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

class RocheRxAccuCheckScanningController extends RxBleScanningController {
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // Each step starts only after the one before emits: bonding yields the device used to
        // connect, and the connection drives service discovery.
        return createRxBond(device).flatMap(new Func1<RxBleDevice, Observable<RxBleConnection>>() { // Bonding first
            @Override
            public Observable<RxBleConnection> call(RxBleDevice bonded) {
                return connectRxGatt(bonded, false); // then, Connect
            }
        }).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(RxBleConnection connection) {
                return discoverRxServices(device, connection).flatMap(new Func1<RxBleDeviceServices, Observable<Record>>() { // then, Discover and wait a few seconds
                    @Override
                    public Observable<Record> call(RxBleDeviceServices services) {
                        // Discovery results are dropped; the empty stream completes after a 3
                        // second delay, which holds the connection open that long.
                        return Observable.<Record>empty().delay(3, TimeUnit.SECONDS);
                    }
                }).doOnCompleted(new Action0() { // Triggers disconnect after operation is completed
                    @Override
                    public void call() {
                        triggerDisconnect();
                    }
                });
            }
        });
    }
}
