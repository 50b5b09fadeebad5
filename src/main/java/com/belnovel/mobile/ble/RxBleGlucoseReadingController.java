/*
 * Reads stored glucose readings from a peripheral over its RACP characteristic and turns them into
 * Records. After connecting, it writes a request for the number of stored records and reads the
 * count from the first indication whose first byte is 5. It then requests records whose sequence
 * number is at least the count minus 20, but never below 1. Measurement and context notifications
 * are gathered into maps keyed by sequence number until the next accepted RACP response, then
 * joined in sequence order, filtered by isValid and converted. The racpSubject field is the shared
 * end signal: setupRacpIndication pushes accepted responses into it, and the measurement, context
 * and RACP setup streams end on it.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.PublishSubject;

class RxBleGlucoseReadingController extends RxBleReadingController {

    /**
     * Used both for the commands written by writeCommand and for the indications read back, so
     * requests and responses travel over one characteristic.
     */
    static final String RACP_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("2A52").toString();

    /**
     * A PublishSubject keeps no replay, so a takeUntil(racpSubject) sees only pushes made after it
     * subscribes. The field is shared by every call on this controller, so one accepted response
     * ends all of the collection streams subscribed at that moment.
     */
    private final PublishSubject<byte[]> racpSubject = PublishSubject.create();

    /**
     * Sets two inherited delays for this controller: 300 for service discovery and 200 for
     * connectGatt.
     */
    RxBleGlucoseReadingController() {
        delayBeforeCallingDiscoverServicesInMs = 300;
        delayBeforeCallingConnectGatt = 200;
    }

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // takeLast buffers and emits only when handleConnection completes, so at most the last 20
        // Records arrive together at the end. Because nothing reaches timeout before that point,
        // the whole session must complete within getReadingTimeoutInterval seconds, or the stream
        // fails with a timeout error.
        return handleConnection(device)
                .takeLast(20)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
    }

    Observable<Record> handleConnection(final RxBleDevice device) {
        // On each connection the record request is written only after getNumberOfRecords has
        // emitted its single count, because the second flatMap subscribes to
        // recordsGreaterThanOrEqual only at that point.
        return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(final RxBleConnection connection) {
                return getNumberOfRecords(device, connection)
                        .flatMap(new Func1<Integer, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                            @Override
                            public Observable<BLEStandard.Glucose.GlucoseReading> call(Integer numReadings) {
                                // Example: with 50 stored records, records from sequence 30 on are
                                // requested. With 5 or 0 stored records the difference is
                                // negative, so max raises it to 1.
                                return recordsGreaterThanOrEqual(device, connection, Math.max(numReadings - 20, 1));
                            }
                        })
                        .map(new Func1<BLEStandard.Glucose.GlucoseReading, Record>() {
                            @Override
                            public Record call(BLEStandard.Glucose.GlucoseReading glucoseReading) {
                                return glucoseReading.toRecord(bluetoothPeripheral);
                            }
                        })
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                // This runs only when the stream completes normally. An error, or
                                // unsubscription by the downstream timeout, skips it.
                                triggerDisconnect();
                            }
                        });
            }
        });
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // Not used here
        return null;
    }

    Observable<Integer> getNumberOfRecords(final RxBleDevice device, final RxBleConnection connection) {
        // zip waits until both the RACP indication and the measurement notifications are set up,
        // then passes on only the RACP stream. The reading stream from setupMeasurement is never
        // subscribed here, so any readings on it are dropped.
        return setupRxIndication(device, connection, RACP_UUID)
                .zipWith(setupMeasurement(device, connection), new Func2<Observable<byte[]>, Observable<BLEStandard.Glucose.GlucoseReading>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> racpObservable, Observable<BLEStandard.Glucose.GlucoseReading> glucoseReadingObservable) {
                        return racpObservable;
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(final Observable<byte[]> racpObservable) {
                        // Nothing is emitted until the write emits. A failed write fails the
                        // count.
                        return Observable.combineLatest(racpObservable,
                                writeCommand(device, connection, BLEStandard.Glucose.RecordAccessControlPoint.getNumberOfStoredRecords()), new Func2<byte[], byte[], byte[]>() {
                                    @Override
                                    public byte[] call(byte[] bytes, byte[] writeResult) {
                                        return bytes;
                                    }
                                })
                                .filter(new Func1<byte[], Boolean>() {
                                    @Override
                                    public Boolean call(byte[] bytes) {
                                        // Only responses whose first byte is 5 are taken as the
                                        // count, and any other indication is skipped. An empty
                                        // array throws here and fails the count.
                                        return bytes[0] == 5;
                                    }
                                });
                    }
                })
                .map(new Func1<byte[], Integer>() {
                    @Override
                    public Integer call(byte[] bytes) {
                        // Reads an unsigned 16-bit value at offset 2, so the response needs at
                        // least 4 bytes. take(1) completes the stream after the first count and
                        // drops the RACP subscription.
                        return BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT16, 2).intValue();
                    }
                })
                .take(1);
    }

    private Observable<BLEStandard.Glucose.GlucoseReading> latestRecord(final RxBleDevice device, final RxBleConnection connection) {
        return sendCommand(device, connection, BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand());
    }

    private Observable<BLEStandard.Glucose.GlucoseReading> recordsGreaterThanOrEqual(final RxBleDevice device, final RxBleConnection connection, int sequenceId) {
        return sendCommand(device, connection, BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(sequenceId));
    }

    private Observable<BLEStandard.Glucose.GlucoseReading> sendCommand(final RxBleDevice device, final RxBleConnection connection, final byte[] command) {
        // The command is written only after setupReadingNotification has emitted, so notifications
        // are enabled before the peripheral starts answering. combineLatest passes readings on
        // once the write has emitted, and a reading that arrived before then is kept only as the
        // latest one.
        return setupReadingNotification(device, connection)
                .flatMap(new Func1<Observable<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> call(Observable<BLEStandard.Glucose.GlucoseReading> observable) {
                        return Observable.combineLatest(observable, writeCommand(device, connection, command),
                                new Func2<BLEStandard.Glucose.GlucoseReading, byte[], BLEStandard.Glucose.GlucoseReading>() {
                                    @Override
                                    public BLEStandard.Glucose.GlucoseReading call(BLEStandard.Glucose.GlucoseReading glucoseReading, byte[] bytes) {
                                       return glucoseReading;
                                    }
                                });
                    }
                });
    }

    /**
     * Write errors reach the callers' combineLatest, which fails with them.
     */
    private Observable<byte[]> writeCommand(RxBleDevice device, RxBleConnection connection, byte[] command) {
        return writeRxCharacteristic(device, connection, RACP_UUID, command);
    }

    private Observable<Observable<BLEStandard.Glucose.GlucoseReading>> setupReadingNotification(final RxBleDevice device, final RxBleConnection connection) {
        return Observable.zip(setupRacpIndication(device, connection), setupMeasurement(device, connection),
                new Func2<Observable<byte[]>, Observable<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> call(Observable<byte[]> racpObservable, Observable<BLEStandard.Glucose.GlucoseReading> glucoseReadingObservable) {
                        // The reading stream ends at the first accepted RACP response. doOnNext in
                        // setupRacpIndication pushes that response to racpSubject before it
                        // reaches take(1). The maps in setupMeasurement therefore complete first,
                        // and their readings pass through before takeUntil ends this stream. A
                        // RACPException on racpObservable reaches takeUntil as an error and fails
                        // the read.
                        return glucoseReadingObservable.takeUntil(racpObservable.take(1));
                    }
                });
    }

    /**
     * zip emits once both notification setups have emitted. The first characteristic's payloads
     * are parsed as Measurements and the second's as MeasurementContexts.
     */
    protected Observable<Observable<BLEStandard.Glucose.GlucoseReading>> setupMeasurement(RxBleDevice device, RxBleConnection connection) {
        return Observable.zip(setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A18").toString()),
                setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A34").toString()),
                new Func2<Observable<byte[]>, Observable<byte[]>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> call(Observable<byte[]> measurementObservable, Observable<byte[]> contextObservable) {
                        // toMap emits only when its source completes, so each source ends at the
                        // accepted RACP response. A duplicate sequence number keeps the last one
                        // received.
                        return Observable.zip(getMeasurement(measurementObservable.takeUntil(racpSubject)).toMap(new Func1<BLEStandard.Glucose.Measurement, Integer>() {
                                    @Override
                                    public Integer call(BLEStandard.Glucose.Measurement measurement) {
                                        return measurement.sequenceNumber;
                                    }
                                }),
                                getMeasurementContext(contextObservable.takeUntil(racpSubject)).toMap(new Func1<BLEStandard.Glucose.MeasurementContext, Integer>() {
                                    @Override
                                    public Integer call(BLEStandard.Glucose.MeasurementContext measurementContext) {
                                        return measurementContext.sequenceNumber;
                                    }
                                }),
                                new Func2<Map<Integer, BLEStandard.Glucose.Measurement>, Map<Integer, BLEStandard.Glucose.MeasurementContext>, List<BLEStandard.Glucose.GlucoseReading>>() {
                                    @Override
                                    public List<BLEStandard.Glucose.GlucoseReading> call(Map<Integer, BLEStandard.Glucose.Measurement> measurementMap, Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContextMap) {
                                        // This is called once, with both maps completed; a reading
                                        // is built for each measurement key.
                                        return generateGlucoseReadings(measurementMap, measurementContextMap);
                                    }
                                })
                                .flatMap(new Func1<List<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                                    @Override
                                    public Observable<BLEStandard.Glucose.GlucoseReading> call(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings) {
                                        // Turns the single sorted list back into one emission per
                                        // reading, so that isValid can drop readings one at a
                                        // time.
                                        return Observable.from(glucoseReadings);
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

    /**
     * The context is null when no context arrived with the same sequence number. The readings come
     * in sequence-number order.
     */
    @NonNull
    private List<BLEStandard.Glucose.GlucoseReading> generateGlucoseReadings(Map<Integer, BLEStandard.Glucose.Measurement> measurementMap, Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContextMap) {
        List<BLEStandard.Glucose.GlucoseReading> readings = new ArrayList<>();
        // Iterating a TreeMap copy yields ascending sequence numbers whatever order toMap used,
        // and contexts without a matching measurement are dropped. Example: measurements {3, 1}
        // and contexts {1, 7} give a reading for 1 with its context and a reading for 3 with null;
        // context 7 is not used.
        for (Integer sequenceNumber : new TreeMap<>(measurementMap).keySet()) {
            readings.add(new BLEStandard.Glucose.GlucoseReading(measurementMap.get(sequenceNumber), measurementContextMap.get(sequenceNumber)));
        }
        return readings;
    }

    protected Observable<BLEStandard.Glucose.Measurement> getMeasurement(Observable<byte[]> observable) {
        return observable.map(new Func1<byte[], BLEStandard.Glucose.Measurement>() {
            @Override
            public BLEStandard.Glucose.Measurement call(byte[] bytes) {
                // Each notification gets a new Measurement, so map entries never share one object.
                BLEStandard.Glucose.Measurement measurement = new BLEStandard.Glucose.Measurement();
                // parse fills measurement in place.
                BLEStandard.Glucose.Measurement.parse(bytes, measurement);
                return measurement;
            }
        });
    }

    protected Observable<BLEStandard.Glucose.MeasurementContext> getMeasurementContext(Observable<byte[]> observable) {
        return observable.map(new Func1<byte[], BLEStandard.Glucose.MeasurementContext>() {
            @Override
            public BLEStandard.Glucose.MeasurementContext call(byte[] bytes) {
                // As in getMeasurement, each payload gets its own context object, which parse
                // fills.
                BLEStandard.Glucose.MeasurementContext context = new BLEStandard.Glucose.MeasurementContext();
                BLEStandard.Glucose.MeasurementContext.parse(bytes, context);
                return context;
            }
        });
    }

    private Observable<Observable<byte[]>> setupRacpIndication(RxBleDevice device, RxBleConnection connection) {
        // takeUntil at the end completes this setup stream once an accepted response has been
        // pushed to racpSubject. Only record requests go through this check; the count request in
        // getNumberOfRecords uses the raw indication.
        return setupRxIndication(device, connection, RACP_UUID)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable
                                .map(new Func1<byte[], byte[]>() {
                                    @Override
                                    public byte[] call(byte[] bytes) {
                                        // bytes[3] decides the outcome, so the array needs at
                                        // least 4 bytes. Values 1 and 6 pass on. Every other
                                        // value, whether listed or not, throws a RACPException
                                        // carrying the array, which fails this stream.
                                        switch (bytes[3]) {
                                            case 1:
                                            case 6:
                                                return bytes;
                                            case 2:
                                                throw new RACPException("Op Code not supported", bytes);
                                            case 3:
                                                throw new RACPException("Invalid operator", bytes);
                                            case 4:
                                                throw new RACPException("Operator not supported", bytes);
                                            case 5:
                                                throw new RACPException("Invalid Operand", bytes);
                                            case 7:
                                                throw new RACPException("Abort unsuccessful", bytes);
                                            case 8:
                                                throw new RACPException("Procedure not completed", bytes);
                                            case 9:
                                                throw new RACPException("Operand not supported", bytes);
                                            default:
                                                throw new RACPException("Unknown Exception", bytes);
                                        }
                                    }
                                })
                                .doOnNext(new Action1<byte[]>() {
                                    @Override
                                    public void call(byte[] bytes) {
                                        // This push comes before the response moves downstream. It
                                        // ends the measurement and context collections in
                                        // setupMeasurement and the setup stream below.
                                        racpSubject.onNext(bytes);
                                    }
                                });
                    }
                })
                .takeUntil(racpSubject);
    }
}
