package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Bluetooth LE health device as the app describes it: how to find it (name pattern and
 * broadcasting service), which characteristic carries its readings, and how long to wait for it.
 * Peripherals are kept in sets and maps by ID, so two with the same ID are equal.
 */
public class BluetoothPeripheral extends Peripheral {

    private static final long serialVersionUID = 1L;

    private final String namePattern;
    private final String broadcastingServiceUUID;
    private final String characteristicUUID;
    private final Long connectionTimeoutInterval;
    private final Long readingTimeoutInterval;
    private final String pinString;

    /**
     * Data a controller keeps per device, keyed by MAC address (Welch Allyn's password). It is
     * serialized with the peripheral, so it survives being stored and handed to the service.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> sessionData = new ConcurrentHashMap<>();

    /**
     * @param broadcastingServiceUUID 16-bit code (such as "1808") or full UUID of the advertised
     *                                service; null when the device advertises none
     * @param characteristicUUID      16-bit code or full UUID of the characteristic read
     * @param connectionTimeoutInterval seconds to find and connect to the device
     * @param readingTimeoutInterval  seconds a reading may take
     */
    public BluetoothPeripheral(int peripheralID, PeripheralType type, String namePattern, String broadcastingServiceUUID,
                               String characteristicUUID, long connectionTimeoutInterval, long readingTimeoutInterval, String pinString) {
        super(peripheralID, type);
        this.namePattern = namePattern;
        this.broadcastingServiceUUID = broadcastingServiceUUID;
        this.characteristicUUID = characteristicUUID;
        this.connectionTimeoutInterval = connectionTimeoutInterval;
        this.readingTimeoutInterval = readingTimeoutInterval;
        this.pinString = pinString;
    }

    public boolean matchesRegexPattern(String name) {
        return name != null && name.matches(namePattern);
    }

    public String getBroadcastingServiceUUID() {
        return broadcastingServiceUUID;
    }

    public UUID getBroadcastingService() {
        return broadcastingServiceUUID == null ? null : CompatBluetoothUuid.getUUIDfromString(broadcastingServiceUUID);
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getCharacteristic() {
        return CompatBluetoothUuid.getUUIDfromString(characteristicUUID);
    }

    public Long getConnectionTimeoutInterval() {
        return connectionTimeoutInterval;
    }

    public Long getReadingTimeoutInterval() {
        return readingTimeoutInterval;
    }

    public String getPinString() {
        return pinString;
    }

    public ConcurrentHashMap<String, Object> getSessionData(String macAddress) {
        return sessionData.get(macAddress);
    }

    public void setSessionData(String macAddress, ConcurrentHashMap<String, Object> data) {
        sessionData.put(macAddress, data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothPeripheral && ((BluetoothPeripheral) o).getPeripheralID() == getPeripheralID();
    }

    @Override
    public int hashCode() {
        return getPeripheralID();
    }
}
