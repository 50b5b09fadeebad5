/*
 * Reads SpO2 and heart rate from a pulse-oximeter notification frame and keeps the last valid
 * record seen within ten seconds. The overrides here decide frame acceptance, parsing and record
 * validity for the inherited connection stream.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import rx.Observable;

@SuppressWarnings("all")
class RxPulseOxReadingController extends RxBleReadingController {


    private static final int CORRECT_CHECK_MASK = 0x10;
    private static final int INVALID_READING_HEART_RATE = 0xFF;
    private static final int READING_DATA_STATUS_OFFSET = 0x01;
    private static final int SMART_POINT_MASK = 0x04;
    private static final int VALID_DATA_LENGTH = 10;
    private static final int VALID_READING_PULSE_OX_MEASUREMENT = 0x64;

    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        // take with a duration completes after ten seconds and last emits only the final record;
        // if none arrived, last fails with NoSuchElementException.
        return super.prepareRxConnection(device).take(10, TimeUnit.SECONDS).last();
    }

    @Override
    Record parseRecord(byte[] characteristic) {
        // SpO2 and heart rate are single unsigned bytes at offsets 7 and 9, which the ten-byte
        // minimum length in isValidBytes guarantees exist.
        BigDecimal pulseOx = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 0x07);
        BigDecimal restingHeartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 0x09);

        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setSpo2(pulseOx);
        biometrics.setRestingHeartrate(restingHeartRate);
        return biometrics;
    }

    @Override
    Boolean isValidBytes(byte[] data) {
        // Byte 1 must have both bits 0x04 and 0x10 set: a status of 0x14 passes, while 0x10 or
        // 0x04 alone fails.
        return data.length >= VALID_DATA_LENGTH &&
                ((data[READING_DATA_STATUS_OFFSET] & SMART_POINT_MASK) == SMART_POINT_MASK) &&
                ((data[READING_DATA_STATUS_OFFSET] & CORRECT_CHECK_MASK) == CORRECT_CHECK_MASK);
    }

    @Override
    Boolean isValidRecord(Record record) {
        if (!(record instanceof Biometrics)) {
            return false;
        }
        Biometrics bio = (Biometrics) record;
        // Rejects SpO2 above 0x64 (100) and the invalid heart-rate marker 0xFF (255). A null SpO2
        // is rejected.
        return bio.getSpo2() != null && bio.getSpo2().intValue() <= VALID_READING_PULSE_OX_MEASUREMENT
                && bio.getRestingHeartrate().intValue() < INVALID_READING_HEART_RATE;
    }

}
