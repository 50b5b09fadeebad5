/*
 * Collects heart-rate notifications for a time window and turns them into one Biometrics record
 * holding the minimum, maximum and median rates. It connects, discovers services and finds the
 * characteristic whose 16-bit code the peripheral configures. That characteristic goes to
 * doRxCharacteristicAction for the byte stream. Values are gathered until the window ends or
 * disconnectSubject fires, zero readings are dropped, and the sorted list yields the record. A
 * disconnect is triggered on completion, and the record is built inside this chain, not by
 * parseRecord.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

class RxHeartRateReadingController extends RxBleReadingController {


    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        // The collection window is the reading timeout capped at 60 seconds, e.g. a 90-second
        // timeout gives a 60-second window and a 30-second timeout a 30-second one.
        final int POLLING_INTERVAL = Math.min(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), 60);

        return connectRxGatt(device, false).timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS).flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(final RxBleConnection connection) {
                return discoverRxServices(device, connection).flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                    @Override
                    public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices rxBleDeviceServices) {
                        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                    }
                }).flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                        return doRxCharacteristicAction(device, connection, characteristic);
                    }
                });
            }
        }).filter(new Func1<byte[], Boolean>() {
            @Override
            public Boolean call(byte[] bytes) {
                return isValidBytes(bytes);
            }
        }).take(POLLING_INTERVAL, TimeUnit.SECONDS)
                .takeUntil(disconnectSubject)
                .map(new Func1<byte[], BigDecimal>() {
                    @Override
                    public BigDecimal call(byte[] bytes) {
                        return BLEStandard.HeartRateService.Measurement.parse(bytes);
                    }
                })
                .filter(new Func1<BigDecimal, Boolean>() {
                    @Override
                    public Boolean call(BigDecimal bpm) {
                        // Only positive rates are kept, so zero values never become the minimum.
                        return bpm.compareTo(BigDecimal.ZERO) > 0;
                    }
                })
                .toSortedList()
                .filter(new Func1<List<BigDecimal>, Boolean>() {
                    @Override
                    public Boolean call(List<BigDecimal> bigDecimals) {
                        return !bigDecimals.isEmpty();
                    }
                })
                .map(new Func1<List<BigDecimal>, Record>() {
                    @Override
                    public Record call(List<BigDecimal> readings) {
                        // size / 2 picks the upper middle element: for sorted readings [62, 70,
                        // 75, 90] the median is index 2, which is 75, the maximum is 90 and the
                        // minimum 62; a single reading fills all three.
                        BigDecimal medianHeartRate = readings.get(readings.size() / 2);
                        BigDecimal maxHeartRate = readings.get(readings.size() - 1);
                        BigDecimal minHeartRate = readings.get(0);

                        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
                        // The resting rate is set to the same minimum value.
                        biometrics.setRestingHeartrate(minHeartRate);
                        biometrics.setMaxHeartRate(maxHeartRate);
                        biometrics.setMinHeartRate(minHeartRate);
                        biometrics.setMedianHeartRate(medianHeartRate);

                        return biometrics;
                    }
                }).doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Runs whether or not a record was emitted, since completion follows the
                        // window even when the list was empty.
                        triggerDisconnect();
                    }
                });
    }


    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }

}
