/*
 * Holds the device-specific steps for this vendor: subscribing to the pairing and measurement
 * characteristics, and extracting the random number from pairing packets. It also builds the
 * verification code and writes the time offset. Subclasses combine these in a fixed order: pairing
 * indication, random number, verification write, then measurements and time. The indication setup
 * here turns on indications by writing the descriptor explicitly after the library's compat-mode
 * setup.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

abstract class RxBleWelchAllynController extends RxBleController {

    RxBleWelchAllynController() {
        // Adds a 200 ms pause before service discovery for these devices.
        this.delayBeforeCallingDiscoverServicesInMs = 200;
    }

    protected Observable<Observable<byte[]>> registerForPairing(RxBleDevice device, RxBleConnection connection) {
        return setupRxIndicationRaceCondition(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ);
    }

    protected Observable<Observable<byte[]>> registerForMeasurement(RxBleDevice device, RxBleConnection connection) {
        // The default measurement subscription uses the standard indication setup. Subclasses may
        // override it with the race-condition variant below.
        return setupRxIndication(device, connection, bluetoothPeripheral.getCharacteristic().toString());
    }

    protected Observable<byte[]> getRandomNumber(Observable<byte[]> pairingObservable) {
        return pairingObservable.filter(new Func1<byte[], Boolean>() {
            @Override
            public Boolean call(byte[] bytes) {
                // Only packets whose first byte is 0xA1 (-95 signed) carry the random number,
                // and that lead byte is stripped. An empty packet throws here and errors the
                // stream.
                return (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_RANDOM_NUMBER == bytes[0];
            }
        })
                .map(new Func1<byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] bytes) {
                        return Arrays.copyOfRange(bytes, 1, bytes.length);
                    }
                })
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        BluetoothController.Log.i("Got random number");
                        BluetoothController.Log.d(bytes);
                    }
                });
    }

    protected byte[] createVerificationCode(byte[] password, byte[] rNumber) {
        // Builds 5 bytes: the verify command, then the first four password bytes XORed with the
        // first four random-number bytes. Example: password 01 02 03 04 with random 10 20 30 40
        // gives 11 22 33 44 after the command byte. Both arrays need at least four bytes or an
        // index exception is thrown.
        return new byte[]{BaseWelchAllynController.WELCH_ALLYN_COMMAND_VERIFY,
                (byte) (password[0] ^ rNumber[0]),
                (byte) (password[1] ^ rNumber[1]),
                (byte) (password[2] ^ rNumber[2]),
                (byte) (password[3] ^ rNumber[3])

        };
    }

    protected Observable<byte[]> writeTime(RxBleDevice device, RxBleConnection connection) {
        // Writes the value from getTimeOffset to the same pairing write characteristic used for
        // verification.
        return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, BaseWelchAllynController.getTimeOffset());
    }

    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection connection, String characteristicUUID) {
        // Looks up the characteristic by UUID and then delegates to the overload below, so the
        // lookup must succeed first.
        return findRxCharacteristic(connection, UUID.fromString(characteristicUUID))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndicationRaceCondition(device, connection, characteristic);
                    }
                });
    }

    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // COMPAT mode makes the library subscribe locally without writing the client configuration
        // descriptor. That is why the 2902 descriptor is written explicitly below, after a 100 ms
        // delay.
        return connection.setupIndication(characteristic, NotificationSetupMode.COMPAT)
                .delay(100, TimeUnit.MILLISECONDS)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                        // combineLatest emits nothing until the descriptor write has emitted once.
                        // It then passes each notification through and discards the write result.
                        // If several notifications arrive before the write completes, only the
                        // latest of them is emitted.
                        return Observable.combineLatest(
                                getNotificationFromObservable(device, connection, characteristic, observable),
                                writeRxDescriptor(device, connection, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                                        .doOnNext(new Action1<byte[]>() {
                                            @Override
                                            public void call(byte[] bytes) {
                                                BluetoothController.Log.i("Indications set up for: " + characteristic.getUuid().toString());
                                            }
                                        }),
                                new Func2<byte[], byte[], byte[]>() {
                                    @Override
                                    public byte[] call(byte[] notification, byte[] success) {
                                        return notification;
                                    }
                                }
                        );
                    }
                });
    }
}
