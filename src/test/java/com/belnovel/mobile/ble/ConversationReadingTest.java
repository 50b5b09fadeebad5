/*
 * Runs BluetoothPeripheralController.read() against scripted StubBleDevice objects that play a
 * conversation: a record-access count and request for glucose meters, a password challenge
 * followed by a time write for one blood-pressure and scale family, three notification
 * registrations for another, and a fixed pairing write for devices without an advertised service.
 * Each script reacts in onWrite or onNotificationsEnabled and pushes readings with notify().
 * read() and failure() share the one Outcome field, wait for it to end, and assert the other half
 * stayed null. Expected timestamps come from at(), and packets that carry a seconds count take it
 * from since2010() on the same Dates.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral.PeripheralType;
import com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Foreground reading of the devices that hold a conversation: each stand-in plays its device's
 * side, with two or more stored readings, and the app reads it through read().
 */
public class ConversationReadingTest extends BleTestSupport {

    /**
     * Every conversation device uses this address; withPassword() keys its session data by it, and
     * device() names the device after its last two characters.
     */
    private static final String MAC = "C0:FF:EE:00:00:21";
    /**
     * Record access control point: count and report requests are written here and the responses
     * come back as notifications on it.
     */
    private static final UUID RACP = uuid("2A52");
    /**
     * The password the challenge test stores in the session; the script XORs it with RANDOM to
     * build the code it accepts.
     */
    private static final byte[] PASSWORD = b(0x12, 0x34, 0x56, 0x78);
    /**
     * The random number the challenge sends after the 0xA1 byte.
     */
    private static final byte[] RANDOM = b(0x0F, 0x3C, 0x5A, 0xA5);

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty Outcome.
     */
    private final Outcome outcome = new Outcome();

    /**
     * Each int is cast to byte, keeping its low 8 bits, so tables can be written as unsigned
     * values such as 0xE8, and shifted ints like s >> 8 keep bits 8 to 15.
     */
    static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * GregorianCalendar takes a zero-based month and uses the default time zone, with seconds and
     * milliseconds at zero.
     */
    static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute).getTime();
    }

    /** Seconds since 1 January 2010, local time, as Welch Allyn devices count. */
    static int since2010(Date time) {
        // Both calendars use the default time zone, so the difference is in local time; dividing
        // milliseconds by 1000 drops sub-second parts before the cast to int.
        return (int) ((time.getTime() - new GregorianCalendar(2010, Calendar.JANUARY, 1).getTimeInMillis()) / 1000);
    }

    /** Longer timeouts than BleTestSupport's: the Welch Allyn flows take a few seconds. */
    static BluetoothPeripheral peripheral(int id, PeripheralType type, String service, String characteristic) {
        // The "Dev.*" pattern matches every name that device() gives.
        return new BluetoothPeripheral(id, type, "Dev.*", service, characteristic, 10, 10, "123456");
    }

    /** A device in range named "Dev ..", its characteristics in one service. */
    StubBleDevice device(String mac, String service, StubDeviceScript script, String... characteristics) {
        // substring(15) takes the last two characters of a 17-character address, giving names like
        // "Dev 21".
        StubBleDevice device = new StubBleDevice(mac, "Dev " + mac.substring(15));
        // With no service the device advertises nothing and its characteristics are placed under
        // FFF0.
        if (service != null) {
            device.advertiseService(uuid(service));
        }
        for (String c : characteristics) {
            // Every characteristic gets notify, indicate and write, so whichever the module uses
            // is available.
            device.addCharacteristic(uuid(service == null ? "FFF0" : service), uuid(c), PROPERTY_NOTIFY | PROPERTY_INDICATE | PROPERTY_WRITE);
        }
        device.setScript(script);
        radio.addDevice(device);
        return device;
    }

    List<Record> read(BluetoothPeripheral peripheral) throws Exception {
        // Starts the read and waits until either callback has run; a lingering error fails the
        // assertion before records are returned.
        new BluetoothPeripheralController(peripheral, outcome).read();
        await(outcome::ended);
        assertNull(outcome.error);
        return outcome.records;
    }

    BluetoothError failure(BluetoothPeripheral peripheral) throws Exception {
        // The mirror of read(): the read must end in onFail with records still null, and the error
        // is returned for the caller to compare.
        new BluetoothPeripheralController(peripheral, outcome).read();
        await(outcome::ended);
        assertNull(outcome.records);
        return outcome.error;
    }

    static void assertRecord(Record record, Date time, BigDecimal expected, BigDecimal actual) {
        // compareTo ignores scale, so "120.0" equals 120; the record itself only supplies the
        // timestamp.
        assertEquals(0, expected.compareTo(actual));
        assertEquals(time, record.getTimestamp());
    }

    static Biometrics bio(List<Record> records, int i) {
        return (Biometrics) records.get(i);
    }

    // --- Standard glucose: RACP on 2A52, Glucose Measurement 2A18, Measurement Context 2A34

    /**
     * Stores three readings: 120 mg/dL (as kg/L), 6.5 mmol/L (as mol/L) and one without a value.
     * It answers the count request, sends the readings from the asked sequence number up, each
     * with its context when it keeps them, and closes with the RACP response code given.
     */
    StubBleDevice glucoseMeter(String mac, final boolean contexts, final int responseCode) {
        // The context flag 0x10 is ORed into the first byte of each stored reading only when
        // contexts are kept.
        final int context = contexts ? 0x10 : 0;
        return glucoseMeter(mac, contexts, responseCode,
                b(context | 0x02, 1, 0, 0xE8, 0x07, 3, 5, 7, 30, 0, 0x78, 0xB0, 0x11),
                b(context | 0x06, 2, 0, 0xE8, 0x07, 3, 5, 12, 15, 0, 0x41, 0xC0, 0x11),
                b(context | 0x02, 3, 0, 0xE8, 0x07, 3, 6, 9, 0, 0, 0xFF, 0x07, 0x11));
    }

    StubBleDevice glucoseMeter(String mac, final boolean contexts, final int responseCode, final byte[]... stored) {
        return device(mac, "1808", new StubDeviceScript() {
            @Override
            public void onWrite(StubBleDevice device, UUID characteristic, byte[] v) {
                // A first byte of 0x04 is the count request; the reply carries stored.length in
                // its third byte.
                if (v[0] == 0x04) {
                    device.notify(RACP, b(0x05, 0x00, stored.length, 0));
                } else if (v[0] == 0x01 && v[1] == 0x03 && v[2] == 0x01) {
                    for (byte[] m : stored) {
                        if (m[1] >= (v[3] & 0xFF | (v[4] & 0xFF) << 8)) {
                            device.notify(uuid("2A18"), m);
                            if (contexts) {
                                // The context carries the same sequence byte as its measurement,
                                // which is how the two can be paired.
                                device.notify(uuid("2A34"), b(0x00, m[1], 0));
                            }
                        }
                    }
                    // The closing response; 0x01 lets the read succeed, and
                    // failedRacpResponseFailsTheRead passes 0x05 to make it fail.
                    device.notify(RACP, b(0x06, 0x00, 0x01, responseCode));
                }
            }
        }, contexts ? new String[]{"2A18", "2A34", "2A52"} : new String[]{"2A18", "2A52"});
    }

    /**
     * Three readings are stored but two records come back: the one without a value is dropped, and
     * the 6.5 mmol/L reading comes back as 117.1.
     */
    static void assertGlucose(List<Record> records) {
        assertEquals(2, records.size());
        assertRecord(records.get(0), at(5, 7, 30), new BigDecimal("120.0"), bio(records, 0).getBloodGlucose());
        assertRecord(records.get(1), at(5, 12, 15), new BigDecimal("117.1"), bio(records, 1).getBloodGlucose());
    }

    @Test
    public void glucoseMeterSendsItsRecordsThroughRacp() throws Exception {
        StubBleDevice meter = glucoseMeter(MAC, true, 0x01);
        assertGlucose(read(peripheral(29, PeripheralType.GlucoseMeter, "1808", "2A18")));
        // From max(3 - 20, 1) up; the meter stays connected until the module disconnects.
        List<StubBleDevice.Write> writes = meter.getWrites();
        // Earlier writes include the count request; only the last one, the report request with
        // operand 1, is checked.
        assertArrayEquals(b(0x01, 0x03, 0x01, 1, 0), writes.get(writes.size() - 1).value);
        // Checked after the read ends: the link ends up closed.
        assertEquals(RxBleConnectionState.DISCONNECTED, meter.getConnectionState());
    }

    @Test
    public void glucoseMeterKeepsTheTwentyNewestOfFortyInSequenceOrder() throws Exception {
        // Sequence number i and minute i go together, so readings 21 to 40 are the twenty newest,
        // and their times are listed in sequence order.
        byte[][] stored = new byte[40][];
        List<Date> newest = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            stored[i - 1] = b(0x12, i, 0, 0xE8, 0x07, 3, 5, 7, i, 0, 0x78, 0xB0, 0x11);
            if (i > 20) {
                newest.add(at(5, 7, i));
            }
        }
        glucoseMeter(MAC, true, 0x01, stored);
        List<Date> times = new ArrayList<>();
        for (Record record : read(peripheral(29, PeripheralType.GlucoseMeter, "1808", "2A18"))) {
            times.add(record.getTimestamp());
        }
        // List equality checks both which readings were kept and the order they were returned in.
        assertEquals(newest, times);
    }

    @Test
    public void failedRacpResponseFailsTheRead() throws Exception {
        glucoseMeter(MAC, true, 0x05); // invalid operand
        assertEquals(BluetoothError.CommunicationFailure, failure(peripheral(20, PeripheralType.GlucoseMeter, "1808", "2A18")));
    }

    @Test
    public void accuChekIsReadFromTheBondedList() throws Exception {
        // Bonded under its own address, it advertises under another one.
        StubBleDevice meter = glucoseMeter(MAC, true, 0x01);
        // Bonded but not advertising, the meter can only be reached through the bonded list.
        meter.setBonded(true);
        meter.setAdvertising(false);
        // The second device advertises the glucose service but has no characteristics, so a read
        // that picked it from a scan would find nothing to read.
        device("C0:FF:EE:00:00:99", "1808", new StubDeviceScript() {
        });
        // The read succeeds only by reaching the bonded meter that does not advertise.
        assertGlucose(read(peripheral(23, PeripheralType.GlucoseMeter, "1808", "2A18")));
    }

    @Test
    public void accuChekWithNoneBondedFails() throws Exception {
        glucoseMeter(MAC, true, 0x01);
        // Same peripheral id as the bonded test: the meter advertises but is not bonded, and the
        // read fails.
        assertEquals(BluetoothError.CommunicationFailure, failure(peripheral(23, PeripheralType.GlucoseMeter, "1808", "2A18")));
    }

    @Test
    public void rocheInstantReadsMeasurementsWithoutContext() throws Exception {
        glucoseMeter(MAC, false, 0x01);
        // Without contexts the meter has no 2A34 characteristic and sends no context
        // notifications, and the same two records still come back.
        assertGlucose(read(peripheral(30, PeripheralType.GlucoseMeter, "1808", "2A18")));
    }

    // --- Welch Allyn: random number answered with the password, time written, then readings

    /**
     * Challenges with a random number once pairing indications are on, drops the link on a wrong
     * verification code, and sends the next batch of readings when the time is written.
     */
    StubBleDevice welchAllyn(String service, final String measurement, final byte[][]... batches) {
        // A one-element array lets the anonymous script advance the counter; each time write
        // consumes the next batch, and a time write beyond the last batch would throw an index
        // error inside the script.
        final int[] connection = {0};
        return device(MAC, service, new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // Only enabling 8A82 starts the challenge: 0xA1 followed by the four random bytes.
                if (characteristic.equals(uuid("8A82"))) {
                    device.notify(characteristic, b(0xA1, RANDOM[0], RANDOM[1], RANDOM[2], RANDOM[3]));
                }
            }

            @Override
            public void onWrite(StubBleDevice device, UUID characteristic, byte[] v) {
                // The accepted code is 0x20 followed by each password byte XORed with the matching
                // random byte.
                byte[] code = b(0x20, PASSWORD[0] ^ RANDOM[0], PASSWORD[1] ^ RANDOM[1], PASSWORD[2] ^ RANDOM[2], PASSWORD[3] ^ RANDOM[3]);
                // A 0x20 write with any other code drops the link, and no readings are sent.
                if (v[0] == 0x20 && !Arrays.equals(code, v)) {
                    device.disconnect();
                } else if (v[0] == 0x02 && v.length == 5) {
                    for (byte[] reading : batches[connection[0]++]) {
                        device.notify(uuid(measurement), reading);
                    }
                }
            }
        }, "8A81", "8A82", "8A22", measurement);
    }

    /** As pairing leaves it. */
    static BluetoothPeripheral withPassword(BluetoothPeripheral peripheral, byte[] password) {
        // Session data is keyed by the device address; the one-entry map is copied into a
        // ConcurrentHashMap so that it can be changed.
        peripheral.setSessionData(MAC, new ConcurrentHashMap<String, Object>(Collections.singletonMap("password", password)));
        return peripheral;
    }

    static byte[] welchAllynBP(Date time, int systolic, int diastolic, int pulse) {
        int s = since2010(time);
        // Systolic at byte 1, diastolic at byte 3, pulse at byte 11, each as a low byte only; the
        // seconds count fills bytes 7 to 10, least significant first.
        return b(0x00, systolic, 0, diastolic, 0, 0, 0, s, s >> 8, s >> 16, s >> 24, pulse, 0);
    }

    /** The weight as FLOAT, mantissa x 10^-1 kg. */
    static byte[] welchAllynScale(Date time, int hectograms) {
        int s = since2010(time);
        // For 805 the bytes are 0x25, 0x03, 0x00 with exponent 0xFF (-1), which is 80.5 kg.
        return b(0x00, hectograms, hectograms >> 8, hectograms >> 16, 0xFF, s, s >> 8, s >> 16, s >> 24);
    }

    @Test
    public void welchAllynBPAnswersTheChallengeAndReadsIndications() throws Exception {
        // One batch: the readings of a single time write.
        welchAllyn("1810", "2A35", new byte[][]{welchAllynBP(at(4, 8, 0), 120, 80, 70), welchAllynBP(at(5, 8, 5), 131, 85, 66)});
        List<Record> records = read(withPassword(peripheral(22, PeripheralType.BloodPressure, "1810", "2A35"), PASSWORD));
        assertEquals(2, records.size());
        assertRecord(records.get(0), at(4, 8, 0), new BigDecimal(120), bio(records, 0).getSystolic());
        assertEquals(0, new BigDecimal(80).compareTo(bio(records, 0).getDiastolic()));
        assertEquals(0, new BigDecimal(70).compareTo(bio(records, 0).getRestingHeartrate()));
        assertRecord(records.get(1), at(5, 8, 5), new BigDecimal(131), bio(records, 1).getSystolic());
        assertEquals(0, new BigDecimal(66).compareTo(bio(records, 1).getRestingHeartrate()));
    }

    @Test
    public void welchAllynDisconnectingDuringVerificationFailsTheRead() throws Exception {
        welchAllyn("1810", "2A35", new byte[][]{welchAllynBP(at(4, 8, 0), 120, 80, 70)});
        // With the wrong password the code differs, the device drops the link, and the read
        // reports NoReading, not CommunicationFailure.
        BluetoothError error = failure(withPassword(peripheral(22, PeripheralType.BloodPressure, "1810", "2A35"), b(1, 2, 3, 4)));
        assertEquals(BluetoothError.NoReading, error);
    }

    @Test
    public void welchAllynScaleReadsBothConnections() throws Exception {
        // Two batches mean two time writes; all three readings come back in the order sent.
        welchAllyn("181D", "2A9D", new byte[][]{welchAllynScale(at(4, 7, 0), 805), welchAllynScale(at(5, 7, 0), 801)},
                new byte[][]{welchAllynScale(at(6, 7, 0), 798)});
        List<Record> records = read(withPassword(peripheral(21, PeripheralType.WeightScale, "181D", "2A9D"), PASSWORD));
        assertEquals(3, records.size());
        assertRecord(records.get(0), at(4, 7, 0), new BigDecimal("80.5"), ((Weight) records.get(0)).getWeight());
        assertRecord(records.get(1), at(5, 7, 0), new BigDecimal("80.1"), ((Weight) records.get(1)).getWeight());
        assertRecord(records.get(2), at(6, 7, 0), new BigDecimal("79.8"), ((Weight) records.get(2)).getWeight());
    }

    // --- Omron: time, battery and measurement registrations, then indications until it disconnects

    StubBleDevice omron(String service, final String measurement, final byte[]... readings) {
        // The set counts distinct characteristics, so enabling one twice does not advance it;
        // readings go out only after the time, battery and measurement characteristics are all
        // enabled, and then the device disconnects.
        final Set<UUID> enabled = new HashSet<>();
        return device(MAC, service, new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                enabled.add(characteristic);
                if (enabled.size() == 3) {
                    for (byte[] reading : readings) {
                        device.notify(uuid(measurement), reading);
                    }
                    device.disconnect();
                }
            }
        }, "2A2B", "2A19", measurement);
    }

    @Test
    public void omronBPReadsEachIndicationUntilItDisconnects() throws Exception {
        // 120/80 mmHg, pulse 70; then 16.0/10.7 kPa, pulse 66
        omron("1810", "2A35", b(0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 3, 4, 8, 0, 0, 70, 0),
                b(0x07, 0xA0, 0xF0, 0x6B, 0xF0, 0x7C, 0xF0, 0xE8, 0x07, 3, 5, 8, 5, 0, 66, 0));
        // The second reading is in kPa yet is checked as 120/80, so it comes back in mmHg.
        List<Record> records = read(peripheral(24, PeripheralType.BloodPressure, "1810", "2A35"));
        assertEquals(2, records.size());
        assertRecord(records.get(0), at(4, 8, 0), new BigDecimal(120), bio(records, 0).getSystolic());
        assertEquals(0, new BigDecimal(80).compareTo(bio(records, 0).getDiastolic()));
        assertEquals(0, new BigDecimal(70).compareTo(bio(records, 0).getRestingHeartrate()));
        assertRecord(records.get(1), at(5, 8, 5), new BigDecimal(120), bio(records, 1).getSystolic());
        assertEquals(0, new BigDecimal(80).compareTo(bio(records, 1).getDiastolic()));
    }

    @Test
    public void omronWeightReadsEachIndicationUntilItDisconnects() throws Exception {
        // 14000 x 0.005 kg; then 15432 x 0.01 lb
        omron("181D", "2A9D", b(0x02, 0xB0, 0x36, 0xE8, 0x07, 3, 4, 7, 0, 0), b(0x03, 0x48, 0x3C, 0xE8, 0x07, 3, 5, 7, 0, 0));
        List<Record> records = read(peripheral(27, PeripheralType.WeightScale, "181D", "2A9D"));
        assertEquals(2, records.size());
        assertRecord(records.get(0), at(4, 7, 0), new BigDecimal(70), ((Weight) records.get(0)).getWeight());
        assertEquals(at(5, 7, 0), records.get(1).getTimestamp());
        // 154.32 lb × 0.45359237 = 69.998 kg, checked to within 0.001.
        assertEquals(69.998, ((Weight) records.get(1)).getWeight().doubleValue(), 0.001);
    }

    // --- ChoiceMMed: pairing bytes to CD20, the reply on CD01 checked, readings on CD04

    StubBleDevice choiceMMed(final byte[] reply, final byte[]... readings) {
        // No service is given, so the device does not advertise and its characteristics sit under
        // FFF0.
        return device(MAC, null, new StubDeviceScript() {
            @Override
            public void onWrite(StubBleDevice device, UUID characteristic, byte[] v) {
                // Only this exact pairing write to CD20 triggers anything: the reply on CD01, then
                // every reading on CD04.
                if (characteristic.equals(uuid("CD20")) && Arrays.equals(v, b(0xAA, 0x55, 0x04, 0xB1, 0, 0, 0xB5))) {
                    device.notify(uuid("CD01"), reply);
                    for (byte[] reading : readings) {
                        device.notify(uuid("CD04"), reading);
                    }
                }
            }
        }, "CD01", "CD02", "CD03", "CD04", "CD20");
    }

    /**
     * The reply that lets the read go on; choiceMMedWithAnotherCryptoReplyFails changes its fifth
     * and last bytes, and that read fails.
     */
    private static final byte[] CRYPTO_REPLY = b(0x55, 0xAA, 0x03, 0xB1, 0x00, 0xB4);

    @Test
    public void choiceMMedSpO2TakesTheFirstValidReading() throws Exception {
        // The zero packet is skipped, 98/72 becomes the one record, and the later 97/75 is
        // ignored.
        choiceMMed(CRYPTO_REPLY, b(0x55, 0xAA, 0x04, 0, 0), b(0x55, 0xAA, 0x04, 98, 72), b(0x55, 0xAA, 0x04, 97, 75));
        List<Record> records = read(peripheral(25, PeripheralType.PulseOximeter, null, "CD04"));
        assertEquals(1, records.size());
        assertEquals(0, new BigDecimal(98).compareTo(bio(records, 0).getSpo2()));
        assertEquals(0, new BigDecimal(72).compareTo(bio(records, 0).getRestingHeartrate()));
    }

    @Test
    public void choiceMMedSpO2IsFoundWhenItsDeviceAdvertisesAService() throws Exception {
        // The same reader also finds the device when it advertises FFF0.
        choiceMMed(CRYPTO_REPLY, b(0x55, 0xAA, 0x04, 96, 70)).advertiseService(uuid("FFF0"));
        List<Record> records = read(peripheral(25, PeripheralType.PulseOximeter, null, "CD04"));
        assertEquals(0, new BigDecimal(96).compareTo(bio(records, 0).getSpo2()));
    }

    @Test
    public void choiceMMedScaleSkipsAShortPacket() throws Exception {
        // The four-byte packet is too short and is skipped; the next one carries 0x035B = 859
        // tenths, which is 85.9 kg.
        choiceMMed(CRYPTO_REPLY, b(0x55, 0xAA, 0x06, 0), b(0x55, 0xAA, 0x06, 0, 0, 0x5B, 0x03));
        List<Record> records = read(peripheral(26, PeripheralType.WeightScale, null, "CD04"));
        assertEquals(0, new BigDecimal("85.9").compareTo(((Weight) records.get(0)).getWeight()));
    }

    @Test
    public void choiceMMedScaleTakesTheFirstValidReading() throws Exception {
        // A zero weight is skipped; 0x02D5 = 725 tenths is taken as 72.5 kg, and the later 0x02DA
        // is ignored.
        choiceMMed(CRYPTO_REPLY, b(0x55, 0xAA, 0x06, 0, 0, 0, 0), b(0x55, 0xAA, 0x06, 0, 0, 0xD5, 0x02), b(0x55, 0xAA, 0x06, 0, 0, 0xDA, 0x02));
        List<Record> records = read(peripheral(26, PeripheralType.WeightScale, null, "CD04"));
        assertEquals(1, records.size());
        assertEquals(0, new BigDecimal("72.5").compareTo(((Weight) records.get(0)).getWeight()));
    }

    @Test
    public void choiceMMedWithAnotherCryptoReplyFails() throws Exception {
        choiceMMed(b(0x55, 0xAA, 0x03, 0xB1, 0x01, 0xB5), b(0x55, 0xAA, 0x04, 98, 72), b(0x55, 0xAA, 0x04, 97, 75));
        assertEquals(BluetoothError.CommunicationFailure, failure(peripheral(25, PeripheralType.PulseOximeter, null, "CD04")));
    }
}
