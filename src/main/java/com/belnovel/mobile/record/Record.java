package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading taken from a peripheral. Only the peripheral's ID is kept, so a record stays
 * serializable whatever the peripheral object holds.
 */
public class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int peripheralID;
    // Readings from devices without a clock are stamped when they are read; readers with a device
    // time stamp replace it.
    private Date timestamp = new Date();

    public Record(Peripheral peripheral) {
        this.peripheralID = peripheral.getPeripheralID();
    }

    public int getPeripheralID() {
        return peripheralID;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
