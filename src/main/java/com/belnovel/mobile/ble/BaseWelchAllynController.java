/*
 * Shared static helpers for one device protocol: command codes, characteristic UUIDs and byte
 * layouts for pairing messages, conversion between device timestamps counted in seconds from a
 * fixed baseline day and Java Dates, and lookup of a pairing password kept in a peripheral's
 * session data. No instance is needed; callers use the members directly.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleDevice;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

class BaseWelchAllynController {

    static final int WELCH_ALLYN_COMMAND_SET_DATE_TIME = 0x02;
    static final int WELCH_ALLYN_COMMAND_VERIFY = 0x20;
    static final int WELCH_ALLYN_COMMAND_PASSWORD = 0xA0;
    static final int WELCH_ALLYN_COMMAND_RANDOM_NUMBER = 0xA1;
    static final int WELCH_ALLYN_COMMAND_DISCONNECT = 0x22;

    static final String WELCH_ALLYN_BATTERY_CHARACTERISTIC = "00008A22-0000-1000-8000-00805F9B34FB";

    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";
    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_OFFSET = 0x00;
    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_LEN = 0x01;
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET = 0x1;
    /**
     * Integer.SIZE / 8 is 4, so a pairing response is 1 command byte plus 4 data bytes, 5 bytes in
     * total.
     */
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_LEN = Integer.SIZE / 8;
    static final int WELCH_ALLYN_PAIRING_RESPONSE_BYTE_LEN = WELCH_ALLYN_PAIRING_COMMAND_BYTE_LEN + WELCH_ALLYN_PAIRING_DATA_BYTE_LEN;

    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY = 0x1;
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR = 2010;
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH = 0;

    static final long TIME_UNIT_MS_PER_SEC = 1000;

    /**
     * Builds the 5-byte set-date-time command: byte 0 is the command code, bytes 1 to 4 hold the
     * seconds since the baseline, least significant byte first. ByteBuffer writes big-endian,
     * hence the reversed indices; 0x01020304 seconds yields 02 04 03 02 01. The baseline is built
     * in the default time zone (month 0 is January in GregorianCalendar), and the long is cast to
     * int, keeping only the low 32 bits.
     */
    static byte[] getTimeOffset() {

        byte[] toReturn = new byte[WELCH_ALLYN_PAIRING_RESPONSE_BYTE_LEN];

        toReturn[0] = (byte) WELCH_ALLYN_COMMAND_SET_DATE_TIME;
        Date referenceDate = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR, WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH, WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();
        Date nowDate = new Date();
        long diffSec = (nowDate.getTime() - referenceDate.getTime()) / TIME_UNIT_MS_PER_SEC;
        byte[] diffBuf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int)diffSec).array();
        toReturn[1] = diffBuf[3];
        toReturn[2] = diffBuf[2];
        toReturn[3] = diffBuf[1];
        toReturn[4] = diffBuf[0];
        return toReturn;
    }

    /**
     * Reverse of getTimeOffset: adds the seconds count, as milliseconds, to the same baseline, so
     * 60 gives the baseline plus one minute. Any fractional part is dropped by longValue. Zero is
     * rejected as an unset time, but BigDecimal.equals also compares scale, so a value like 0.00
     * passes the check.
     */
    static Date getDateFrom2010Offset(BigDecimal timestampOfMeasurement) {
        if(BigDecimal.ZERO.equals(timestampOfMeasurement)) {
            throw new IllegalStateException("tried to convert uninitialized measurement date");
        }
        Date referenceDate = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR, WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH, WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();
        long referenceTime = referenceDate.getTime();
        long measurementTime = referenceTime + (TIME_UNIT_MS_PER_SEC * timestampOfMeasurement.longValue());
        return new Date(measurementTime);
    }

    /**
     * Unwraps the RxBleDevice and delegates to the BluetoothDevice overload.
     */
    static byte[] getPasswordFromSessionData(BluetoothPeripheral welchAllynPeripheral, RxBleDevice device) {
        return getPasswordFromSessionData(welchAllynPeripheral, device.getBluetoothDevice());
    }

    /**
     * Looks up the session data stored under this device's address and returns its "password"
     * entry cast to byte[]; null when there is no session data or no password entry.
     */
    static byte[] getPasswordFromSessionData(BluetoothPeripheral welchAllynPeripheral, BluetoothDevice theDevice) {
        byte[] password = null;
        ConcurrentHashMap<String, Object> theSessionData = welchAllynPeripheral.getSessionData(theDevice.getAddress());
        if(theSessionData != null) {
            Object passwordValue = theSessionData.get("password");
            if(passwordValue != null) {
                password = (byte[]) passwordValue;
            }
        }
        return password;
    }
}
