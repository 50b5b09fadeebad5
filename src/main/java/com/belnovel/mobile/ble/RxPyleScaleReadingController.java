/*
 * Parses weight frames from a scale, adding a first-byte check to the inherited byte validation.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

@SuppressWarnings("ALL")
class RxPyleScaleReadingController extends RxWeightScaleController {


    @Override
    Record parseRecord(byte[] characteristic) {
        Weight weight = new Weight(bluetoothPeripheral);
        // A UINT16 at offset 4 is divided by ten and rounded half-up to one decimal, so a raw 725
        // becomes 72.5.
        weight.setWeight(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 0x04, true).movePointLeft(1).setScale(1, BigDecimal.ROUND_HALF_UP));
        return weight;
    }

    @Override
    Boolean isValidBytes(byte[] bytes) {
        // Masking with 0xFF compares the first byte as unsigned.
        return super.isValidBytes(bytes) && (bytes[0] & 0xFF) == 0xCF;
    }



}
