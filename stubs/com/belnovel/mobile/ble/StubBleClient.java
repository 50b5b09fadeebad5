// Stand-in for the Bluetooth radio and the devices in range: the RxBleClient side (radio).
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.internal.scan.RxBleInternalScanResult;
import com.polidea.rxandroidble.scan.ScanCallbackType;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanRecord;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Stands in for the Bluetooth radio and the devices in its range ({@link StubBleDevice}), as the
 * RxBleClient given to BluetoothManager.setTestingInstance.
 */
public class StubBleClient extends RxBleClient {

    static final long SCAN_PERIOD_MS = 100;
    private static final int RSSI = -60;

    private volatile State state = State.READY;
    private final Subject<State, State> stateChanges = PublishSubject.<State>create().toSerialized();
    /** By MAC address, in range or not. */
    private final ConcurrentMap<String, StubBleDevice> known = new ConcurrentHashMap<>();
    private final List<StubBleDevice> inRange = new CopyOnWriteArrayList<>();
    private final Subscription bondWatch;

    /**
     * Robolectric's createBond broadcasts nothing and has no callback, so the radio looks for
     * bond changes every 50 ms and broadcasts them to context, as the system does.
     */
    public StubBleClient(final Context context) {
        bondWatch = Observable.interval(50, TimeUnit.MILLISECONDS, Schedulers.computation()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long tick) {
                for (StubBleDevice device : known.values()) {
                    device.announceBondChange(context);
                }
            }
        });
    }

    /** Stops the bond watch; a radio that is done with sends nothing more. */
    public void close() {
        bondWatch.unsubscribe();
    }

    /** Brings a device into range. */
    public void addDevice(StubBleDevice device) {
        known.put(device.getMacAddress(), device);
        inRange.remove(device);
        inRange.add(device);
        device.setRadio(this);
    }

    /** Out of range, a device loses its connection; the app still knows it. */
    public void removeDevice(StubBleDevice device) {
        inRange.remove(device);
        device.setRadio(null);
        device.disconnect();
    }

    /** With the adapter off, every connection is lost. */
    public void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        stateChanges.onNext(newState);
        if (!isRadioOn()) {
            for (StubBleDevice device : inRange) {
                device.disconnect();
            }
        }
    }

    boolean isRadioOn() {
        return state != State.BLUETOOTH_NOT_ENABLED && state != State.BLUETOOTH_NOT_AVAILABLE;
    }

    @Override
    public State getState() {
        return state;
    }

    /** Changes only: the module adds the current state. */
    @Override
    public Observable<State> observeStateChanges() {
        return stateChanges.asObservable();
    }

    /** An address never placed gets a device out of range. */
    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        StubBleDevice device = known.get(macAddress);
        if (device == null) {
            known.putIfAbsent(macAddress, new StubBleDevice(macAddress, null));
            device = known.get(macAddress);
        }
        return device;
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        Set<RxBleDevice> bonded = new HashSet<>();
        for (StubBleDevice device : known.values()) {
            if (device.frameworkDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded.add(device);
            }
        }
        return bonded;
    }

    /**
     * Until unsubscribed, every SCAN_PERIOD_MS, reports each advertising device in range that
     * matches a filter (no filter: all), so devices placed later are found too.
     */
    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, final ScanFilter... filters) {
        return Observable.interval(0, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .concatMap(new Func1<Long, Observable<ScanResult>>() {
                    @Override
                    public Observable<ScanResult> call(Long tick) {
                        return Observable.from(scanOnce(filters));
                    }
                });
    }

    private List<ScanResult> scanOnce(ScanFilter[] filters) {
        List<ScanResult> results = new ArrayList<>();
        for (StubBleDevice device : inRange) {
            if (state != State.READY || !device.isAdvertising()) {
                continue;
            }
            ScanRecord record = device.getScanRecord();
            long now = SystemClock.elapsedRealtimeNanos();
            // The library's own filter decides.
            RxBleInternalScanResult seen = new RxBleInternalScanResult(device.frameworkDevice(), RSSI, now, record,
                    ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES);
            boolean matches = filters == null || filters.length == 0;
            for (int i = 0; !matches && i < filters.length; i++) {
                matches = filters[i].matches(seen);
            }
            if (matches) {
                results.add(new ScanResult(device, RSSI, now, ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, record));
            }
        }
        return results;
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException();
    }
}
