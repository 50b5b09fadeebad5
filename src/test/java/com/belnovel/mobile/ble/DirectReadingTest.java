/*
 * Drives single-shot readers through BluetoothPeripheralController.read(), and one advertised
 * scale through BluetoothService, each against a StubBleDevice at SCALE_MAC that pushes its
 * packets as soon as the module enables readings. read() returns the Outcome unchecked, so failure
 * tests look at its error, while record() also requires exactly one record and casts it to the
 * type the caller names. Each peripheral carries its own connection and reading timeouts, which
 * several tests size against the module's reading windows; devices built with hangUp true end a
 * window early by disconnecting right after their last packet.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.belnovel.mobile.Peripheral.PeripheralType;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.ConnectionTimeout;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.NoReading;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The readers that take a reading straight from notifications or the advertisement, each read as
 * the app reads it: through BluetoothPeripheralController.read() (advertised scales also through
 * the background service).
 */
public class DirectReadingTest extends BleTestSupport {

    private static BluetoothPeripheral peripheral(int id, PeripheralType type, String service, String characteristic, long connect, long read) {
        return new BluetoothPeripheral(id, type, "Dev.*", service, characteristic, connect, read, "123456");
    }

    /** Once its readings are enabled, the device sends the packets, then drops the link if told. */
    private StubBleDevice device(String service, String characteristic, int properties, final boolean hangUp, final byte[]... packets) {
        // Every device here uses SCALE_MAC and the name "Dev 1", which matches the "Dev.*"
        // pattern.
        StubBleDevice device = new StubBleDevice(SCALE_MAC, "Dev 1").advertiseService(uuid(service));
        device.addCharacteristic(uuid(service), uuid(characteristic), properties);
        device.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice d, UUID c, boolean indication) {
                // All packets go out in one burst as soon as readings are enabled; the disconnect
                // then follows, so a reader waiting for the link to drop sees every packet first.
                for (byte[] packet : packets) {
                    d.notify(c, packet);
                }
                if (hangUp) {
                    d.disconnect();
                }
            }
        });
        radio.addDevice(device);
        return device;
    }

    private Outcome read(BluetoothPeripheral peripheral) throws Exception {
        final Outcome outcome = new Outcome();
        // A fresh Outcome per call, so a test can read twice without state left from the first
        // read.
        new BluetoothPeripheralController(peripheral, outcome).read();
        await(outcome::ended);
        return outcome;
    }

    /** The one record of a read that succeeded. */
    private <T extends Record> T record(BluetoothPeripheral peripheral) throws Exception {
        List<Record> records = read(peripheral).records;
        // Exactly one record is required; a wrong T shows up as a ClassCastException where the
        // caller assigns the result.
        assertEquals(1, records.size());
        @SuppressWarnings("unchecked") T record = (T) records.get(0);
        return record;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void assertNumber(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "72.5" equals 72.50; the message shows both values on
        // failure.
        assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    // Heart rate: the samples of the window (the 2 s reading timeout) make one record.

    private static final BluetoothPeripheral HEART_RATE = peripheral(40, PeripheralType.HeartRate, "180D", "2A37", 5, 2);

    @Test
    public void heartRateGivesMinMaxUpperMedianOfNonZeroSamples() throws Exception {
        // The non-zero samples are 72, 60, 80 (a 16-bit value, since flag bit 0 is set) and 65;
        // sorted as 60, 65, 72, 80 they give min 60, max 80 and upper median 72, and resting
        // equals the minimum.
        device("180D", "2A37", PROPERTY_NOTIFY, false, bytes(0, 72), bytes(0, 0), bytes(0, 60), bytes(1, 80, 0), bytes(0, 65));
        Biometrics bio = record(HEART_RATE);
        assertNumber("60", bio.getMinHeartRate());
        assertNumber("80", bio.getMaxHeartRate());
        assertNumber("72", bio.getMedianHeartRate());
        assertNumber("60", bio.getRestingHeartrate());
    }

    @Test
    public void heartRateOfOnlyZeroSamplesIsNoReading() throws Exception {
        device("180D", "2A37", PROPERTY_NOTIFY, false, bytes(0, 0), bytes(0, 0));
        // With every sample zero, nothing is left to summarize and the read fails.
        assertEquals(NoReading, read(HEART_RATE).error);
    }

    // Pulse oximeter: SpO2 at byte 7 and pulse at byte 9 of packets with both status bits.

    private static byte[] oximetry(int status, int spo2, int pulse) {
        // Ten bytes: status at index 1, SpO2 at 7 and pulse at 9; 0x14 sets both status bits 0x10
        // and 0x04.
        return bytes(0, status, 0, 0, 0, 0, 0, spo2, 0, pulse);
    }

    // The 3 s connection timeout bounds only the connect, so the open connection outlasts it; the
    // 20 s reading timeout outlasts the window. The rule tests' device hangs up, which ends the
    // window at once.
    private static final BluetoothPeripheral OXIMETER = peripheral(41, PeripheralType.PulseOximeter, "FFE0", "FFE4", 3, 20);

    @Test
    public void pulseOximeterGivesLastPacketOfItsTenSecondWindow() throws Exception {
        // The first packet arrives at once; the second is sent 4.5 s after the read starts, past
        // the 3 s connection timeout, and is the one reported.
        StubBleDevice oximeter = device("FFE0", "FFE4", PROPERTY_NOTIFY, false, oximetry(0x14, 95, 70));
        Outcome outcome = new Outcome();
        new BluetoothPeripheralController(OXIMETER, outcome).read();
        final long pastTheConnectionTimeout = System.currentTimeMillis() + 4500;
        await(() -> System.currentTimeMillis() > pastTheConnectionTimeout);
        oximeter.notify(uuid("FFE4"), oximetry(0x14, 97, 72));
        await(outcome::ended);
        Biometrics bio = (Biometrics) outcome.records.get(0);
        assertNumber("97", bio.getSpo2());
        assertNumber("72", bio.getRestingHeartrate());
    }

    @Test
    public void pulseOximeterDropsShortPacketsAndPacketsMissingAStatusBit() throws Exception {
        // Only the first packet is valid: the nine-byte copy lacks the pulse byte, and 0x10 and
        // 0x04 each miss one status bit.
        device("FFE0", "FFE4", PROPERTY_NOTIFY, true, oximetry(0x14, 95, 70), Arrays.copyOf(oximetry(0x14, 99, 0), 9),
                oximetry(0x10, 99, 80), oximetry(0x04, 99, 80));
        assertNumber("95", this.<Biometrics>record(OXIMETER).getSpo2());
    }

    @Test
    public void pulseOximeterDropsSpo2AboveHundredAndTheInvalidHeartRate() throws Exception {
        // 100 is kept, 101 is dropped, and the 0xFF pulse is dropped, so the last valid packet is
        // the 100 reading.
        device("FFE0", "FFE4", PROPERTY_NOTIFY, true, oximetry(0x14, 100, 70), oximetry(0x14, 101, 80), oximetry(0x14, 99, 0xFF));
        assertNumber("100", this.<Biometrics>record(OXIMETER).getSpo2());
    }

    // Pyle

    @Test
    public void pyleBloodPressureEnablesNotificationsItselfAndReadsBigEndianValues() throws Exception {
        // The three-byte packet gives no record; in the second, bytes 1–2, 3–4 and 7–8 read
        // big-endian give 121, 81 and 73.
        StubBleDevice monitor = device("FFF0", "FFF4", PROPERTY_NOTIFY, false, bytes(0, 0, 120), bytes(0, 0, 121, 0, 81, 0, 0, 0, 73, 0));
        Biometrics bio = record(peripheral(3, PeripheralType.BloodPressure, "FFF0", "FFF4", 3, 3));
        assertNumber("121", bio.getSystolic());
        assertNumber("81", bio.getDiastolic());
        assertNumber("73", bio.getRestingHeartrate());
        // The first write the device sees is the notification-enable value on its CCCD, made by
        // the module itself.
        StubBleDevice.Write write = monitor.getWrites().get(0);
        assertEquals(StubBleDevice.CLIENT_CHARACTERISTIC_CONFIG, write.descriptor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, write.value);
    }

    @Test
    public void pyleScaleReadsTenthsFromPacketsStartingCF() throws Exception {
        // The first packet does not start with 0xCF, so its 0x0320 is ignored; the second gives
        // 0x02D5 = 725 tenths, which is 72.5 kg.
        device("FFF0", "FFF4", PROPERTY_NOTIFY, false, bytes(0, 0, 0, 0, 0x03, 0x20), bytes(0xCF, 0, 0, 0, 0x02, 0xD5));
        assertNumber("72.5", this.<Weight>record(peripheral(11, PeripheralType.WeightScale, "FFF0", "FFF4", 3, 3)).getWeight());
    }

    // Standard services

    private static final BluetoothPeripheral SCALE = peripheral(40, PeripheralType.WeightScale, "181D", "2A9D", 3, 3);

    @Test
    public void weightScaleReadsFirstSiMeasurement() throws Exception {
        // 0x36B0 = 14000 × 0.005 = 70 kg is taken; the second packet's 0x2710 (50 kg) is ignored.
        device("181D", "2A9D", PROPERTY_INDICATE, false, bytes(0x00, 0xB0, 0x36), bytes(0x00, 0x10, 0x27));
        assertNumber("70", this.<Weight>record(SCALE).getWeight());
    }

    @Test
    public void weightScaleConvertsImperialToKilograms() throws Exception {
        // 15000 x 0.01 lb
        device("181D", "2A9D", PROPERTY_INDICATE, false, bytes(0x01, 0x98, 0x3A));
        // Flag bit 0 marks pounds: 15000 × 0.01 = 150 lb, × 0.45359237 = 68.0388555 kg.
        assertNumber("68.0388555", this.<Weight>record(SCALE).getWeight());
    }

    @Test
    public void thermometerReadsCelsius() throws Exception {
        // FLOAT 366 x 10^-1
        device("1809", "2A1C", PROPERTY_INDICATE, false, bytes(0x00, 0x6E, 0x01, 0x00, 0xFF));
        // Flags 0x00 mean Celsius, so 36.6 is kept as it is.
        Biometrics bio = record(peripheral(40, PeripheralType.Thermometer, "1809", "2A1C", 3, 3));
        assertNumber("36.6", bio.getBodyTemperature());
    }

    @Test
    public void thermometerOfId18ConvertsFahrenheit() throws Exception {
        // 986 x 10^-1 F
        device("1809", "2A1C", PROPERTY_INDICATE, false, bytes(0x01, 0xDA, 0x03, 0x00, 0xFF));
        // Flag 0x01 marks Fahrenheit: 98.6 °F converts as (98.6 − 32) × 5 / 9 = 37 °C.
        Biometrics bio = record(peripheral(18, PeripheralType.HeartRate, "1809", "2A1C", 3, 3));
        assertNumber("37", bio.getBodyTemperature());
    }

    private static byte[] bloodPressure(int systolic, int diastolic, int pulse) {
        // Flags 0x04 mark the pulse field; systolic, diastolic and mean pressure (90) fill bytes
        // 1–6 and pulse bytes 7–8, each little-endian.
        return bytes(0x04, systolic, 0, diastolic, 0, 90, 0, pulse, 0);
    }

    @Test
    public void bloodPressureReadsMeasurementWhenDeviceDisconnects() throws Exception {
        // The device hangs up after its one packet, and the record comes from that packet once the
        // link drops.
        device("1810", "2A35", PROPERTY_INDICATE, true, bloodPressure(120, 80, 72));
        Biometrics bio = record(peripheral(40, PeripheralType.BloodPressure, "1810", "2A35", 3, 3));
        assertNumber("120", bio.getSystolic());
        assertNumber("80", bio.getDiastolic());
        assertNumber("72", bio.getRestingHeartrate());
    }

    @Test
    public void bloodPressureOfId19KeepsEveryMeasurementUntilDisconnect() throws Exception {
        device("1810", "2A35", PROPERTY_INDICATE, true, bloodPressure(120, 80, 72), bloodPressure(118, 79, 70));
        // Both measurements are kept, in arrival order, so the second record holds 118.
        List<Record> records = read(peripheral(19, PeripheralType.HeartRate, "1810", "2A35", 3, 3)).records;
        assertEquals(2, records.size());
        assertNumber("118", ((Biometrics) records.get(1)).getSystolic());
    }

    // Advertised scales: weight in byte 7 (BCD hundreds, tens) and 8, XORed; byte 6 settled and unit bits.

    private void advertisedScale(int companyId, int xor, int flags, int high, int low) {
        // Nine bytes of manufacturer data under the given company id; the weight bytes are sent
        // XORed, e.g. 0x07 ^ 0x80 = 0x87.
        radio.addDevice(new StubBleDevice(SCALE_MAC, "Dev 1").advertiseService(uuid("181D"))
                .setManufacturerData(companyId, bytes(0, 0, 0, 0, 0, 0, flags, high ^ xor, low ^ xor)));
    }

    @Test
    public void advertisedScale16ReadsKilograms() throws Exception {
        // Decoded as BCD digits 07 and 25, the weight is 72.5 kg.
        advertisedScale(0x3D98, 0x80, 0x01, 0x07, 0x25);
        assertNumber("72.5", this.<Weight>record(peripheral(16, PeripheralType.WeightScale, "181D", "FFF4", 1, 3)).getWeight());
    }

    @Test
    public void advertisedScaleUnsettledGivesNoRecord() throws Exception {
        // With the flag byte cleared there is no settled reading, so no record comes and the read
        // ends with ConnectionTimeout.
        advertisedScale(0x3D98, 0x80, 0x00, 0x07, 0x25);
        Outcome outcome = read(peripheral(16, PeripheralType.WeightScale, "181D", "FFF4", 1, 3));
        assertNull(outcome.records);
        assertEquals(ConnectionTimeout, outcome.error);
    }

    @Test
    public void advertisedScaleConvertsStones() throws Exception {
        // 11 st 7 lb
        advertisedScale(0xCE73, 0xEB, 0x06, 0x11, 0x07);
        // 11 st 7 lb is 161 lb, 73.03 kg, and it is compared equal to "73.0", so the result is
        // held to one decimal.
        assertNumber("73.0", this.<Weight>record(peripheral(17, PeripheralType.WeightScale, "181D", "FFF4", 1, 3)).getWeight());
    }

    @Test
    public void backgroundServiceReadsAdvertisedScale17InPounds() throws Exception {
        // 154.3 lb
        advertisedScale(0xCE73, 0xEB, 0x00, 0x15, 0x43);
        Events events = new Events();
        // The listener is set before the peripherals, so the "start" event is logged.
        PassiveBluetoothManager.getInstance().setBluetoothListener(events);
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(peripheral(17, PeripheralType.WeightScale, "181D", "FFF4", 1, 3)));
        // Setting the peripherals starts BluetoothService through an Intent; Robolectric only
        // records that Intent, so the test builds and starts the service with it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        await(() -> events.records != null);
        // The service is destroyed before the log is checked, so only the first three entries are
        // compared and later ones, such as "stop", are ignored.
        service.destroy();
        assertEquals(Arrays.asList("start 1", "discovered 17", "success 17"), events.log.subList(0, 3));
        assertNumber("70.0", ((Weight) events.records.get(0)).getWeight());
    }
}
