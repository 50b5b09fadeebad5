package com.belnovel.mobile.ble;

/**
 * Base of the RxAndroidBle controllers that read records.
 */
abstract class RxBleReadingController extends RxBleController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }
}
