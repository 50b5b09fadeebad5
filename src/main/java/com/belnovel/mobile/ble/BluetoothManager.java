/*
 * Process-wide entry point for BLE work: it holds one RxBleClient and the scanner built on it,
 * exposes scans as an Observable or delivers the first one to a listener, and hands pairing and
 * reading to controllers built by BluetoothControllerFactory for the peripheral.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.scan.ScanRecord;

import rx.Observable;
import rx.functions.Action1;

class BluetoothManager {

    public interface PeripheralScanListener {
        void onPeripheralFound(BluetoothPeripheral peripheral, BluetoothDevice bluetoothDevice, ScanRecord scanRecord);
    }

    private static BluetoothManager instance;
    /**
     * Creates the single instance on the first call; the Context from that call is kept and
     * contexts passed later are ignored.
     */
    public static BluetoothManager getInstance(Context context) {
        if(instance == null) {
            instance = new BluetoothManager(context);
        }

        return instance;
    }

    private RxBleClient client;
    private RxBlePeripheralScanner peripheralScanner;

    private BluetoothManager(Context context) {
        this.client = RxBleClient.create(context);
        this.peripheralScanner = new RxBlePeripheralScanner(this.client);
    }

    public Observable<PeripheralScanResult> scan(final BluetoothPeripheral bluetoothPeripheral) {
        return peripheralScanner.scanInForeground(bluetoothPeripheral);
    }

    public void scan(final BluetoothPeripheral peripheral, final PeripheralScanListener scanListener) {
        // take(1) delivers only the first matching result and then ends the subscription; errors
        // are only logged and never reach the listener.
        scan(peripheral).take(1).subscribe(new Action1<PeripheralScanResult>() {
            @Override
            public void call(PeripheralScanResult scanResult) {
                scanListener.onPeripheralFound(scanResult.getPeripheral(), scanResult.getDevice().getBluetoothDevice(), scanResult.getScanRecord());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(getClass().getCanonicalName(), throwable.getLocalizedMessage(), throwable);
            }
        });
    }

    /**
     * Builds the scanning controller chosen by the peripheral's ID, attaches the listener, then
     * starts the operation; read follows the same order with a reading controller.
     */
    public void pair(BluetoothPeripheral peripheral, BluetoothDevice device, BluetoothControllerListener listener) {
        BluetoothController controller = BluetoothControllerFactory.makeScanningController(peripheral);

        controller.setBluetoothControllerListener(listener);
        controller.performOperationForPeripheral(peripheral);
    }

    public void read(BluetoothPeripheral peripheral, BluetoothDevice device, BluetoothControllerListener listener) {
        BluetoothController controller = BluetoothControllerFactory.makeReadingController(peripheral);

        controller.setBluetoothControllerListener(listener);
        controller.performOperationForPeripheral(peripheral);
    }

    public RxBleClient getClient() {
        return client;
    }

    public RxBlePeripheralScanner getPeripheralScanner() {
        return peripheralScanner;
    }

    @VisibleForTesting
     void setTestingInstance(RxBleClient bleClient) {
        client = bleClient;
        peripheralScanner = new RxBlePeripheralScanner(client);
    }
}
