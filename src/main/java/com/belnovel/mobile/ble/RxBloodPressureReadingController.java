package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

/**
 * Reads the standard Blood Pressure Measurement until the device disconnects.
 */
class RxBloodPressureReadingController extends RxBleReadingController {

    @Override
    Record parseRecord(byte[] bytes) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(bytes, measurement);
        return measurement.toRecord(bluetoothPeripheral);
    }
}
