/*
 * Reads weight records from a scale over two back-to-back GATT connections. The first connection
 * is handled at once. A second is opened two seconds after the first stream completes, and any
 * error on it becomes an empty completion. setupIndications and parseRecord override inherited
 * hooks: one enables measurement and battery indications but hands on only the measurement stream,
 * the other turns a payload into a Weight.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

class RxBleWelchAllynScaleReadingController extends RxBleWelchAllynReadingController {

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // concatWith subscribes to the second connection only after the first connection's record
        // stream completes, so the two never overlap; a failure on the first still ends the whole
        // stream with that error and the second is never opened.
        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(RxBleConnection connection) {
                return handleConnection(device, connection);

            }
        }).concatWith(handleSecondConnection(device).onErrorResumeNext(Observable.<Record>empty()));
    }

    Observable<Record> handleSecondConnection(final RxBleDevice device) {

        // delaySubscription holds back the connect attempt itself for two seconds after
        // subscription, which here is the moment the first connection's stream has completed.
        return connectRxGatt(device, false).delaySubscription(2, TimeUnit.SECONDS).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(RxBleConnection connection) {
                return handleConnection(device, connection);
            }
        });
    }


    @Override
    Record parseRecord(byte[] bytes) {

        // The weight is a FORMAT_FLOAT value starting at byte offset 1 and the time a
        // FORMAT_UINT32 at offset 5, so a payload needs at least nine bytes; byte 0 is not read
        // here.
        BigDecimal weightValue = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_FLOAT, 1, false);
        BigDecimal time = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT32, 5, false);

        Weight weight = new Weight(bluetoothPeripheral);
        weight.setWeight(weightValue);
        // The raw time counter is turned into a date by the base controller's helper, not used as
        // an epoch time directly.
        weight.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(time));

        return weight;

    }

    protected Observable<Observable<byte[]>> registerForBattery(RxBleDevice device, RxBleConnection connection) {
        return setupRxIndication(device, connection, BaseWelchAllynController.WELCH_ALLYN_BATTERY_CHARACTERISTIC);
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice device, final RxBleConnection connection) {
        // zip waits until both the measurement and the battery indication setups have each emitted
        // their stream, then passes on only the measurement one; battery indications are enabled
        // but their data is not read further here.
        return Observable.zip(registerForMeasurement(device, connection), registerForBattery(device, connection), new Func2<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> measurementObservable, Observable<byte[]> batteryObservable) {
                        return measurementObservable;
                    }
                }
        ).takeUntil(disconnectSubject).onErrorResumeNext(new Func1<Throwable, Observable<? extends Observable<byte[]>>>() {
            @Override
            public Observable<? extends Observable<byte[]>> call(Throwable throwable) {
                // A disconnect error ends the stream as a normal completion, matching the
                // takeUntil on disconnectSubject; any other error is passed on unchanged.
                if (throwable instanceof BleDisconnectedException) {
                    return Observable.empty();
                }
                return Observable.error(throwable);
            }
        });
    }

}
