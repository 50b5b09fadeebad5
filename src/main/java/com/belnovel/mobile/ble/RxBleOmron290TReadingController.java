/*
 * Parses each measurement payload as a WeightService measurement and converts it to a Record.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

class RxBleOmron290TReadingController extends RxBleOmronReadingController {

    @Override
    Record parseRecord(byte[] bytes) {
        return BLEStandard.WeightService.Measurement.parse(bytes).toRecord(bluetoothPeripheral);
    }
}
