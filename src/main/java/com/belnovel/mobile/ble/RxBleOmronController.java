/*
 * Provides GATT helpers for Omron controllers: writing the current time and subscribing to time,
 * 2A19 and measurement characteristics. Each helper turns a failure of its subscribe or write step
 * into an empty, completed stream with onErrorResumeNext. A subscriber therefore sees nothing
 * rather than an error when that step fails. In writeTime, registerBattery and
 * registerMeasurement, a failure in findRxCharacteristic itself is not caught here.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Observable;
import rx.functions.Func1;

abstract class RxBleOmronController extends RxBleController {

    Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        // setCurrentTime fills the characteristic's value, and that value is then written. A
        // failed write completes with no emission instead of an error.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);
                        return writeRxCharacteristic(device, connection, characteristic, characteristic.getValue())
                                .onErrorResumeNext(Observable.<byte[]>empty());
                    }
                });
    }

    Observable<Observable<byte[]>> registerTime(RxBleDevice device, RxBleConnection connection) {
        // This wraps the whole setup, so any error becomes an empty completion. A zip that
        // combines this result then emits nothing.
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B").toString())
                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
    }

    protected Observable<Observable<byte[]>> registerBattery(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {
                        return setupRxNotification(device, connection, characteristic)
                                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
                    }
                });
    }

    protected Observable<Observable<byte[]>> registerMeasurement(final RxBleDevice device, final RxBleConnection connection) {
        // The 16-bit code comes from bluetoothPeripheral, so each peripheral chooses its
        // measurement characteristic. It is subscribed through an indication rather than a
        // notification.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(device, connection, characteristic)
                                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
                    }
                });
    }
}
