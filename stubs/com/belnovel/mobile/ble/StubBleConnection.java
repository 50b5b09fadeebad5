// Stand-in for the Bluetooth radio and the devices in range: a GATT link to one device.
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleCustomOperation;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Stands in for a GATT connection over the Bluetooth radio to a {@link StubBleDevice}: operations
 * act on its GATT table at once, then its script hears of them. Members the module never calls
 * throw UnsupportedOperationException.
 */
class StubBleConnection implements RxBleConnection {

    private static final UUID CCC = StubBleDevice.CLIENT_CHARACTERISTIC_CONFIG;
    private static final NotificationSetupMode DEFAULT = NotificationSetupMode.DEFAULT;

    private final StubBleDevice device;
    /** Emits no item; fails when the link is lost. */
    private final PublishSubject<Object> lost = PublishSubject.create();
    /** One per characteristic, as in the library, so each subscriber gets every notification. */
    private final Map<UUID, Subject<byte[], byte[]>> notifications = new HashMap<>();
    private boolean closed; // guarded by notifications

    StubBleConnection(StubBleDevice device) {
        this.device = device;
    }

    @SuppressWarnings("unchecked")
    <T> Observable<T> untilLost() {
        return (Observable<T>) (Observable<?>) lost; // safe: lost never emits an item
    }

    /** The link is gone: the connection and its notifications fail. */
    void lose(BleDisconnectedException error) {
        List<Subject<byte[], byte[]>> subjects;
        synchronized (notifications) {
            if (closed) {
                return;
            }
            closed = true;
            subjects = new ArrayList<>(notifications.values());
        }
        lost.onError(error);
        for (Subject<byte[], byte[]> s : subjects) {
            s.onError(error);
        }
    }

    boolean deliver(UUID characteristic, byte[] value) {
        Subject<byte[], byte[]> s;
        synchronized (notifications) {
            s = closed ? null : notifications.get(characteristic);
        }
        if (s != null) {
            s.onNext(value.clone());
        }
        return s != null;
    }

    /** Fails on a lost link, else emits the result and completes; only then tells the script. */
    private <T> Observable<T> operation(final Func0<T> result, final Action0 tell) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                T value;
                try {
                    synchronized (notifications) {
                        if (closed) {
                            throw new BleDisconnectedException(device.getMacAddress());
                        }
                    }
                    value = result.call();
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(value);
                subscriber.onCompleted();
                if (tell != null) {
                    device.runScript(tell);
                }
            }
        });
    }

    private BluetoothGattCharacteristic find(UUID uuid, BluetoothGattCharacteristic given) {
        BluetoothGattCharacteristic c = given != null ? given : device.findCharacteristic(uuid);
        if (c == null) {
            throw new BleCharacteristicNotFoundException(uuid);
        }
        return c;
    }

    @Override
    public Observable<RxBleDeviceServices> discoverServices() {
        return operation(new Func0<RxBleDeviceServices>() {
            @Override
            public RxBleDeviceServices call() {
                return new RxBleDeviceServices(device.getServices());
            }
        }, null);
    }

    @Override
    public Observable<RxBleDeviceServices> discoverServices(long timeout, TimeUnit unit) {
        // The timeout is ignored and discovery answers at once, unlike the library, which fails
        // discovery once the timeout passes.
        return discoverServices();
    }

    /** Needs no discovery first, as in the library. */
    @Override
    public Observable<BluetoothGattCharacteristic> getCharacteristic(final UUID uuid) {
        return operation(new Func0<BluetoothGattCharacteristic>() {
            @Override
            public BluetoothGattCharacteristic call() {
                return find(uuid, null);
            }
        }, null);
    }

    @Override
    public Observable<byte[]> readCharacteristic(UUID uuid) {
        return read(uuid, null);
    }

    @Override
    public Observable<byte[]> readCharacteristic(BluetoothGattCharacteristic c) {
        return read(c.getUuid(), c);
    }

    private Observable<byte[]> read(final UUID uuid, final BluetoothGattCharacteristic given) {
        return operation(new Func0<byte[]>() {
            @Override
            public byte[] call() {
                byte[] value = find(uuid, given).getValue();
                return value == null ? new byte[0] : value.clone();
            }
        }, null);
    }

    @Override
    public Observable<byte[]> writeCharacteristic(UUID uuid, byte[] value) {
        return write(uuid, null, value);
    }

    @Override
    public Observable<byte[]> writeCharacteristic(BluetoothGattCharacteristic c, byte[] value) {
        return write(c.getUuid(), c, value);
    }

    private Observable<byte[]> write(final UUID uuid, final BluetoothGattCharacteristic given, byte[] value) {
        final byte[] written = value.clone();
        return operation(new Func0<byte[]>() {
            @Override
            public byte[] call() {
                device.characteristicWritten(find(uuid, given), written);
                return written.clone();
            }
        }, new Action0() {
            @Override
            public void call() {
                device.script().onWrite(device, uuid, written.clone());
            }
        });
    }

    /** The script hears of a 0x2902 write that enables notifications or indications. */
    @Override
    public Observable<byte[]> writeDescriptor(final BluetoothGattDescriptor descriptor, byte[] value) {
        final byte[] written = value.clone();
        final boolean indication = Arrays.equals(written, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean enables = CCC.equals(descriptor.getUuid())
                && (indication || Arrays.equals(written, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        return operation(new Func0<byte[]>() {
            @Override
            public byte[] call() {
                device.descriptorWritten(descriptor, written);
                return written.clone();
            }
        }, !enables ? null : new Action0() {
            @Override
            public void call() {
                device.script().onNotificationsEnabled(device, descriptor.getCharacteristic().getUuid(), indication);
            }
        });
    }

    /** Finds the descriptor with the library's own lookup. */
    @Override
    public Observable<byte[]> writeDescriptor(UUID service, UUID characteristic, UUID descriptor, final byte[] value) {
        return new RxBleDeviceServices(device.getServices()).getDescriptor(service, characteristic, descriptor)
                .flatMap(new Func1<BluetoothGattDescriptor, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(BluetoothGattDescriptor d) {
                        return writeDescriptor(d, value);
                    }
                });
    }

    @Override public Observable<Observable<byte[]>> setupNotification(UUID u) { return setup(u, null, DEFAULT, false); }
    @Override public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic c) { return setup(c.getUuid(), c, DEFAULT, false); }
    @Override public Observable<Observable<byte[]>> setupNotification(UUID u, NotificationSetupMode m) { return setup(u, null, m, false); }
    @Override public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic c, NotificationSetupMode m) { return setup(c.getUuid(), c, m, false); }
    @Override public Observable<Observable<byte[]>> setupIndication(UUID u) { return setup(u, null, DEFAULT, true); }
    @Override public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic c) { return setup(c.getUuid(), c, DEFAULT, true); }
    @Override public Observable<Observable<byte[]>> setupIndication(UUID u, NotificationSetupMode m) { return setup(u, null, m, true); }
    @Override public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic c, NotificationSetupMode m) { return setup(c.getUuid(), c, m, true); }

    /**
     * Emits the shared stream, then waits for the link to be lost. The first setup writes 0x2902
     * and tells the script, but not in COMPAT mode: there the library leaves that to the app.
     */
    private Observable<Observable<byte[]>> setup(final UUID uuid, final BluetoothGattCharacteristic given,
                                                 final NotificationSetupMode mode, final boolean indication) {
        return Observable.defer(new Func0<Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> call() {
                final boolean[] enabled = new boolean[1]; // by this subscription
                return operation(new Func0<Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call() {
                        BluetoothGattCharacteristic c = find(uuid, given);
                        Subject<byte[], byte[]> s;
                        synchronized (notifications) {
                            // A stream once set up stays, and unsubscribing never writes the
                            // disable value to 0x2902, unlike the library, which disables
                            // notifications when the last subscriber leaves. A later setup of the
                            // other kind on the same characteristic reuses this stream, where the
                            // library gives an error for a notification and an indication
                            // together.
                            s = notifications.get(uuid);
                            if (s == null) {
                                s = PublishSubject.<byte[]>create().toSerialized();
                                notifications.put(uuid, s);
                                enabled[0] = mode != NotificationSetupMode.COMPAT;
                            }
                        }
                        if (enabled[0]) {
                            device.descriptorWritten(c.getDescriptor(CCC), indication
                                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        return s.asObservable();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (enabled[0]) {
                            device.script().onNotificationsEnabled(device, uuid, indication);
                        }
                    }
                }).concatWith(StubBleConnection.this.<Observable<byte[]>>untilLost());
            }
        });
    }

    @Override public Observable<BluetoothGattCharacteristic> writeCharacteristic(BluetoothGattCharacteristic c) { throw new UnsupportedOperationException(); }
    @Override public LongWriteOperationBuilder createNewLongWriteBuilder() { throw new UnsupportedOperationException(); }
    @Override public Observable<byte[]> readDescriptor(UUID s, UUID c, UUID d) { throw new UnsupportedOperationException(); }
    @Override public Observable<byte[]> readDescriptor(BluetoothGattDescriptor d) { throw new UnsupportedOperationException(); }
    @Override public Completable requestConnectionPriority(int p, long delay, TimeUnit unit) { throw new UnsupportedOperationException(); }
    @Override public Observable<Integer> readRssi() { throw new UnsupportedOperationException(); }
    @Override public Observable<Integer> requestMtu(int mtu) { throw new UnsupportedOperationException(); }
    @Override public int getMtu() { throw new UnsupportedOperationException(); }
    @Override public <T> Observable<T> queue(RxBleCustomOperation<T> operation) { throw new UnsupportedOperationException(); }
}
