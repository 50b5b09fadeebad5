/*
 * Reads records from a peripheral over one connection, with the payload parsing left to
 * subclasses. The time, battery and measurement subscriptions are set up together, and only
 * measurement payloads are kept. A payload passes on only if isValidBytes accepts it, parseRecord
 * parses it and isValidRecord accepts the result. The stream stays open until the reading timeout
 * fires or disconnectSubject emits.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func3;

abstract class RxBleOmronReadingController extends RxBleOmronController {

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // timeout is applied after both filters. It fails the stream if no accepted record arrives
        // within the interval, counted from subscription or from the previous record.
        // takeUntil(disconnectSubject) completes the stream when that subject emits.
        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {
                        // zip waits until all three setups have emitted once, and the time and
                        // battery payloads are discarded. If any setup completes empty after its
                        // error was swallowed, zip completes without a value, and no records
                        // follow.
                        return Observable.zip(registerTime(device, connection), registerBattery(device, connection), registerMeasurement(device, connection),
                                new Func3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> time, Observable<byte[]> battery, Observable<byte[]> measurement) {
                                        return measurement;
                                    }
                                })
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> observable) {
                                        // Flattens the single measurement stream into its
                                        // payloads.
                                        return observable;
                                    }
                                })
                                .filter(new Func1<byte[], Boolean>() {
                                    @Override
                                    public Boolean call(byte[] bytes) {
                                        return isValidBytes(bytes);
                                    }
                                })
                                .map(new Func1<byte[], Record>() {
                                    @Override
                                    public Record call(byte[] bytes) {
                                        // The parsing is supplied by each subclass.
                                        return parseRecord(bytes);
                                    }
                                })
                                .filter(new Func1<Record, Boolean>() {
                                    @Override
                                    public Boolean call(Record record) {
                                        return isValidRecord(record);
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        // Marks this controller as a reader, as opposed to the SCAN mode of the scanning
        // controller.
        return BluetoothController.ControllerMode.READ;
    }
}
