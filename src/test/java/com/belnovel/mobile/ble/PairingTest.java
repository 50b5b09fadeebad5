/*
 * Runs pair() against stub devices for each kind of peripheral the controller factory treats
 * differently. It checks the bond state, the PIN entered, the vendor setup writes and how failures
 * are reported. Each test places a StubBleDevice at MAC, may script how it answers writes and
 * notification setup, pairs, then inspects the bond and the device's write log. The pair helper
 * waits for the end and requires success, which is no error and an empty record list. Tests that
 * expect a failure drive the controller themselves.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.belnovel.mobile.Peripheral.PeripheralType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Foreground pairing through pair(), one test per scanning controller the factory picks. */
public class PairingTest extends BleTestSupport {

    private static final String MAC = "C0:FF:EE:00:00:10";

    /**
     * Every device placed this way shares one MAC, so outcome.found can be compared with MAC.
     */
    private StubBleDevice device(String name, String service) {
        StubBleDevice device = new StubBleDevice(MAC, name).advertiseService(uuid(service));
        radio.addDevice(device);
        return device;
    }

    /**
     * Success means no error and an empty record list; pairing reads no measurements, and a failed
     * job leaves records null.
     */
    private static Outcome pair(BluetoothPeripheral peripheral) throws Exception {
        Outcome outcome = new Outcome();
        new BluetoothPeripheralController(peripheral, outcome).pair();
        await(outcome::ended);
        assertNull(outcome.error);
        assertEquals(Collections.emptyList(), outcome.records);
        return outcome;
    }

    /** The values the device received on one characteristic, oldest first. */
    private static List<byte[]> written(StubBleDevice device, UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (StubBleDevice.Write w : device.getWrites()) {
            // A null descriptor marks a characteristic write, so CCC writes that enable
            // notifications are left out.
            if (w.characteristic.equals(characteristic) && w.descriptor == null) {
                values.add(w.value);
            }
        }
        return values;
    }

    private static void assertBonded(StubBleDevice device) {
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBluetoothDevice().getBondState());
    }

    @Test
    public void defaultControllerBondsWithThePeripheralsPin() throws Exception {
        // The device bonds only with PIN 123456, so bonding succeeds only if the controller enters
        // the peripheral's PIN.
        StubBleDevice bp = device("BP 3", "1810").requirePin("123456");
        pair(peripheral(3, PeripheralType.BloodPressure, "BP.*", "1810", "2A35"));
        assertBonded(bp);
        assertArrayEquals("123456".getBytes(), shadowOf(bp.getBluetoothDevice()).getPin());
        // This controller bonds without writing any characteristic or descriptor.
        assertTrue(bp.getWrites().isEmpty());
    }

    @Test
    public void aclDisconnectWhileConnectingIsPairingFailure() throws Exception {
        // The device wants another PIN, so the bond waits in BONDING.
        StubBleDevice bp = device("BP 3", "1810").requirePin("000000");
        // The test drives the controller itself because pair() would require success.
        Outcome outcome = new Outcome();
        new BluetoothPeripheralController(peripheral(3, PeripheralType.BloodPressure, "BP.*", "1810", "2A35"), outcome).pair();
        final BluetoothDevice system = bp.getBluetoothDevice();
        // Once a PIN has been entered, bonding is under way and stuck, because the device wants a
        // different one.
        await(() -> shadowOf(system).getPin() != null);
        // Sends the system's link-loss broadcast for the device while it is still bonding.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, system));
        await(outcome::ended);
        // A link lost during bonding must be reported as PairingFailure, not as a timeout.
        assertEquals(BluetoothPeripheralController.BluetoothError.PairingFailure, outcome.error);
    }

    @Test
    public void rxControllerBondsThenDiscovers() throws Exception {
        StubBleDevice meter = device("Meter 2", "1808");
        pair(peripheral(2, PeripheralType.GlucoseMeter, "Meter.*", "1808", "2A18"));
        assertBonded(meter);
        // The generic Rx controller bonds and discovers services but writes nothing.
        assertTrue(meter.getWrites().isEmpty());
    }

    @Test
    public void rocheControllerHoldsTheLinkAfterDiscovery() throws Exception {
        StubBleDevice meter = device("Meter 23", "1808");
        long start = System.currentTimeMillis();
        // The link is held 3 s after discovery, so it needs more than 3 s to connect and finish.
        pair(new BluetoothPeripheral(23, PeripheralType.GlucoseMeter, "Meter.*", "1808", "2A18", 10, 3, "123456"));
        // Connecting, discovering and the 3 s hold together take at least 3000 ms, so a shorter
        // run means the link was not held.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertBonded(meter);
        assertTrue(meter.getWrites().isEmpty());
    }

    @Test
    public void trueMetrixControllerSetsTheMetersClock() throws Exception {
        final UUID custom = UUID.fromString(TrueMetrixRxScanningController.TRUE_METRIX_CUSTOM_CHARACTERISTIC);
        StubBleDevice meter = device("Meter 15", "1808");
        // Adds the vendor characteristic, taken from the controller's own constants, with notify
        // and write so the controller can talk to it.
        meter.addCharacteristic(UUID.fromString(TrueMetrixRxScanningController.TRUE_METRIX_CUSTOM_SERVICE), custom, PROPERTY_NOTIFY | PROPERTY_WRITE);
        meter.setScript(new StubDeviceScript() {
            @Override
            public void onWrite(StubBleDevice device, UUID characteristic, byte[] value) {
                // Answers only the write whose first byte is 7, the clock write decoded below.
                // Without this reply the pairing fails, as the next test shows.
                if (value[0] == 0x07) {
                    device.notify(characteristic, new byte[]{0x06, 0x00});
                }
            }
        });
        pair(peripheral(15, PeripheralType.GlucoseMeter, "Meter.*", "1808", "2A18"));
        assertBonded(meter);
        List<byte[]> values = written(meter, custom);
        // Exactly two writes are expected: the fixed 0B 01 first, then the clock.
        assertEquals(2, values.size());
        assertArrayEquals(new byte[]{0x0B, 0x01}, values.get(0));
        byte[] t = values.get(1);
        assertEquals(7, t[0]);
        // Bytes 1 to 6 are year since 2000, month from 1, day, hour, minute and second. Calendar
        // months start at 0, hence t[2] - 1; for example 24, 5, 6, 7, 8, 9 is 6 May 2024 07:08:09
        // local time.
        long sent = new GregorianCalendar(2000 + t[1], t[2] - 1, t[3], t[4], t[5], t[6]).getTimeInMillis();
        // The sent clock must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
    }

    @Test
    public void trueMetrixMeterThatNeverRepliesFailsThePairing() throws Exception {
        StubBleDevice meter = device("Meter 15", "1808");
        meter.addCharacteristic(UUID.fromString(TrueMetrixRxScanningController.TRUE_METRIX_CUSTOM_SERVICE),
                UUID.fromString(TrueMetrixRxScanningController.TRUE_METRIX_CUSTOM_CHARACTERISTIC), PROPERTY_NOTIFY | PROPERTY_WRITE);
        Outcome outcome = new Outcome();
        long start = System.currentTimeMillis();
        new BluetoothPeripheralController(peripheral(15, PeripheralType.GlucoseMeter, "Meter.*", "1808", "2A18"), outcome).pair();
        await(outcome::ended);
        // With no reply to its clock write, the controller has to give up within 8 s instead of
        // waiting forever.
        assertTrue(System.currentTimeMillis() - start < 8000);
        // Either error is accepted, depending on whether the connect or the exchange is the step
        // that gives up.
        assertTrue(outcome.error == BluetoothPeripheralController.BluetoothError.ConnectionTimeout
                || outcome.error == BluetoothPeripheralController.BluetoothError.CommunicationFailure);
        // A failed pairing must still unregister its foreground controller.
        assertTrue(PassiveBluetoothManager.getInstance().getForegroundBluetoothControllers().isEmpty());
    }

    @Test
    public void omronControllerEndsOnTheFirstTimeNotification() throws Exception {
        StubBleDevice bp = device("BP 24", "1810");
        // The standard Current Time, Battery Level and Blood Pressure Measurement characteristics;
        // only the measurement indicates.
        bp.addCharacteristic(uuid("1805"), uuid("2A2B"), PROPERTY_READ | PROPERTY_NOTIFY);
        bp.addCharacteristic(uuid("180F"), uuid("2A19"), PROPERTY_READ | PROPERTY_NOTIFY);
        bp.addCharacteristic(uuid("1810"), uuid("2A35"), PROPERTY_INDICATE);
        bp.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // Only 2A35 is set up as an indication, so the time notification comes after all
                // three subscriptions, and the controller ends on it.
                if (indication) {
                    // 2024-05-06 07:08:09, Monday
                    device.notify(uuid("2A2B"), new byte[]{(byte) 0xE8, 0x07, 5, 6, 7, 8, 9, 1, 0, 0});
                }
            }
        });
        pair(peripheral(24, PeripheralType.BloodPressure, "BP.*", "1810", "2A35"));
        assertBonded(bp);
        List<String> enabled = new ArrayList<>();
        for (StubBleDevice.Write w : bp.getWrites()) {
            // Turns each write into the short UUID and the first value byte:
            // "00002a2b-…".substring(4, 8) is "2a2b", 1 means notifications and 2 means
            // indications on the 0x2902 descriptor.
            enabled.add(w.characteristic.toString().substring(4, 8) + "=" + w.value[0]);
        }
        // The log holds only these three CCC writes, in this order, so the controller writes
        // nothing else.
        assertEquals(Arrays.asList("2a2b=1", "2a19=1", "2a35=2"), enabled);
    }

    @Test
    public void welchAllynControllerAnswersTheChallengeAndKeepsThePassword() throws Exception {
        // Not starting with "1", this one is never taken.
        radio.addDevice(new StubBleDevice("C0:FF:EE:00:00:11", "0BP100").advertiseService(uuid("1810")));
        // The pattern ".BP100" matches both names, but only this device, at MAC, may be chosen.
        StubBleDevice bp = device("1BP100", "1810");
        bp.addCharacteristic(uuid("1810"), uuid("2A35"), PROPERTY_INDICATE);
        // The write characteristic 8A81 and the indicating 8A82 of custom service 8A80 carry the
        // challenge exchange.
        bp.addCharacteristic(uuid("8A80"), uuid("8A81"), PROPERTY_WRITE);
        bp.addCharacteristic(uuid("8A80"), uuid("8A82"), PROPERTY_INDICATE);
        final AtomicBoolean sent = new AtomicBoolean();
        bp.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // Sends the A0 challenge 11 22 33 44 once, on the first subscription to 8A82.
                if (characteristic.equals(uuid("8A82")) && !sent.getAndSet(true)) {
                    device.notify(characteristic, new byte[]{(byte) 0xA0, 0x11, 0x22, 0x33, 0x44});
                }
            }

            @Override
            public void onWrite(StubBleDevice device, UUID characteristic, byte[] value) {
                // A write starting 0x21 gets the A1 reply the controller needs to go on.
                if (value[0] == 0x21) {
                    device.notify(uuid("8A82"), new byte[]{(byte) 0xA1, 0x0F, 0x0F, (byte) 0xF0, 0x00});
                }
            }
        });
        BluetoothPeripheral peripheral = peripheral(22, PeripheralType.BloodPressure, ".BP100", "1810", "2A35");
        Outcome outcome = pair(peripheral);
        assertEquals(MAC, outcome.found.getAddress());
        // The four challenge bytes are kept as the session's password under the device's MAC.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, (byte[]) peripheral.getSessionData(MAC).get("password"));
        List<byte[]> values = written(bp, uuid("8A81"));
        assertEquals(4, values.size());
        // After the 0x21 and 0x20 command bytes come four bytes the controller derives from the
        // challenge; the test pins their exact values.
        assertArrayEquals(new byte[]{0x21, (byte) 0xBA, 0x43, (byte) 0xDC, 0x65}, values.get(0));
        assertArrayEquals(new byte[]{0x20, 0x1E, 0x2D, (byte) 0xC3, 0x44}, values.get(1));
        byte[] t = values.get(2);
        assertEquals(0x02, t[0]);
        // The seconds are little-endian. The top byte is widened to long before the shift, so 0x80
        // or more at t[4] cannot turn the value negative.
        long seconds = (t[1] & 0xFF) | (t[2] & 0xFF) << 8 | (t[3] & 0xFF) << 16 | (long) (t[4] & 0xFF) << 24;
        // Seconds since 1 January 2010 in the default time zone; the sent value must be within 60
        // s of this.
        long expected = (System.currentTimeMillis() - new GregorianCalendar(2010, Calendar.JANUARY, 1).getTimeInMillis()) / 1000;
        assertTrue(Math.abs(expected - seconds) < 60);
        // The final write is the single byte 0x22.
        assertArrayEquals(new byte[]{0x22}, values.get(3));
    }
}
