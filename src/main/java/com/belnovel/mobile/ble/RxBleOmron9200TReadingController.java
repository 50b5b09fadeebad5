/*
 * Parses each measurement payload into a new BloodPressureService measurement, which parse fills
 * in place, then converts it to a Record.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

class RxBleOmron9200TReadingController extends RxBleOmronReadingController {

    @Override
    Record parseRecord(byte[] bytes) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(bytes, measurement);
        return measurement.toRecord(bluetoothPeripheral);
    }
}
