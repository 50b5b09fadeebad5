/*
 * Base for controllers that read records over a GATT connection. validateBluetoothState waits for
 * Bluetooth to be READY, takes the first scan result, stores its device and hands it to
 * prepareRxConnection. That connects, discovers services, finds the characteristic named by
 * bluetoothPeripheral, runs the characteristic action, then validates and parses each byte array
 * into a record. The collected records replace the shared records list on completion; any error
 * goes to handleThrowable.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

abstract class RxBleController extends BluetoothController {

    /**
     * Subclasses decode one validated, non-empty byte array; a null return is dropped by
     * isValidRecord.
     */
    abstract Record parseRecord(byte[] bytes);

    /**
     * bluetoothPeripheral must be set before this runs, since it supplies both the characteristic
     * and the reading timeout.
     */
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(final RxBleConnection connection) {
                return discoverRxServices(device, connection) // then, discover
                        .flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() { // Find appropriate characteristic
                            @Override
                            public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices rxBleDeviceServices) {
                                // Uses the stored peripheral's characteristic, not anything read
                                // from the discovered services.
                                return findRxCharacteristic(connection, bluetoothPeripheral.getCharacteristic());
                            }
                        })
                        .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() { // Configure and perform characteristic action
                            @Override
                            public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                                return doRxCharacteristicAction(device, connection, characteristic);
                            }
                        })
                        .filter(new Func1<byte[], Boolean>() { // Ensure the data is valid
                            @Override
                            public Boolean call(byte[] bytes) {
                                return isValidBytes(bytes);
                            }
                        })
                        .map(new Func1<byte[], Record>() { // then, parse the result
                            @Override
                            public Record call(byte[] bytes) {
                                return parseRecord(bytes);
                            }
                        })
                        .filter(new Func1<Record, Boolean>() { // Ensure the record is valid
                            @Override
                            public Boolean call(Record record) {
                                return isValidRecord(record);
                            }
                        })
                        .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS) // Reading must not take longer than desired
                        .takeUntil(disconnectSubject); // A disconnect will finish this
            }
        });
    }

    /**
     * Rejects null and zero-length arrays before parsing; subclasses may override to check more.
     */
    Boolean isValidBytes(byte[] bytes) {
        return (bytes != null && bytes.length > 0);
    }

    Boolean isValidRecord(Record record) {
        return (record != null);
    }

    @Override
    void onPeripheralFound(PeripheralScanResult scanResult) {
        // The peripheralFound flag makes this run once, so later scan results neither replace the
        // device, stop the scan again nor notify the listener again.
        if (!peripheralFound) {
            bluetoothDevice = scanResult.getDevice();
            peripheralFound = true;
            stopScan();
            if (bluetoothControllerListener != null) {
                // The listener gets the platform BluetoothDevice wrapped by the scanned device.
                bluetoothControllerListener.onPeripheralFound(this, scanResult
                        .getDevice()
                        .getBluetoothDevice());
            }
        }
    }

    @Override
    protected void validateBluetoothState() {
        clientSubscriptions.add(observeBluetoothState()
                .switchMap(new Func1<RxBleClient.State, Observable<PeripheralScanResult>>() {
                    @Override
                    public Observable<PeripheralScanResult> call(RxBleClient.State bluetoothState) {
                        if (bluetoothState == RxBleClient.State.READY) {
                            return prepareScan();
                        } else {
                            return Observable.error(new BluetoothStateException(bluetoothState));
                        }
                    }
                }) // Bluetooth is READY?
                .take(1) // Scan for at most a single device
                .map(new Func1<PeripheralScanResult, RxBleDevice>() { // then, fill the BluetoothDevice
                    @Override
                    public RxBleDevice call(PeripheralScanResult scanResult) {
                        return scanResult.getDevice();
                    }
                })
                .doOnNext(new Action1<RxBleDevice>() { // then, replace the device
                    @Override
                    public void call(RxBleDevice rxBleDevice) {
                        // Stored before connecting, so bluetoothDevice is set even if the
                        // connection later fails.
                        bluetoothDevice = rxBleDevice;
                    }
                })
                .flatMap(new Func1<RxBleDevice, Observable<Record>>() { // then, prepare a connection to the device
                    @Override
                    public Observable<Record> call(RxBleDevice device) {
                        return prepareRxConnection(device);
                    }
                })
                .toList() // Keep the discovered records until all are accounted for
                .subscribeOn(Schedulers.io()) // Move onto an IO thread
                .subscribe(new Action1<List<Record>>() { // when there are actually results
                    @Override
                    public void call(List<Record> discoveredRecords) {
                        // The shared list is emptied and refilled in one step, so it never mixes
                        // records from an earlier run.
                        records.clear();
                        records.addAll(discoveredRecords);
                        handleSuccess();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }
}
