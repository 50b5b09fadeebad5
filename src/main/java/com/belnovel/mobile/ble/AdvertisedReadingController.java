/*
 * Turns BLE advertisement scans into readings: each result's raw advertising bytes go through
 * writeRecord, and a non-null record is stored in records and reported through handleSuccess;
 * otherwise the scan is restarted.
 */
package com.belnovel.mobile.ble;

import android.os.Build;

import com.belnovel.mobile.record.Record;

class AdvertisedReadingController extends BluetoothReadingController {

    @Override
    protected void onPeripheralScan(PeripheralScanResult scanResult) {
        Record record = writeRecord(scanResult.getScanRecord().getBytes());

        //reading found
        if (record != null) {
            Log.d("Found peripheral and got record!");
            records.add(record);
            handleSuccess();
            return;
        }

        //restart the scan unless running on Android 4.x
        if (!Build.VERSION.RELEASE.startsWith("4")) {
            stopScan();
            startScan();
        }
    }


    @Override
    synchronized void onPeripheralFound(PeripheralScanResult scanResult) {
        // The flag makes this one-shot: only the first result sets bluetoothDevice and reaches the
        // listener, and synchronized keeps two concurrent callbacks from both passing the check.
        if (!peripheralFound) {
            peripheralFound = true;
            bluetoothDevice = scanResult.getDevice();

            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, scanResult.getDevice().getBluetoothDevice());
            }
        }
    }

    Record writeRecord(byte[] inputData) {
        return null;
    }
}
