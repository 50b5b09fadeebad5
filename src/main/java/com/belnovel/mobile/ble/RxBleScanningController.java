/*
 * Runs the full connection sequence in order: bond, GATT connect, service discovery. It then
 * disconnects once discovery completes. Each step starts only after the previous one emits, and
 * the result stream never carries a Record.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Controller for the scan operation: bonds, connects and discovers services,
 * then disconnects without producing any records.
 */
class RxBleScanningController extends RxBleController {

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return createRxBond(device)
                .flatMap(new Func1<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> call(RxBleDevice device) {
                        // The false flag is passed through to the shared connect helper unchanged.
                        return connectRxGatt(device, false);
                    }
                })
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {
                        return discoverRxServices(device, connection)
                                .flatMap(new Func1<RxBleDeviceServices, Observable<Record>>() {
                                    @Override
                                    public Observable<Record> call(RxBleDeviceServices rxBleDeviceServices) {
                                        // Discovered services are discarded, so the returned
                                        // stream only completes or errors.
                                        return Observable.empty();
                                    }
                                })
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        // Runs only on normal completion. If discovery errors,
                                        // this disconnect is not triggered here.
                                        triggerDisconnect();
                                    }
                                });
                    }
                });
    }

    /**
     * Kept as a separate package-private method so that bonding can be replaced, for example in
     * tests, without touching the chain.
     */
    Observable<RxBleDevice> createRxBond(RxBleDevice device) {
        return RxBondReceiver.asObservable(device);
    }

    @Override
    Record parseRecord(byte[] rawData) {
        // Returns null for any input, since this controller emits no records.
        return null;
    }
}
