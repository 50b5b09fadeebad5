/*
 * Turns a characteristic value into a Weight record. The unsigned 16-bit value at offset 5 is
 * scaled by one tenth, so raw 725 becomes 72.5. A null or non-positive value yields null instead
 * of a record.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class ChoiceMMedScaleReadingController extends RxChoiceMMedReadingController {

    @Override
    protected Record parseRecord(byte[] characteristic) {
        BigDecimal weightKg = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 5);

        Weight weight = null;
        if (weightKg != null && weightKg.compareTo(BigDecimal.ZERO) > 0) {
            weight = new Weight(bluetoothPeripheral);
            weight.setWeight(weightKg.movePointLeft(1));
        }

        return weight;
    }
}
