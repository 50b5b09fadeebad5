/*
 * Reads weight over a GATT connection in the standard weight-service measurement format. take(1)
 * completes the stream after the first record.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import rx.Observable;

class RxWeightScaleController extends RxBleReadingController {

    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        return super.prepareRxConnection(device).take(1);
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return BLEStandard.WeightService.Measurement.parse(bytes).toRecord(bluetoothPeripheral);
    }
}
