package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Expands the SIG's 16-bit codes onto the Bluetooth base UUID.
 */
class CompatBluetoothUuid {

    private static final String BASE_UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";

    static UUID getUUIDfrom16BitCode(String code) {
        return UUID.fromString(String.format(BASE_UUID_FORMAT, code.toLowerCase()));
    }

    static ParcelUuid getParcelUUIDfrom16BitCode(String code) {
        return new ParcelUuid(getUUIDfrom16BitCode(code));
    }

    /**
     * Takes a 16-bit code ("2902") or a full UUID string.
     */
    static UUID getUUIDfromString(String uuid) {
        return uuid.length() == 4 ? getUUIDfrom16BitCode(uuid) : UUID.fromString(uuid);
    }
}
