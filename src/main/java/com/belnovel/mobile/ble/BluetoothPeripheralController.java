/*
 * Wraps one BluetoothPeripheral and a Listener and forwards scan, pair and read to the
 * BluetoothManager for the application context. Pair and read register the controller with
 * PassiveBluetoothManager as a foreground controller before they start. They unregister it when
 * controllerListener gets success or failure, or when the start call throws; scan does neither.
 * Manager callbacks reach the Listener with this controller's peripheral attached.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble.scan.ScanRecord;

import java.util.List;

/**
 * The app's handle on one peripheral in the foreground: find it, pair with it or read it. Pairing
 * and reading hold background scanning off until they end.
 */
public class BluetoothPeripheralController {

    /**
     * Each constant carries a fixed human-readable message through getMessage, which listeners can
     * show or log.
     */
    public enum BluetoothError {
        NoUser("No user is signed in"),
        BluetoothTurnedOff("Bluetooth is turned off"),
        InvalidPermissions("Bluetooth or location permissions are missing"),
        ConnectionTimeout("The peripheral could not be reached in time"),
        Cancelled("The operation was cancelled"),
        NoReading("The peripheral gave no reading"),
        PairingFailure("Pairing with the peripheral failed"),
        CommunicationFailure("Communication with the peripheral failed");

        private final String message;

        BluetoothError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface Listener {
        void onPeripheralFound(BluetoothPeripheral peripheral, BluetoothDevice device);

        void onSuccess(BluetoothPeripheral peripheral, List<Record> records);

        void onFail(BluetoothPeripheral peripheral, BluetoothError error);
    }

    private final BluetoothPeripheral peripheral;
    private final Listener listener;

    public BluetoothPeripheralController(BluetoothPeripheral peripheral, Listener listener) {
        this.peripheral = peripheral;
        this.listener = listener;
    }

    /**
     * Reports the first device found for the peripheral.
     */
    public void scan() {
        // Only the device is passed on; the scan record is dropped, and no foreground registration
        // is made.
        manager().scan(peripheral, new BluetoothManager.PeripheralScanListener() {
            @Override
            public void onPeripheralFound(BluetoothPeripheral peripheral, BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {
                listener.onPeripheralFound(peripheral, bluetoothDevice);
            }
        });
    }

    public void pair() {
        // Registered before the manager call, so the hold is in place before any callback can
        // arrive.
        register();
        try {
            manager().pair(peripheral, null, controllerListener);
        } catch (RuntimeException e) {
            // The licence refusal ends the operation before it starts.
            unregister();
            // Rethrown after the registration is undone, so a refused start leaves background
            // scanning unheld.
            throw e;
        }
    }

    public void read() {
        register();
        try {
            manager().read(peripheral, null, controllerListener);
        } catch (RuntimeException e) {
            unregister();
            throw e;
        }
    }

    private BluetoothManager manager() {
        // Looked up on each call from the context that BelnovelMobile.initialize stored.
        return BluetoothManager.getInstance(BelnovelMobile.getApplicationContext());
    }

    private void register() {
        PassiveBluetoothManager.getInstance().registerForegroundBluetoothController(this);
    }

    private void unregister() {
        PassiveBluetoothManager.getInstance().unregisterForegroundBluetoothController(this);
    }

    /**
     * Relays the controller's callbacks; success and failure both end the foreground operation.
     */
    private final BluetoothControllerListener controllerListener = new BluetoothControllerListener() {
        @Override
        public void onPeripheralFound(BluetoothController bluetoothController, BluetoothDevice device) {
            // A found device does not end the operation, so the controller stays registered.
            listener.onPeripheralFound(peripheral, device);
        }

        @Override
        public void onSuccess(BluetoothController bluetoothController, List<Record> records) {
            // Unregistering first ends the hold before the app hears the outcome, so a pair or
            // read started from this callback registers after this one is removed.
            unregister();
            listener.onSuccess(peripheral, records);
        }

        @Override
        public void onFail(BluetoothController bluetoothController, BluetoothError error) {
            // Failure releases the hold in the same order as success.
            unregister();
            listener.onFail(peripheral, error);
        }
    };
}
