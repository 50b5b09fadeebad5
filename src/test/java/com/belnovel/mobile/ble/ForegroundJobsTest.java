/*
 * Runs foreground jobs of BluetoothPeripheralController against the stub radio and checks what
 * reaches the shared Outcome. Scanning must find the device, and a read must pause the background
 * BluetoothService while it runs and restart it afterwards. Each refused or failed read must be
 * reported with the BluetoothError that matches its cause. Each test changes the user, the radio
 * state, the licence or the devices in range, then starts one job and waits until the outcome is
 * ended or has a found device before asserting.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.Peripheral.PeripheralType;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.TestAccess;
import com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError;
import com.polidea.rxandroidble.RxBleClient;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ForegroundJobsTest extends BleTestSupport {

    /**
     * Listener for the controller in every test; JUnit 4 makes a new test object per method, so no
     * results carry over between tests.
     */
    private final Outcome outcome = new Outcome();

    /**
     * Shared body of the failure tests: starts a read, waits for its end and requires records to
     * be null, so the error is the only result; a successful pairing instead ends with an empty
     * list.
     */
    private BluetoothError readFails(BluetoothPeripheral peripheral) throws Exception {
        new BluetoothPeripheralController(peripheral, outcome).read();
        await(outcome::ended);
        assertNull(outcome.records);
        return outcome.error;
    }

    @Test
    public void scanFindsThePeripheralsDevice() throws Exception {
        weightScale();
        new BluetoothPeripheralController(SCALE, outcome).scan();
        await(() -> outcome.found != null);
        assertEquals(SCALE_MAC, outcome.found.getAddress());
    }

    @Test
    public void foregroundReadPausesBackgroundScanningUntilItEnds() throws Exception {
        weightScale();
        // A passive peripheral gives the background service a reason to run, so the read has
        // something to pause and resume.
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(SCALE));
        // Forgets any start caused by the line above, so the later start checks only see starts
        // that follow the read.
        shadowOf(app).clearStartedServices();
        new BluetoothPeripheralController(SCALE, outcome).read();
        // Checked right after read() returns with no waiting, so the stop has to happen inside the
        // call itself.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Background scanning must stay off for as long as the foreground read is running.
        assertNull(shadowOf(app).getNextStartedService());
        await(outcome::ended);
        assertEquals(1, outcome.records.size());
        // Only after the read has ended is the service started again.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void foregroundReadWithNoPassivePeripheralsStartsNoBackgroundService() throws Exception {
        weightScale();
        new BluetoothPeripheralController(SCALE, outcome).read();
        await(outcome::ended);
        // With no passive peripherals there is nothing to resume, so ending the read must start no
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutTheLicenceReadIsRefusedAndBackgroundScanningResumes() {
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(SCALE));
        // Revoking the licence makes read() throw SecurityException synchronously, instead of
        // reporting an error through the outcome.
        TestAccess.revokeBle();
        shadowOf(app).clearStartedServices();
        try {
            new BluetoothPeripheralController(SCALE, outcome).read();
            fail("read without the BLE feature");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().contains("BLE"));
        } finally {
            // In finally, so the licence comes back even when an assertion fails and later tests
            // keep BLE.
            TestAccess.grantBle();
        }
        // A refused read must leave no foreground controller registered, and it must restart the
        // background service it would have paused.
        assertTrue(PassiveBluetoothManager.getInstance().getForegroundBluetoothControllers().isEmpty());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void readWithNobodySignedInFailsWithNoUser() throws Exception {
        Session.getInstance().setUser(null);
        assertEquals(BluetoothError.NoUser, readFails(SCALE));
    }

    @Test
    public void readWithBluetoothOffFailsWithBluetoothTurnedOff() throws Exception {
        radio.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED);
        assertEquals(BluetoothError.BluetoothTurnedOff, readFails(SCALE));
    }

    @Test
    public void readWithoutLocationPermissionFailsWithInvalidPermissions() throws Exception {
        radio.setState(RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED);
        assertEquals(BluetoothError.InvalidPermissions, readFails(SCALE));
    }

    @Test
    public void readWithNothingInRangeFailsWithConnectionTimeout() throws Exception {
        // weightScale() is not called here, so no device is in range and the scan can never match;
        // the read ends by timing out.
        BluetoothPeripheral farAway = new BluetoothPeripheral(7, PeripheralType.WeightScale, "Scale.*", "181D", "2A9D", 1, 1, "0000");
        assertEquals(BluetoothError.ConnectionTimeout, readFails(farAway));
    }

    @Test
    public void readEndingWithNoRecordFailsWithNoReading() throws Exception {
        BluetoothPeripheral monitor = peripheral(8, PeripheralType.BloodPressure, "BP.*", "1810", "2A35");
        // The device advertises service 1810 and has an indicating 2A35 characteristic, so the
        // read can find it and subscribe.
        StubBleDevice device = new StubBleDevice("C0:FF:EE:00:00:08", "BP 1").advertiseService(uuid("1810"));
        device.addCharacteristic(uuid("1810"), uuid("2A35"), BluetoothGattCharacteristic.PROPERTY_INDICATE);
        device.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // Drops the link as soon as the controller enables indications, so the read ends
                // with no measurement and reports NoReading.
                device.disconnect();
            }
        });
        radio.addDevice(device);
        assertEquals(BluetoothError.NoReading, readFails(monitor));
    }
}
