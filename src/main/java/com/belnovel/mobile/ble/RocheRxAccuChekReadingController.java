/*
 * Scans for the first advertiser, swaps the device for one taken from the bonded list, and
 * registers the result. An error ends the scan if nothing is bonded or nothing is found in time.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleException;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

class RocheRxAccuChekReadingController extends RxBleGlucoseReadingController {

    @Override
    Observable<PeripheralScanResult> prepareScan() {
        // take(1) makes the first scan result, from any advertiser, the trigger for the lookup
        // below.
        return createScanObservable().take(1).map(new Func1<PeripheralScanResult, PeripheralScanResult>() { // Set the first encountered
            @Override
            public PeripheralScanResult call(PeripheralScanResult scanResult) {
                // The peripheral, scan record, callback type and scan time stay from the scan;
                // only the device is replaced by the bonded one.
                RxBleDevice roche = getFromBondedList(); // Check the bonded list instead of scan results
                if (roche == null) {
                    // Thrown inside map, this becomes an error on the stream rather than escaping
                    // to the caller.
                    throw new BleException("No Paired Accu-Chek devices");
                }
                return new PeripheralScanResult(scanResult.getPeripheral(), roche, scanResult.getScanRecord(), scanResult.getScanCallbackType(), scanResult.getScanTime());
            }
        }).doOnNext(new Action1<PeripheralScanResult>() { // Register the peripheral
            @Override
            public void call(PeripheralScanResult scanResult) {
                onPeripheralFound(scanResult);
            }
        }).timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }
}
