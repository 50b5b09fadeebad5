/*
 * Reads blood pressure from the device. It connects without bonding first and discovers services,
 * then hands off to the inherited handleConnection for the pairing and verification exchange.
 * Measurement indications are set up with the explicit descriptor write from the parent class.
 * parseRecord decodes one indication into systolic, diastolic, heart rate and timestamp fields.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import rx.Observable;
import rx.functions.Func1;

class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {

    @Override
    protected Observable<Observable<byte[]>> registerForMeasurement(RxBleDevice device, RxBleConnection connection) {
        // Uses the variant that writes the indication descriptor itself instead of the library's
        // standard setup.
        return setupRxIndicationRaceCondition(device, connection, bluetoothPeripheral.getCharacteristic().toString());
    }

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {
                        return discoverRxServices(device, connection)
                                .flatMap(new Func1<RxBleDeviceServices, Observable<Record>>() {
                                    @Override
                                    public Observable<Record> call(RxBleDeviceServices rxBleDeviceServices) {
                                        return handleConnection(device, connection);
                                    }
                                });
                    }
                });
    }

    @Override
    Record parseRecord(byte[] rawData) {
        // Reads fixed offsets: UINT16 at 1, 3 and 11, and UINT32 at 7. rawData must be at least 13
        // bytes long for the last field to fit.
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(rawData, BluetoothGattCharacteristic.FORMAT_UINT16, 0x01));
        biometrics.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(rawData, BluetoothGattCharacteristic.FORMAT_UINT16, 0x03));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(rawData, BluetoothGattCharacteristic.FORMAT_UINT16, 0x0B));
        // The 32-bit value at offset 7 is passed to getDateFrom2010Offset to become the record
        // timestamp.
        biometrics.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(BLEStandard.Util.readBigDecimalFromCharacteristic(rawData, BluetoothGattCharacteristic.FORMAT_UINT32, 0x07)));

        return biometrics;
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(RxBleDevice device, RxBleConnection connection) {
        return registerForMeasurement(device, connection)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends Observable<byte[]>>>() {
                    @Override
                    public Observable<? extends Observable<byte[]>> call(Throwable throwable) {
                        // A disconnect during indication setup ends the stream quietly, so zip in
                        // handleConnection completes without output. Other errors still propagate.
                        return throwable instanceof BleDisconnectedException
                                ? Observable.<Observable<byte[]>>empty()
                                : Observable.<Observable<byte[]>>error(throwable);
                    }
                });
    }
}
