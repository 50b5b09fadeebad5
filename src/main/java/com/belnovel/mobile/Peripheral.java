package com.belnovel.mobile;

import java.io.Serializable;

/**
 * A kind of health device the SDK can take readings from, named by its Belnovel peripheral ID.
 */
public class Peripheral implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The controller factory picks a reader by this type when the ID has no reader of its own.
     */
    public enum PeripheralType {
        Thermometer, BloodPressure, HeartRate, GlucoseMeter, WeightScale, PulseOximeter
    }

    private final int peripheralID;
    private final PeripheralType type;

    public Peripheral(int peripheralID, PeripheralType type) {
        this.peripheralID = peripheralID;
        this.type = type;
    }

    public int getPeripheralID() {
        return peripheralID;
    }

    public PeripheralType getType() {
        return type;
    }
}
