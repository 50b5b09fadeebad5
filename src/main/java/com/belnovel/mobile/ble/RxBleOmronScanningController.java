/*
 * Pairs with a peripheral instead of reading from it: it bonds, connects, sets up the same three
 * subscriptions as the reader, and waits for one valid time payload. No Record is ever emitted.
 * The stream only signals that the pairing flow finished, then triggers a disconnect. The reading
 * timeout and disconnectSubject bound the wait.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func3;

class RxBleOmronScanningController extends RxBleOmronController {

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // A GATT connection is opened only after the bond observable emits the device, and once
        // for each device it emits.
        return createRxBond(device)
                .flatMap(new Func1<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> call(RxBleDevice device) {
                        return connectRxGatt(device, false);
                    }
                })
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {
                        // Here the time stream is the one passed on. The battery and measurement
                        // subscriptions are set up, but their payloads are ignored.
                        return Observable.zip(registerTime(device, connection), registerBattery(device, connection), registerMeasurement(device, connection),
                                new Func3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> time, Observable<byte[]> battery, Observable<byte[]> measurement) {
                                        return time;
                                    }
                                })
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> observable) {
                                        return observable;
                                    }
                                })
                                .filter(new Func1<byte[], Boolean>() {
                                    @Override
                                    public Boolean call(byte[] bytes) {
                                        return isValidBytes(bytes);
                                    }
                                })
                                .take(1)
                                .flatMap(new Func1<byte[], Observable<Record>>() {
                                    @Override
                                    public Observable<Record> call(byte[] bytes) {
                                        // take(1) stops after the first valid time payload, and
                                        // mapping it to empty completes the stream with no
                                        // Records.
                                        return Observable.empty();
                                    }
                                })
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        // This runs on any normal completion, including a zip that
                                        // completed empty because a setup failed. A timeout error
                                        // does not pass through it, so it does not disconnect in
                                        // that case.
                                        triggerDisconnect();
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    Observable<RxBleDevice> createRxBond(final RxBleDevice device) {
        // The bond step is handed to RxBondReceiver, which supplies the device that
        // prepareRxConnection connects to.
        return RxBondReceiver.asObservable(device);
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // Not needed for scan
        return null;
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        // Marks this controller as the scanning (pairing) one, as opposed to READ.
        return BluetoothController.ControllerMode.SCAN;
    }
}
