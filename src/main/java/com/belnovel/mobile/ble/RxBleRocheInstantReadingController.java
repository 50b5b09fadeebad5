/*
 * Reads glucose readings that a meter pushes as notifications on the 16-bit characteristic 2A18.
 * Each notification stream is parsed by the inherited getMeasurement into measurements. Each
 * measurement is wrapped in a reading that has no context, and only valid readings are kept.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Observable;
import rx.functions.Func1;

class RxBleRocheInstantReadingController extends RxBleGlucoseReadingController {

    @Override
    protected Observable<Observable<BLEStandard.Glucose.GlucoseReading>> setupMeasurement(RxBleDevice device, RxBleConnection connection) {
        // The outer observable emits one inner stream per notification setup. Both maps work on
        // that inner stream, so the notification subscription itself is left unchanged.
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A18").toString())
                .map(new Func1<Observable<byte[]>, Observable<BLEStandard.Glucose.Measurement>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.Measurement> call(Observable<byte[]> observable) {
                        return getMeasurement(observable);
                    }
                })
                .map(new Func1<Observable<BLEStandard.Glucose.Measurement>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> call(Observable<BLEStandard.Glucose.Measurement> measurementObservable) {
                        return measurementObservable
                                .map(new Func1<BLEStandard.Glucose.Measurement, BLEStandard.Glucose.GlucoseReading>() {
                                    @Override
                                    public BLEStandard.Glucose.GlucoseReading call(BLEStandard.Glucose.Measurement measurement) {
                                        // The second argument is null because no context data is
                                        // paired with the measurement here.
                                        return new BLEStandard.Glucose.GlucoseReading(measurement, null);
                                    }
                                })
                                .filter(new Func1<BLEStandard.Glucose.GlucoseReading, Boolean>() {
                                    @Override
                                    public Boolean call(BLEStandard.Glucose.GlucoseReading glucoseReading) {
                                        return glucoseReading.isValid();
                                    }
                                });
                    }
                });
    }

}
