/*
 * Decodes one Temperature Measurement notification into a Biometrics record in degrees Celsius and
 * ends the connection after that first reading.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble.RxBleDevice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import rx.Observable;

/**
 * Reads the standard Temperature Measurement into a body temperature in degrees Celsius.
 */
class RxThermometerReadingController extends RxBleReadingController {

    /**
     * Bits of the flags byte at offset 0.
     */
    private static final int FLAG_FAHRENHEIT = 0x01;
    private static final int FLAG_TIME_STAMP = 0x02;

    /**
     * One measurement is one reading, so the connection ends after the first.
     */
    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        return super.prepareRxConnection(device).take(1);
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // The FLOAT sits right after the flags byte; a special or truncated value reads as null,
        // and then no record is made.
        BigDecimal temperature = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        if (temperature == null) {
            return null;
        }
        if ((bytes[0] & FLAG_FAHRENHEIT) != 0) {
            // Fahrenheit to Celsius at two decimals: 98.6 becomes (98.6 - 32) × 5 / 9 = 37.00.
            temperature = temperature.subtract(BigDecimal.valueOf(32)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(9), 2, RoundingMode.HALF_UP);
        }
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setBodyTemperature(temperature);
        if ((bytes[0] & FLAG_TIME_STAMP) != 0) {
            // The time stamp follows one flags byte and four float bytes, so it starts at offset
            // 5; without the flag the record keeps the time it was created.
            biometrics.setTimestamp(BLEStandard.Util.readDateTime(bytes, 5));
        }
        return biometrics;
    }
}
