// Stand-in for the Bluetooth radio and the devices in range: one health device in range.
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.Timeout;
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.internal.util.UUIDUtil;
import com.polidea.rxandroidble.scan.ScanRecord;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * Stands in for a Bluetooth LE health device in range of the radio ({@link StubBleClient}): its
 * advertisement, GATT table, bond and connection. What it answers is given by its
 * {@link StubDeviceScript}; it keeps every write it receives so a test can read what the app sent.
 */
public class StubBleDevice implements RxBleDevice {

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One thread runs all script calls, in the order of the events. */
    private static final Scheduler.Worker SCRIPT_THREAD = Schedulers.newThread().createWorker();

    /** A write to a characteristic (descriptor null) or to one of its descriptors. */
    public static final class Write {
        public final UUID characteristic;
        public final UUID descriptor;
        public final byte[] value;

        Write(UUID characteristic, UUID descriptor, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }
    }

    private final String macAddress;
    private final String name;
    private final BluetoothDevice bluetoothDevice;
    private final List<UUID> advertisedServices = new ArrayList<>(); // guarded by this
    private final Map<Integer, byte[]> manufacturerData = new LinkedHashMap<>(); // guarded by this
    private volatile boolean advertising = true;
    private final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private volatile StubDeviceScript script = new StubDeviceScript() {
    };
    /** The radio while in its range. */
    private volatile StubBleClient radio;
    /** Guarded by this; one at a time, as in the library. */
    private StubBleConnection connection;
    private final AtomicReference<RxBleConnectionState> state = new AtomicReference<>(RxBleConnectionState.DISCONNECTED);
    private final Subject<RxBleConnectionState, RxBleConnectionState> states =
            BehaviorSubject.create(RxBleConnectionState.DISCONNECTED).toSerialized();
    /** Guarded by this. */
    private int announcedBondState;
    /** Null: the device bonds at once (Just Works). */
    private volatile String pin;

    public StubBleDevice(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
        // The adapter keeps one per address: the app gets this same one.
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        Shadows.shadowOf(bluetoothDevice).setName(name);
        announcedBondState = bluetoothDevice.getBondState();
    }

    public void setScript(StubDeviceScript script) {
        this.script = script;
    }

    public synchronized StubBleDevice advertiseService(UUID service) {
        advertisedServices.add(service);
        return this;
    }

    public synchronized StubBleDevice setManufacturerData(int companyId, byte[] data) {
        manufacturerData.put(companyId, data.clone());
        return this;
    }

    /** Not advertising, it stays in range but scans do not find it. */
    public StubBleDevice setAdvertising(boolean advertising) {
        this.advertising = advertising;
        return this;
    }

    /** Adds a characteristic (and its service if new); give it a value to read with setValue. */
    public synchronized BluetoothGattCharacteristic addCharacteristic(UUID service, UUID characteristic, int properties) {
        BluetoothGattService s = null;
        for (BluetoothGattService known : services) {
            s = known.getUuid().equals(service) ? known : s;
        }
        if (s == null) {
            s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(s);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    /** Places the device bonded or not, as before the test: nothing is announced. */
    public synchronized void setBonded(boolean bonded) {
        announcedBondState = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        Shadows.shadowOf(bluetoothDevice).setBondState(announcedBondState);
    }

    /** The device bonds only with this PIN: the system asks the app for it and waits in BONDING. */
    public StubBleDevice requirePin(String pin) {
        this.pin = pin;
        return this;
    }

    /** Sends a notification or indication to every subscriber; false if none set it up. */
    public boolean notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = findCharacteristic(characteristic);
        if (c == null) {
            throw new IllegalArgumentException("No characteristic " + characteristic);
        }
        c.setValue(value.clone());
        StubBleConnection current = currentConnection();
        return current != null && current.deliver(characteristic, value);
    }

    /** The device drops the link: DISCONNECTED first, then the connection fails. */
    public void disconnect() {
        StubBleConnection current = currentConnection();
        if (current != null) {
            close(current, false);
        }
    }

    /** Every write, oldest first; a DEFAULT-mode notification setup writes 0x2902 too. */
    public List<Write> getWrites() {
        return new ArrayList<>(writes);
    }

    /** The advertisement as sent over the air: AD structures of length, type and data. */
    public synchronized byte[] getAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adStructure(out, 0x01, new byte[]{0x06}); // LE General Discoverable, no BR/EDR
        if (name != null) {
            adStructure(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream uuids16 = new ByteArrayOutputStream();
        ByteArrayOutputStream uuids128 = new ByteArrayOutputStream();
        for (UUID uuid : advertisedServices) {
            long msb = uuid.getMostSignificantBits();
            long lsb = uuid.getLeastSignificantBits();
            // A UUID on the base 0000xxxx-0000-1000-8000-00805f9b34fb is sent as its 2 bytes.
            if ((msb & 0xFFFF0000FFFFFFFFL) == 0x1000L && lsb == 0x800000805F9B34FBL) {
                littleEndian(uuids16, msb >>> 32, 2);
            } else {
                littleEndian(uuids128, lsb, 8);
                littleEndian(uuids128, msb, 8);
            }
        }
        if (uuids16.size() > 0) {
            adStructure(out, 0x03, uuids16.toByteArray());
        }
        if (uuids128.size() > 0) {
            adStructure(out, 0x07, uuids128.toByteArray());
        }
        for (Map.Entry<Integer, byte[]> e : manufacturerData.entrySet()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            littleEndian(data, e.getKey(), 2);
            data.write(e.getValue(), 0, e.getValue().length);
            adStructure(out, 0xFF, data.toByteArray());
        }
        return out.toByteArray();
    }

    /** Read by the library's own parser, so getBytes() gives the raw bytes. */
    public ScanRecord getScanRecord() {
        return new UUIDUtil().parseFromBytes(getAdvertisement());
    }

    private static void adStructure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static void littleEndian(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Robolectric's createBond bonds only if the shadow's createdBond is set (removeBond clears
     * it): setting it here, where the app takes the device to bond it, accepts every request.
     */
    @Override
    public BluetoothDevice getBluetoothDevice() {
        Shadows.shadowOf(bluetoothDevice).setCreatedBond(true);
        return bluetoothDevice;
    }

    @Override
    public RxBleConnectionState getConnectionState() {
        return state.get();
    }

    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return states.asObservable();
    }

    @Override
    public Observable<RxBleConnection> establishConnection(Context context, boolean autoConnect) {
        return establishConnection(autoConnect);
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {
        return establishConnection(autoConnect);
    }

    /**
     * Never completes; unsubscribing disconnects. Out of range or with the radio off it waits,
     * like a real attempt, until the app gives up.
     */
    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.defer(new Func0<Observable<RxBleConnection>>() {
            @Override
            public Observable<RxBleConnection> call() {
                final StubBleConnection c = new StubBleConnection(StubBleDevice.this);
                synchronized (StubBleDevice.this) {
                    if (connection != null) {
                        return Observable.error(new BleAlreadyConnectedException(macAddress));
                    }
                    connection = c;
                }
                setConnectionState(RxBleConnectionState.CONNECTING);
                StubBleClient r = radio;
                Observable<RxBleConnection> connected = r == null || !r.isRadioOn() ? Observable.<RxBleConnection>never()
                        : Observable.create(new Observable.OnSubscribe<RxBleConnection>() {
                    @Override
                    public void call(Subscriber<? super RxBleConnection> subscriber) {
                        setConnectionState(RxBleConnectionState.CONNECTED);
                        subscriber.onNext(c);
                        runScript(new Action0() {
                            @Override
                            public void call() {
                                script.onConnected(StubBleDevice.this);
                            }
                        });
                    }
                });
                return connected.mergeWith(c.<RxBleConnection>untilLost()).doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        close(c, true);
                    }
                });
            }
        });
    }

    synchronized StubBleConnection currentConnection() {
        return connection;
    }

    /** Ends c once: by the app (local) or by the device. */
    void close(StubBleConnection c, boolean local) {
        synchronized (this) {
            if (connection != c) {
                return;
            }
            connection = null;
        }
        if (local) {
            setConnectionState(RxBleConnectionState.DISCONNECTING);
        }
        setConnectionState(RxBleConnectionState.DISCONNECTED);
        c.lose(new BleDisconnectedException(macAddress));
    }

    private void setConnectionState(RxBleConnectionState newState) {
        if (state.getAndSet(newState) != newState) {
            states.onNext(newState);
        }
    }

    void setRadio(StubBleClient radio) {
        this.radio = radio;
    }

    boolean isAdvertising() {
        return advertising;
    }

    BluetoothDevice frameworkDevice() {
        return bluetoothDevice;
    }

    List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic c = null;
        for (BluetoothGattService s : services) {
            c = c != null ? c : s.getCharacteristic(uuid);
        }
        return c;
    }

    void characteristicWritten(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value.clone());
        writes.add(new Write(c.getUuid(), null, value.clone()));
    }

    void descriptorWritten(BluetoothGattDescriptor d, byte[] value) {
        d.setValue(value.clone());
        writes.add(new Write(d.getCharacteristic().getUuid(), d.getUuid(), value.clone()));
    }

    StubDeviceScript script() {
        return script;
    }

    void runScript(Action0 call) {
        SCRIPT_THREAD.schedule(call);
    }

    /** Announces a bond change (createBond, removeBond) as the system does, via BONDING. */
    void announceBondChange(Context context) {
        int now = bluetoothDevice.getBondState();
        int before;
        boolean askPin = false;
        synchronized (this) {
            before = announcedBondState;
            if (pin != null && now != BluetoothDevice.BOND_NONE && before != BluetoothDevice.BOND_BONDED) {
                // A new bond is held in BONDING until the PIN the app set matches the device's.
                boolean entered = Arrays.equals(pin.getBytes(StandardCharsets.UTF_8), Shadows.shadowOf(bluetoothDevice).getPin());
                now = entered ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_BONDING;
                Shadows.shadowOf(bluetoothDevice).setBondState(now);
                askPin = !entered && before == BluetoothDevice.BOND_NONE;
            }
            announcedBondState = now;
        }
        if (now == BluetoothDevice.BOND_BONDED && before == BluetoothDevice.BOND_NONE) {
            announceBond(context, BluetoothDevice.BOND_BONDING, before);
            before = BluetoothDevice.BOND_BONDING;
        }
        if (now != before) {
            announceBond(context, now, before);
        }
        if (askPin) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        }
    }

    private void announceBond(Context context, int bondState, int previous) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
