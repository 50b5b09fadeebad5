/*
 * Discovers nearby BLE peripherals and turns each raw advertisement into one result per configured
 * peripheral that it matches. Both public scans go through createScanObservable, which builds the
 * platform scan filters from the peripherals' service UUIDs and optional manufacturer data. It
 * then fans each raw ScanResult out through mapToPeripheralResult. The lastSeenTimes map is shared
 * by both scans and keyed by MAC address. Foreground scans only record sightings, while background
 * scans also use the map to drop repeat sightings of the same device.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;
import android.support.annotation.VisibleForTesting;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

class RxBlePeripheralScanner {

    /**
     * Last scan time in milliseconds for each MAC address. It is a ConcurrentHashMap because scan
     * callbacks from both scan modes write to it.
     */
    private Map<String, Long> lastSeenTimes;

    private ScanSettings backgroundScanSettings;

    private ScanSettings foregroundScanSettings;

    private final RxBleClient client;

    RxBlePeripheralScanner(RxBleClient client) {
        lastSeenTimes = new ConcurrentHashMap<>();
        // Background scans use balanced power. Foreground scans use low latency for faster
        // discovery. Both report every matching advertisement, not just the first or the lost
        // ones.
        backgroundScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        foregroundScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

        this.client = client;
    }

    public Observable<PeripheralScanResult> scanInForeground(BluetoothPeripheral peripheral) {
        // Records each sighting but never filters, so a later background scan treats this device
        // as recently seen.
        return createScanObservable(foregroundScanSettings, Collections.singleton(peripheral)).doOnNext(new Action1<PeripheralScanResult>() {
            @Override
            public void call(PeripheralScanResult scanResult) {
                lastSeenTimes.put(scanResult.getDevice().getMacAddress(), scanResult.getScanTime());
            }
        });
    }

    public Observable<PeripheralScanResult> scanInBackground(Collection<BluetoothPeripheral> peripherals) {
        return createScanObservable(backgroundScanSettings, peripherals)
                .filter(new Func1<PeripheralScanResult, Boolean>() {
                    @Override
                    public Boolean call(PeripheralScanResult scanResult) {
                        // put returns the previous time and stores the new one, so the map is
                        // updated even for results that are dropped. Example: sightings at 1000,
                        // 10000 and 20000 ms. The first passes because there is no entry. The
                        // second is dropped since 10000 is not above 16000. The third is dropped
                        // since 20000 is not above 25000. A device advertising at gaps of 15000 ms
                        // or less passes only on its first sighting.
                        Long lastSeenTime = lastSeenTimes.put(scanResult.getDevice().getMacAddress(), scanResult.getScanTime());
                        return lastSeenTime == null || (scanResult.getScanTime() > lastSeenTime + 15000);
                    }
                });
    }

    Observable<PeripheralScanResult> createScanObservable(final ScanSettings scanSettings, final Collection<BluetoothPeripheral> peripherals) {

        // Filters are built from a deduplicated set, but matching uses the original collection. A
        // peripheral listed twice therefore yields two results per advertisement.
        List<ScanFilter> filters = createFilters(new HashSet<BluetoothPeripheral>(peripherals));
        // flatMap lets one advertisement produce zero, one or several peripheral results.
        return client.scanBleDevices(scanSettings, filters.toArray(new ScanFilter[filters.size()])).flatMap(new Func1<ScanResult, Observable<PeripheralScanResult>>() {
            @Override
            public Observable<PeripheralScanResult> call(ScanResult scanResult) {
                return mapToPeripheralResult(scanResult, peripherals);
            }
        });
    }


    /**
     * Uses balanced mode with the library's default callback type, unlike the preconfigured
     * settings above.
     */
    Observable<PeripheralScanResult> createScanObservable(Collection<BluetoothPeripheral> peripherals) {
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        return createScanObservable(scanSettings, peripherals);
    }

    @VisibleForTesting
    List<ScanFilter> createFilters(Set<BluetoothPeripheral> peripherals) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (BluetoothPeripheral p : peripherals) {
            // Peripherals without a broadcasting service get no filter at all.
            if (p.getBroadcastingService() != null) {
                try {
                    UUID uuid = p.getBroadcastingService();

                    ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(uuid));
                    addManufacturerDataFilter(p, scanFilterBuilder);

                    scanFilters.add(scanFilterBuilder.build());
                } catch (Exception e) {
                    // peripherals whose filter cannot be built are skipped
                }
            }
        }
        return scanFilters;
    }

    private Observable<PeripheralScanResult> mapToPeripheralResult(final ScanResult scanResult, Collection<BluetoothPeripheral> peripherals) {
        return Observable.from(peripherals)
                .filter(new Func1<BluetoothPeripheral, Boolean>() {
                    @Override
                    public Boolean call(BluetoothPeripheral p) {
                        // A peripheral is kept when its regex matches either the name in the
                        // advertisement record or the name the device reports.
                        boolean matches = p.matchesRegexPattern(scanResult.getScanRecord().getDeviceName()) || p.matchesRegexPattern(scanResult.getBleDevice().getName());

                        if (matches) {
                            if (scanResult.getScanRecord().getServiceUuids() != null && p.getBroadcastingServiceUUID() != null) {
                                List<ParcelUuid> serviceUUIDs = scanResult.getScanRecord().getServiceUuids() != null ? scanResult.getScanRecord().getServiceUuids() : new ArrayList<ParcelUuid>();
                                for (ParcelUuid uuid : serviceUUIDs) {
                                    if (uuid.toString().toLowerCase().contains(p.getBroadcastingServiceUUID().toLowerCase())) {
                                        matches = true;
                                        break;
                                    }
                                }
                            }
                        }
                        return matches;
                    }
                })
                .map(new Func1<BluetoothPeripheral, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult call(BluetoothPeripheral peripheral) {
                        // The scan timestamp is converted from nanoseconds to milliseconds. This
                        // is the unit that lastSeenTimes and the 15000 window rely on.
                        return new PeripheralScanResult(peripheral, scanResult.getBleDevice(), scanResult.getScanRecord(), scanResult.getCallbackType(), TimeUnit.MILLISECONDS.convert(scanResult.getTimestampNanos(), TimeUnit.NANOSECONDS));
                    }
                });
    }

    private void addManufacturerDataFilter(BluetoothPeripheral peripheral, ScanFilter.Builder scanFilterBuilder) {

        // Peripheral IDs other than 16 and 17 get only the service UUID filter.
        switch (peripheral.getPeripheralID()) {
            case 16:
            case 17:
                int DATA_BYTES = 9;
                RxAdvertisedReadingController.ScaleConfig scaleConfig = RxScaleAdvertisedConfigFactory.getScaleConfig(peripheral.getPeripheralID());
                byte[] manufacturerData = new byte[DATA_BYTES];
                byte[] manufacturerDataMask = new byte[DATA_BYTES];
                // only byte 6 (the settled flag) is matched
                manufacturerData[6] = (byte) scaleConfig.settledBitValue;
                // A mask of 1 compares only the lowest bit of byte 6. All other bytes have a zero
                // mask and are ignored.
                manufacturerDataMask[6] = 1;
                scanFilterBuilder.setManufacturerData(scaleConfig.manufacturerId, manufacturerData, manufacturerDataMask);
        }
    }

}
