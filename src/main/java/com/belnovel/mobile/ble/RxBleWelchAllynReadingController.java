/*
 * Runs the vendor reading session. Measurement indications and pairing indications are set up
 * together, and a verification code derived from the session password and a device random number
 * is written. After a 500 ms pause, the time offset is written while measurement bytes stream in.
 * Raw bytes are validated, parsed into records and validated again. The stream ends on a 2-second
 * gap between indications, on disconnectSubject, or on a per-record reading timeout.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.belnovel.mobile.ble.exceptions.WelchAllynVerificationFailedException;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

abstract class RxBleWelchAllynReadingController extends RxBleWelchAllynController {

    Observable<Record> handleConnection(final RxBleDevice device, final RxBleConnection connection) {
        // zip waits until both indication setups have emitted once, and pairs only those first
        // emissions.
        return Observable.zip(setupIndications(device, connection), registerForPairing(device, connection),
                new Func2<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(final Observable<byte[]> measurementObservable, Observable<byte[]> pairingObservable) {
                        return sendVerification(device, connection, pairingObservable)
                                .delay(500, TimeUnit.MILLISECONDS)
                                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>() {
                                    @Override
                                    public Observable<? extends byte[]> call(Throwable throwable) {
                                        // A disconnect while sending verification is reported as a
                                        // verification failure, since it happens before any
                                        // reading arrives.
                                        return throwable instanceof BleDisconnectedException
                                                ? Observable.<byte[]>error(new WelchAllynVerificationFailedException())
                                                : Observable.<byte[]>error(throwable);
                                    }
                                })
                                .flatMap(new Func1<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(byte[] success) {
                                        // Time is written only after a successful verification
                                        // write. Its bytes are ignored, so only measurement bytes
                                        // continue.
                                        return measurementObservable.mergeWith(writeTime(device, connection).ignoreElements());
                                    }
                                });
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends Observable<byte[]>>>() {
                    @Override
                    public Observable<? extends Observable<byte[]>> call(Throwable throwable) {
                        // A disconnect anywhere in setup or verification ends the session with no
                        // records instead of an error.
                        return throwable instanceof BleDisconnectedException
                                ? Observable.<Observable<byte[]>>empty()
                                : Observable.<Observable<byte[]>>error(throwable);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable
                                .timeout(new Func1<byte[], Observable<Long>>() {
                                    @Override
                                    public Observable<Long> call(byte[] bytes) {
                                        return Observable.timer(2, TimeUnit.SECONDS).doOnCompleted(new Action0() {
                                            @Override
                                            public void call() {
                                                BluetoothController.Log.i("Did not receive readings for more than 2 seconds");
                                                triggerDisconnect();
                                            }
                                        });
                                    }
                                }, Observable.<byte[]>empty());
                    }
                })
                .takeUntil(disconnectSubject)
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        return isValidBytes(bytes);
                    }
                })
                .map(new Func1<byte[], Record>() {
                    @Override
                    public Record call(byte[] rawData) {
                        return parseRecord(rawData);
                    }
                })
                .filter(new Func1<Record, Boolean>() {
                    @Override
                    public Boolean call(Record record) {
                        return isValidRecord(record);
                    }
                })
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }

    abstract Observable<Observable<byte[]>> setupIndications(RxBleDevice device, RxBleConnection connection);

    protected Observable<byte[]> sendVerification(final RxBleDevice device, final RxBleConnection connection, Observable<byte[]> pairingObservable) {
        // The password stream emits once, so zip takes only the first random-number packet, writes
        // one verification and then completes.
        return Observable.zip(getPasswordFromSession(device), getRandomNumber(pairingObservable),
                new Func2<byte[], byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] password, byte[] rNumber) {
                        return createVerificationCode(password, rNumber);
                    }
                })
                .flatMap(new Func1<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(byte[] welchAllynVerification) {
                        return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, welchAllynVerification);
                    }
                });
    }

    Observable<byte[]> getPasswordFromSession(RxBleDevice device) {
        // Observable.just reads the session password when this method is called, not when the
        // stream is subscribed.
        return Observable.just(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, device))
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] password) {
                        BluetoothController.Log.i("Password from session");
                    }
                });
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        // Reports this controller's operation mode as READ.
        return BluetoothController.ControllerMode.READ;
    }
}
