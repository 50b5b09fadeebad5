/*
 * Sets a device's clock through one custom characteristic and produces no Record.
 * prepareRxConnection bonds, connects and runs writeTime. Notifications from writeTime are turned
 * into empty streams, and its completion triggers a disconnect. writeTime enables notifications
 * before configureAndWriteTime sends a configuration request and then the date-time payload.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.Calendar;
import java.util.GregorianCalendar;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;

class TrueMetrixRxScanningController extends RxBleScanningController {

    private static final int CONFIGURATION_REQUEST_OPERATOR = 0x0B;
    private static final int SET_DATE_TIME_OPERAND = 0x01;
    private static final int DATE_TIME_OPCODE = 0x07;
    protected static final String TRUE_METRIX_CUSTOM_SERVICE = "00A215BD-9B02-4E5A-9A65-98F1095F4755";
    protected static final String TRUE_METRIX_CUSTOM_CHARACTERISTIC = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return createRxBond( device)
                .flatMap(new Func1<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> call(RxBleDevice bleDevice) {
                        return connectRxGatt(bleDevice, false);
                    }
                })
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call(RxBleConnection connection) {
                        // Each notification becomes an empty stream, so subscribers see only
                        // completion. doOnCompleted runs once writeTime's take(1) ends, so the
                        // disconnect follows a finished exchange and is not triggered by an error.
                        return writeTime(device, connection)
                                .flatMap(new Func1<byte[], Observable<Record>>() {
                                    @Override
                                    public Observable<Record> call(byte[] bytes) {
                                        return Observable.empty();
                                    }
                                }).doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        triggerDisconnect();
                                    }
                                });
                    }
                });

    }

    private Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        return setupRxNotification(device, connection, TRUE_METRIX_CUSTOM_CHARACTERISTIC)
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> byteObservable) {
                        // zip subscribes to the notification stream before it starts the writes,
                        // so a reply sent during them is not missed. It emits only once both a
                        // notification and the second write's result have arrived, keeping the
                        // notification bytes. The following take(1) stops after that first pair.
                        return Observable.zip(byteObservable, configureAndWriteTime(device, connection), new Func2<byte[], byte[], byte[]>() {
                            @Override
                            public byte[] call(byte[] bytes, byte[] writeResult) {
                                return bytes;
                            }
                        });
                    }
                })
                .take(1);
    }

    private Observable<byte[]> configureAndWriteTime(final RxBleDevice device, final RxBleConnection connection) {
        // flatMap chains the writes, so the date-time payload is sent only after the two-byte
        // configuration request has been written. If the first write fails, the second is skipped.
        return writeRxCharacteristic(device, connection, TRUE_METRIX_CUSTOM_CHARACTERISTIC, new byte[]{CONFIGURATION_REQUEST_OPERATOR, SET_DATE_TIME_OPERAND})
                .flatMap(new Func1<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(byte[] bytes) {
                        return writeRxCharacteristic(device, connection, TRUE_METRIX_CUSTOM_CHARACTERISTIC, configureTimeInCharacteristic());
                    }
                });
    }

    private byte[] configureTimeInCharacteristic() {
        // A new GregorianCalendar holds the current time in the default time zone, so the device
        // takes the phone's local clock.
        Calendar calendar = new GregorianCalendar();
        // Seven bytes: the opcode, the year modulo 100, the month made 1-based from Calendar's
        // 0-based MONTH (January's 0 becomes 1), then day, 24-hour hour, minute and second.
        return new byte[]{
                DATE_TIME_OPCODE,
                (byte) (calendar.get(Calendar.YEAR) % 100),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)};
    }

}
