/*
 * Takes one blood-pressure reading from notifications on the characteristic the peripheral
 * configures. Each frame must be non-null and at least ten bytes long. It is parsed into systolic,
 * diastolic and heart-rate values and must pass the inherited isValidRecord. The first record that
 * does ends the stream.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

class RxPyleBPReadingController extends RxBleReadingController {

    private static final int VALID_DATA_LENGTH = 10;

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        // Because the timeout sits after take(1), the stream fails with a timeout error only if no
        // accepted record arrives within the peripheral's reading interval.
        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> call(RxBleConnection connection) {
                // setupRxNotificationCompat returns a stream of notification streams; the next
                // flatMap flattens it into single frames.
                return setupRxNotificationCompat(device, connection, bluetoothPeripheral.getCharacteristic());
            }
        }).flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(Observable<byte[]> bytesObservable) {
                return bytesObservable;
            }
        }).filter(new Func1<byte[], Boolean>() {
            @Override
            public Boolean call(byte[] bytes) {
                return isValidBytes(bytes);
            }
        }).map(new Func1<byte[], Record>() {
            @Override
            public Record call(byte[] bytes) {
                return parseRecord(bytes);
            }
        }).filter(new Func1<Record, Boolean>() {
            @Override
            public Boolean call(Record record) {
                return isValidRecord(record);
            }
        }).take(1).timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }

    @Override
    protected Boolean isValidBytes(byte[] data) {
        return data != null && data.length >= VALID_DATA_LENGTH;
    }

    @Override
    Record parseRecord(byte[] characteristic) {
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        // Each value is a UINT16 read with the flag true at offsets 1, 3 and 7; the last one ends
        // at byte 8, inside the ten-byte minimum, and bytes 5 and 6 are not read.
        biometrics.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 0x01, true));
        biometrics.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 0x03, true));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 0x07, true));
        return biometrics;
    }

}
