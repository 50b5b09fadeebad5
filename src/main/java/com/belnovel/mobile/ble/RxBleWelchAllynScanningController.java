/*
 * Runs a pairing handshake with a device in scan mode and emits no records. After connecting and
 * discovering services, it enables pairing and measurement indications and waits for a password
 * frame on the pairing stream. It then writes an account ID, builds a verification code from the
 * password and a random value, and writes the code. Finally it writes the time and a disconnect
 * command before triggering a disconnect. The password is stored as session data keyed by the
 * device's MAC address, and every command write goes to the same pairing characteristic.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

class RxBleWelchAllynScanningController extends RxBleWelchAllynController {


    @Override
    protected boolean isCorrectName(String name) {
        // Narrows the inherited name check: the name must also start with the character "1", so
        // devices the base check accepts but that don't match are skipped in this mode.
        return super.isCorrectName(name) && name.startsWith("1");
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // Returns null because this controller never emits records, so no payload needs parsing.
        return null;
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }


    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(final RxBleConnection connection) {
                // The timeout wraps everything from service discovery onward, not the connect
                // step, so a handshake that stalls longer than the peripheral's reading interval
                // fails with a timeout error; mapping the discovered services back to the
                // connection keeps every later step on the same link.
                return discoverRxServices(device, connection).map(new Func1<RxBleDeviceServices, RxBleConnection>() {
                    @Override
                    public RxBleConnection call(RxBleDeviceServices rxBleDeviceServices) {
                        return connection;
                    }
                }).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {
                        return doPairing(device, connection).flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] bytes) {
                                // The time is written only after the verification-code write has
                                // emitted, keeping the handshake steps strictly in order.
                                return writeTime(device, connection);
                            }
                        }).flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] bytes) {
                                // The disconnect command is written last, and triggerDisconnect
                                // runs only once that write observable completes; the following
                                // flatMap turns its result into an empty stream so nothing reaches
                                // callers.
                                return writeDisconnect(device, connection).doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        triggerDisconnect();
                                    }
                                });

                            }
                        }).flatMap(new Func1<byte[], Observable<Record>>() {
                            @Override
                            public Observable<Record> call(byte[] bytes) {
                                return Observable.empty();
                            }
                        });
                    }
                }).timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
            }
        });
    }


    private Observable<byte[]> doPairing(final RxBleDevice device, final RxBleConnection connection) {
        // take(1) ends pairing after the first verification-code write result, so a later password
        // frame on the same stream does not start a second handshake.
        return setupIndications(device, connection).flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
            @Override

            public Observable<byte[]> call(Observable<byte[]> pairing) {
                return getVerificationCode(device, connection, pairing).flatMap(new Func1<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(byte[] verificationCode) {
                        return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, verificationCode);
                    }
                });
            }
        }).take(1);


    }

    Observable<Observable<byte[]>> setupIndications(final RxBleDevice device, final RxBleConnection connection) {
        // zip emits once both indication setups have produced their stream; only the pairing
        // stream is passed on, while measurement indications are enabled but not read in this
        // mode.
        return Observable.zip(registerForPairing(device, connection), registerForMeasurement(device, connection), new Func2<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {

            @Override
            public Observable<byte[]> call(Observable<byte[]> pairingObservable, Observable<byte[]> measurementObservable) {
                return pairingObservable;
            }

        });
    }

    private Observable<byte[]> getVerificationCode(final RxBleDevice device, final RxBleConnection connection, final Observable<byte[]> pairing) {
        return getPassword(pairing).flatMap(new Func1<byte[], Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(final byte[] password) {

                // combineLatest subscribes to the random-number stream and the account-ID write
                // together, only after the password has arrived, and yields a code once each has
                // emitted at least once; the account-ID response itself is not used in the code.
                return Observable.combineLatest(getRandomNumber(pairing), writeAccountID(device, connection), new Func2<byte[], byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] random, byte[] accountResponse) {
                        return createVerificationCode(password, random);
                    }
                });
            }
        });

    }

    Observable<byte[]> getPassword(Observable<byte[]> pairing) {
        return pairing.
                filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        // Only frames whose first byte is the password command pass, and the
                        // command byte is then stripped, so a frame {command, p1, p2} yields the
                        // password {p1, p2}.
                        return ((byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_PASSWORD == bytes[0]);
                    }
                }).
                map(new Func1<byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] bytes) {
                        return Arrays.copyOfRange(bytes, 1, bytes.length);
                    }
                }).
                doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] password) {
                        // A fresh map holding only the password is passed to setSessionData for
                        // this device's MAC address.
                        ConcurrentHashMap<String, Object> overwriteAllSessionData = new ConcurrentHashMap<>();
                        overwriteAllSessionData.put("password", password);
                        getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(), overwriteAllSessionData);
                    }
                }).
                doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        BluetoothController.Log.i("Got Password");
                    }
                });


    }

    Observable<byte[]> writeAccountID(final RxBleDevice device, final RxBleConnection connection) {

        // A fixed five-byte account ID sent to the pairing characteristic; the same bytes are
        // written on every pairing.
        byte[] accountId = new byte[]{0x21, (byte) 0xba, (byte) 0x43, (byte) 0xdc, (byte) 0x65};
        return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, accountId);

    }

    Observable<byte[]> writeDisconnect(final RxBleDevice device, final RxBleConnection connection) {
        byte[] enableDisconnectBytes = new byte[]{BaseWelchAllynController.WELCH_ALLYN_COMMAND_DISCONNECT};
        // takeUntil completes this write stream when disconnectSubject fires, so a link dropped by
        // the device after the command still lets the chain complete and reach triggerDisconnect.
        return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, enableDisconnectBytes).takeUntil(disconnectSubject);
    }


}
