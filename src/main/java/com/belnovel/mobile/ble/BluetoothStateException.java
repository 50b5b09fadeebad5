/*
 * Runtime exception carrying the RxBleClient state that caused it; it sets no message.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleClient;

@SuppressWarnings("WeakerAccess")
public class BluetoothStateException extends RuntimeException {

    final RxBleClient.State state;

    public BluetoothStateException(RxBleClient.State state) {
        this.state = state;
    }
}
