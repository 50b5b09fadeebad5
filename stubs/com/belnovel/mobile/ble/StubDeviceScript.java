// Stand-in for the Bluetooth radio and the devices in range: a device's firmware (protocol side).
package com.belnovel.mobile.ble;

import java.util.UUID;

/**
 * Stands in for the firmware of a health device in range: the device's side of its GATT protocol.
 * Whoever places a {@link StubBleDevice} (a test or the example) gives it one of these.
 *
 * Every call arrives on the stub's single script thread, in the order the events happened, and
 * only after the operation's own result has been delivered to the app. A script answers by calling
 * {@link StubBleDevice#notify(UUID, byte[])} or {@link StubBleDevice#disconnect()}.
 */
public interface StubDeviceScript {

    /** A connection to the device has been established. */
    default void onConnected(StubBleDevice device) {
    }

    /** The app wrote value to the characteristic (the characteristic already holds it). */
    default void onWrite(StubBleDevice device, UUID characteristic, byte[] value) {
    }

    /**
     * The app enabled notifications (or indications) of the characteristic: a DEFAULT-mode setup,
     * or its own write of the 0x2902 descriptor.
     */
    default void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
    }
}
