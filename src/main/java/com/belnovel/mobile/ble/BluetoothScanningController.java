package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

/**
 * Default pairing: connect, bond unless the device is already bonded, discover the services, then
 * disconnect. It drives the base class's callback flow and produces no records.
 */
class BluetoothScanningController extends BluetoothController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }

    @Override
    protected void onGattConnected(RxBleDevice bluetoothDevice, RxBleConnection gatt, int status) {
        // While CONNECTING, an ACL disconnect counts as a failed pairing.
        setState(ControllerState.CONNECTING);
        if (existsInBondedList(bluetoothDevice)) {
            onPeripheralBonded(bluetoothDevice, gatt);
        } else {
            // The bond-state broadcast goes on through handlePairReceiver to onPeripheralBonded.
            createBond(bluetoothDevice, gatt);
        }
    }

    @Override
    void onServicesDiscovered(RxBleDevice bluetoothDevice, RxBleConnection gatt, int status) {
        triggerDisconnect();
        handleSuccess();
    }
}
