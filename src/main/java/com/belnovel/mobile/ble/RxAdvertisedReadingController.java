/*
 * Reads records from advertisement data instead of a GATT connection. A record comes either from a
 * new scan or from a scan result passed in, filtered by isCorrectPeripheral and decoded by the
 * subclass's parseScan. Both paths go through subscribeForRecords, which gathers every record,
 * replaces the shared records list and reports success, or routes any error to handleThrowable.
 */
package com.belnovel.mobile.ble;

import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

abstract class RxAdvertisedReadingController extends RxBleReadingController {

    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        // Records here come from parseScan on scan data, so no connection stream is built.
        return null;
    }

    /**
     * Holds per-scale decoding values; each defaults to zero and is set only by the constructor.
     */
    public static class ScaleConfig {
        int manufacturerId = 0;
        int xorValue = 0;
        int kilogramsCase = 0;
        int poundsCase = 0;
        int stonesCase = 0;
        int settledBitValue = 0;

        ScaleConfig(int manufacturerId, int xorValue, int kilogramsCase, int poundsCase, int stonesCase, int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }
    }

    @Override
    protected void validateBluetoothState() {
        // The subscription is kept in clientSubscriptions with the others.
        clientSubscriptions.add(subscribeForRecords(getScanObservable()));
    }

    /**
     * toList emits only when the source completes, so records are replaced once per run; an error
     * drops the list and goes to handleThrowable instead.
     */
    private Subscription subscribeForRecords(Observable<Record> recordObservable) {
        return recordObservable.toList().subscribeOn(Schedulers.io()).subscribe(new Action1<List<Record>>() {
            public void call(List<Record> discoveredRecords) {
                // Clearing first means the list holds only this run's records; if no record was
                // produced, it ends empty and success is still reported.
                records.clear();
                records.addAll(discoveredRecords);
                handleSuccess();
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
                handleThrowable(throwable);
            }
        });
    }

    @Override
    protected void performOperationForScanResult(PeripheralScanResult scanResult) {
        // The peripheral and WAITING state are set before the user check, so they are already in
        // place when NoUser is reported.
        bluetoothPeripheral = scanResult.getPeripheral();
        setState(BluetoothController.ControllerState.WAITING);
        User user = Session.getInstance().getUser();
        // A reading is only taken for a session user with a non-empty Belnovel user ID. Otherwise
        // NoUser is reported and nothing is subscribed.
        if (user == null || user.getBelnovelUserID().isEmpty()) {
            handleError(BluetoothPeripheralController.BluetoothError.NoUser);
            return;
        }
        // Example: if isCorrectPeripheral rejects the result, nothing reaches parseScan, the list
        // is empty, records is cleared and handleSuccess still runs.
        clientSubscriptions.add(subscribeForRecords(Observable.just(scanResult).filter(new Func1<PeripheralScanResult, Boolean>() {
            @Override
            public Boolean call(PeripheralScanResult scanResult) {
                return isCorrectPeripheral(scanResult);
            }
        }).doOnNext(new Action1<PeripheralScanResult>() {
            @Override
            public void call(PeripheralScanResult result) {
                onPeripheralFound(result);
            }
        }).map(new Func1<PeripheralScanResult, Record>() {
            @Override
            public Record call(PeripheralScanResult scanResult) {
                return parseScan(scanResult);
            }
        })));
    }

    @NonNull
    protected Observable<Record> getScanObservable() {
        // switchMap drops any running scan when the Bluetooth state changes, and a state other
        // than READY turns into a BluetoothStateException error.
        return observeBluetoothState()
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
                .map(new Func1<PeripheralScanResult, Record>() {
                    @Override
                    public Record call(PeripheralScanResult scanResult) {
                        return parseScan(scanResult);
                    }
                });
    }

    /**
     * Subclasses turn one scan result into a record.
     */
    protected abstract Record parseScan(PeripheralScanResult scanResult);
}
