package com.belnovel.mobile.ble;

/**
 * Base of the callback-driven controllers that read records.
 */
abstract class BluetoothReadingController extends BluetoothController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }
}
