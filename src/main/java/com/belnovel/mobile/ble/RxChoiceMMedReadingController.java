/*
 * Abstract base for a device that reports over four notification channels and must be paired
 * before readings count. After connecting, it enables notifications on all four channels, writes a
 * fixed pairing frame and checks the first channel-1 reply against a fixed expected frame.
 * Meanwhile it takes readings from channel 4. Each reading is filtered with isValidBytes, parsed
 * with parseRecord and checked with isValidRecord, and the stream ends after the first accepted
 * record. A mismatched pairing reply fails the whole stream with the crypto-failure exception.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func4;

abstract class RxChoiceMMedReadingController extends RxBleReadingController {
    /**
     * Short 16-bit codes, expanded to full UUID strings through CompatBluetoothUuid where used;
     * the four channel codes are notification sources and WRITE_UUID is the write target.
     */
    final static String WRITE_UUID = "CD20";
    final static String channel1UUID = "CD01";
    final static String channel2UUID = "CD02";
    final static String channel3UUID = "CD03";
    final static String channel4UUID = "CD04";

    /**
     * The pairing frame written to WRITE_UUID and the exact frame expected back on channel 1; the
     * reply must match byte for byte.
     */
    static byte[] PAIRING_VALUE = new byte[]{-86, 85, 4, -79, 0, 0, -75};
    static byte[] CRYPTO_CHECK = ByteUtil.hexStringToByteArray("55AA03B100B4");

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(final RxBleConnection connection) {

                Observable<Observable<byte[]>> channel1Observable = setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode(channel1UUID).toString());
                Observable<Observable<byte[]>> channel2Observable = setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode(channel2UUID).toString());
                Observable<Observable<byte[]>> channel3Observable = setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode(channel3UUID).toString());
                Observable<Observable<byte[]>> channel4Observable = setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode(channel4UUID).toString());

                // zip fires once all four notification setups have emitted, so pairing starts only
                // when every channel is listening; channel 4 carries readings, the pairing
                // observable's elements are ignored so only its error or completion merges in, and
                // channels 2 and 3 are enabled but not read.
                Observable<Observable<byte[]>> readings = Observable.zip(channel1Observable, channel2Observable, channel3Observable, channel4Observable, new Func4<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> channel1Observable, Observable<byte[]> channel2Observable, Observable<byte[]> channel3Observable, Observable<byte[]> channel4Observable) {
                        return channel4Observable.mergeWith(doPair(device, connection, channel1Observable).ignoreElements());
                    }
                });

                // The timeout is applied after filtering, parsing and validation, so it fails the
                // stream when no accepted record arrives within the peripheral's reading interval;
                // the outer take(1) then ends everything after the first record.
                return readings.flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> readingObservable) {
                        return readingObservable;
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
                }).timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
            }
        }).take(1);

    }

    private Observable<byte[]> doPair(final RxBleDevice device, final RxBleConnection connection, final Observable<byte[]> channel1) {
        // The write result emits once, so zip pairs it with the first channel-1 notification and
        // then completes; later channel-1 frames are not checked.
        return Observable.zip(channel1, writeRxCharacteristic(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode(WRITE_UUID).toString(), PAIRING_VALUE), new Func2<byte[], byte[], byte[]>() {

            @Override
            public byte[] call(byte[] bytes, byte[] writeResult) {
                return bytes;
            }
        }).map(new Func1<byte[], byte[]>() {
            @Override
            public byte[] call(byte[] bytes) {
                return checkCrypto(bytes);
            }
        });

    }

    private byte[] checkCrypto(byte[] bytes) {
        // Arrays.equals requires identical length and content, so a reply with any extra or
        // changed byte throws, and the exception travels through the merge to end the reading
        // stream with an error.
        if (!Arrays.equals(CRYPTO_CHECK, bytes)) {
            throw new ChoiceMMedCryptoFailedException("Unexpected Crypto value", bytes);
        }
        return bytes;
    }


}
