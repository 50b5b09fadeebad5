/*
 * Checks the BLEStandard decoders against hand-built characteristic values: number formats,
 * glucose, weight, blood pressure and heart rate measurements, the Current Time value and the
 * Record Access Control Point commands. Each test builds its bytes with b, parses them and
 * compares numbers or the resulting record.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_FLOAT;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SFLOAT;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static org.junit.Assert.*;

// Robolectric only for the real BluetoothGattCharacteristic in the current-time test.
@RunWith(RobolectricTestRunner.class)
public class BLEStandardTest {

    /**
     * Records built from it carry peripheral ID 7.
     */
    private static final Peripheral PERIPHERAL = new Peripheral(7, Peripheral.PeripheralType.GlucoseMeter);

    /**
     * Casts each int to a byte, keeping its low eight bits, so bytes can be written as 0xFF
     * instead of (byte) 0xFF.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static BigDecimal read(int format, boolean bigEndian, int... values) {
        return BLEStandard.Util.readBigDecimalFromCharacteristic(b(values), format, 0, bigEndian);
    }

    /**
     * Compares by value with compareTo, so 120 and 120.00 both pass; the tests that use
     * assertEquals on a BigDecimal also check the scale.
     */
    private static void assertNumber(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void floatsAreExactAndSpecialValuesNull() {
        // Little-endian 0xF072: the top four bits give exponent -1 and the low twelve bits
        // mantissa 114, so 11.4 with scale 1.
        assertEquals(new BigDecimal("11.4"), read(FORMAT_SFLOAT, false, 0x72, 0xF0));
        // 0xFEFFFB2E: exponent byte -2 and a 24-bit signed mantissa of -1234, so -12.34.
        assertEquals(new BigDecimal("-12.34"), read(FORMAT_FLOAT, false, 0x2E, 0xFB, 0xFF, 0xFE));
        assertNull(read(FORMAT_SFLOAT, false, 0xFF, 0x07));
        assertNull(read(FORMAT_FLOAT, false, 0x02, 0x00, 0x80, 0x00));
    }

    @Test
    public void integersHonourSignByteOrderAndLength() {
        assertNumber("-2", read(FORMAT_SINT16, false, 0xFE, 0xFF));
        assertNumber("513", read(FORMAT_UINT16, false, 0x01, 0x02));
        // The same two bytes read big-endian: 0x0102 is 258, against 0x0201 = 513 little-endian.
        assertNumber("258", read(FORMAT_UINT16, true, 0x01, 0x02));
        // Four bytes asked for from offset 1 of a four-byte array run past the end, which gives
        // null.
        assertNull(BLEStandard.Util.readBigDecimalFromCharacteristic(b(1, 2, 3, 4), FORMAT_UINT32, 1));
    }

    @Test
    public void glucoseAddsTimeOffsetAndConvertsMolPerLiter() {
        BLEStandard.Glucose.Measurement m = new BLEStandard.Glucose.Measurement();
        // 2024-05-10 12:00:00 + 90 min, 0.0055 mol/L
        BLEStandard.Glucose.Measurement.parse(b(0x07, 5, 0, 0xE8, 0x07, 5, 10, 12, 0, 0, 90, 0, 0x37, 0xC0, 0x11), m);
        BLEStandard.Glucose.MeasurementContext c = new BLEStandard.Glucose.MeasurementContext();
        BLEStandard.Glucose.MeasurementContext.parse(b(0x02, 5, 0, 1), c);
        assertEquals(5, m.sequenceNumber);
        assertEquals(5, c.sequenceNumber);
        BLEStandard.Glucose.GlucoseReading reading = new BLEStandard.Glucose.GlucoseReading(m, c);
        assertTrue(reading.isValid());
        Biometrics record = (Biometrics) reading.toRecord(PERIPHERAL);
        // assertEquals, so the mg/dL value must also have exactly one decimal place.
        assertEquals(new BigDecimal("99.1"), record.getBloodGlucose());
        // Calendar months count from 0, so 4 is the fifth month; 13:30 is the base time of 12:00
        // plus the 90-minute offset.
        assertEquals(new GregorianCalendar(2024, 4, 10, 13, 30, 0).getTime(), record.getTimestamp());
    }

    @Test
    public void glucoseWithoutConcentrationIsInvalid() {
        BLEStandard.Glucose.Measurement m = new BLEStandard.Glucose.Measurement();
        // Flags 0 means neither a time offset nor a concentration follows the base time, so there
        // is no value to record.
        BLEStandard.Glucose.Measurement.parse(b(0x00, 1, 0, 0xE8, 0x07, 5, 10, 12, 0, 0), m);
        assertFalse(new BLEStandard.Glucose.GlucoseReading(m, null).isValid());
    }

    @Test
    public void imperialWeightIsConvertedToKilograms() {
        // 15000 x 0.01 lb, stamped 2024-05-10 08:15:30
        Weight weight = (Weight) BLEStandard.WeightService.Measurement.parse(b(0x03, 0x98, 0x3A, 0xE8, 0x07, 5, 10, 8, 15, 30)).toRecord(PERIPHERAL);
        // 150 lb × 0.45359237 kg/lb = 68.0388555 kg.
        assertNumber("68.0388555", weight.getWeight());
        assertEquals(new GregorianCalendar(2024, 4, 10, 8, 15, 30).getTime(), weight.getTimestamp());
    }

    @Test
    public void bloodPressureInKiloPascalIsConvertedToMmHg() {
        BLEStandard.BloodPressureService.Measurement m = new BLEStandard.BloodPressureService.Measurement();
        // 16.0 / 10.7 kPa, MAP, pulse 72
        BLEStandard.BloodPressureService.Measurement.parse(b(0x05, 0xA0, 0xF0, 0x6B, 0xF0, 0, 0, 72, 0), m);
        Biometrics record = (Biometrics) m.toRecord(PERIPHERAL);
        assertNumber("120", record.getSystolic());
        assertNumber("80", record.getDiastolic());
        assertNumber("72", record.getRestingHeartrate());
    }

    @Test
    public void heartRateReadsSixteenBitsWhenFlagged() {
        // Flag bit 0 selects a 16-bit value: 0x012C = 300, which an 8-bit field could not hold.
        assertNumber("300", BLEStandard.HeartRateService.Measurement.parse(b(0x01, 0x2C, 0x01)));
    }

    @Test
    public void currentTimeIsNowWithMondayFirst() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // Truncated to whole seconds because the characteristic carries no milliseconds; a time
        // sent within the same second would otherwise look earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);
        byte[] v = characteristic.getValue();
        // The year is little-endian in bytes 0 and 1, and the month is 1-based, hence the - 1 for
        // Calendar.
        Calendar sent = new GregorianCalendar((v[0] & 0xFF) | (v[1] & 0xFF) << 8, v[2] - 1, v[3], v[4], v[5], v[6]);
        assertTrue(sent.getTimeInMillis() >= before && sent.getTimeInMillis() <= System.currentTimeMillis());
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: Monday 2 gives (2+5)%7+1 =
        // 1, Sunday 1 gives 7.
        assertEquals((sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, v[7]);
        assertArrayEquals(b(0, 0), new byte[]{v[8], v[9]});
    }

    @Test
    public void racpCommands() {
        assertArrayEquals(b(0x04, 0x01), BLEStandard.Glucose.RecordAccessControlPoint.getNumberOfStoredRecords());
        assertArrayEquals(b(0x01, 0x06), BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand());
        // Opcode 0x01 with operator 0x03 and filter type 0x01 (sequence number), then the operand
        // little-endian, so 0x1234 becomes 0x34, 0x12.
        assertArrayEquals(b(0x01, 0x03, 0x01, 0x34, 0x12), BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(0x1234));
    }
}
