/*
 * Immutable value for one scan match: the peripheral it was matched to, the RxBle device, its scan
 * record, callback type and time. BluetoothService keys its reading controllers by the
 * peripheral's ID and logs the device's MAC address. It then hands the whole result to the
 * controller that performs the read.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanCallbackType;
import com.polidea.rxandroidble.scan.ScanRecord;

/**
 * Result returned from a peripheral scanner
 */
class PeripheralScanResult {

    private final BluetoothPeripheral peripheral;
    private final RxBleDevice device;
    private final ScanRecord scanRecord;
    private final ScanCallbackType scanCallbackType;
    private final Long scanTime;

    PeripheralScanResult(BluetoothPeripheral peripheral, RxBleDevice device, ScanRecord scanRecord, ScanCallbackType scanCallbackType, Long scanTime) {
        this.peripheral = peripheral;
        this.scanRecord = scanRecord;
        this.device = device;
        this.scanCallbackType = scanCallbackType;
        this.scanTime = scanTime;
    }

    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    public RxBleDevice getDevice() {return device;}

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public ScanCallbackType getScanCallbackType() {
        return scanCallbackType;
    }

    public Long getScanTime() {
        return scanTime;
    }
}
