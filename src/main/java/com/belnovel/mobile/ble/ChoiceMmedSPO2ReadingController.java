/*
 * Turns a characteristic value into a Biometrics record, logging the raw bytes first. SpO2 comes
 * from the unsigned byte at offset 3 and pulse from the byte at offset 4.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.Arrays;

class ChoiceMmedSPO2ReadingController extends RxChoiceMMedReadingController {

    @Override
    Boolean isValidRecord(Record record) {
        BigDecimal hr = ((Biometrics) record).getRestingHeartrate();
        BigDecimal spo2 = ((Biometrics) record).getSpo2();
        // A record is valid only when both values are present and greater than zero. Testing
        // compareTo against 1 works because BigDecimal.compareTo returns only -1, 0 or 1.
        return (hr != null && hr.compareTo(BigDecimal.ZERO) == 1) && (spo2 != null && spo2.compareTo(BigDecimal.ZERO) == 1);
    }

    @Override
    protected Record parseRecord(byte[] characteristic) {
        Log.d("Creating record: " + Arrays.toString(characteristic));
        BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        BigDecimal pulse = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 4);

        // Zero or missing values still produce a record; rejecting them is left to isValidRecord.
        Biometrics bio = new Biometrics(bluetoothPeripheral);
        bio.setSpo2(spo2);
        bio.setRestingHeartrate(pulse);

        return bio;
    }
}
