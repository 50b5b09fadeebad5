/*
 * Sets up, for each test, the host the BLE module expects: the SDK initialized on the Robolectric
 * application, BLE granted, a signed-in user, the Bluetooth and coarse-location permissions
 * granted, and a StubBleClient installed as BluetoothManager's testing instance, which is closed
 * after the test. Subclasses add StubBleDevice objects to that client, start a read, then call
 * await(), which idles the main looper until a listener has recorded an end. Outcome collects a
 * foreground controller's callbacks, and Events logs the background manager's callbacks as strings
 * that tests compare in order.
 */
package com.belnovel.mobile.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Peripheral.PeripheralType;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.TestAccess;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host as the app sets it up: the SDK initialized, a user signed in, the permissions granted,
 * the BLE feature granted by the test's own call, and the stand-in radio in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestSupport {

    /**
     * One address shared by weightScale() and the devices of DirectReadingTest, so each test adds
     * at most one device under it.
     */
    static final String SCALE_MAC = "C0:FF:EE:00:00:01";

    protected Application app;
    protected StubBleClient radio;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The SDK is initialized before BLE is granted and the user is set, so both land on the
        // initialized instance.
        BelnovelMobile.getInstance().initialize(app);
        TestAccess.grantBle();
        Session.getInstance().setUser(new User("user-1"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        radio = new StubBleClient(app);
        // Every BluetoothManager lookup for this application now reaches the StubBleClient, so
        // devices added to radio are what a scan finds.
        BluetoothManager.getInstance(app).setTestingInstance(radio);
    }

    @After
    public void tearDownHost() {
        // Closing the client after each test keeps one test's devices and connections out of the
        // next.
        radio.close();
    }

    static UUID uuid(String code) {
        // Turns a 16-bit assigned-number code such as "181D" into the full UUID the stub devices
        // and the module compare.
        return CompatBluetoothUuid.getUUIDfrom16BitCode(code);
    }

    /** Short timeouts keep the tests quick: 3 s to find and connect, 3 s to read. */
    static BluetoothPeripheral peripheral(int id, PeripheralType type, String namePattern, String service, String characteristic) {
        return new BluetoothPeripheral(id, type, namePattern, service, characteristic, 3, 3, "123456");
    }

    /**
     * The "Scale.*" pattern matches the "Scale 1" name that weightScale() gives its device.
     */
    static final BluetoothPeripheral SCALE = peripheral(7, PeripheralType.WeightScale, "Scale.*", "181D", "2A9D");

    /** A standard weight scale that indicates 70 kg once its indications are enabled. */
    StubBleDevice weightScale() {
        // The device advertises the weight service, so a scan filtered on that service finds it.
        StubBleDevice scale = new StubBleDevice(SCALE_MAC, "Scale 1").advertiseService(uuid("181D"));
        scale.addCharacteristic(uuid("181D"), uuid("2A9D"), BluetoothGattCharacteristic.PROPERTY_INDICATE);
        // The reading is sent only once the module enables indications, so a module that never
        // subscribes gets no reading.
        scale.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // SI units, 14000 x 0.005 kg
                device.notify(characteristic, new byte[]{0x00, (byte) 0xB0, 0x36});
            }
        });
        radio.addDevice(scale);
        return scale;
    }

    /** Idles the main looper, where broadcasts and posts run, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 15 s from this call, checked after each failed test of
        // the condition; fail() throws an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // The condition is checked before the first idle, so one that already holds returns at
            // once; the 20 ms sleep lets work on other threads move between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What the app's foreground listener heard. */
    static class Outcome implements BluetoothPeripheralController.Listener {
        /**
         * Fields are volatile because callbacks may be written on another thread while await()
         * polls them from the test thread.
         */
        volatile BluetoothDevice found;
        volatile List<Record> records;
        volatile BluetoothPeripheralController.BluetoothError error;

        boolean ended() {
            // A read has ended once either onSuccess or onFail has run; onPeripheralFound alone
            // does not end it.
            return records != null || error != null;
        }

        @Override
        public void onPeripheralFound(BluetoothPeripheral peripheral, BluetoothDevice device) {
            found = device;
        }

        @Override
        public void onSuccess(BluetoothPeripheral peripheral, List<Record> records) {
            this.records = records;
        }

        @Override
        public void onFail(BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
            this.error = error;
        }
    }

    /** What the app's background listener heard, in order. */
    static class Events implements PassiveBluetoothManager.BluetoothListener {
        /**
         * CopyOnWriteArrayList lets callbacks append while the test thread reads the log; entries
         * read like "start 1" or "discovered 17" and tests compare them as strings.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        volatile List<Record> records;

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheral peripheral) {
            log.add("discovered " + peripheral.getPeripheralID());
        }

        @Override
        public void onSuccess(BluetoothPeripheral peripheral, List<Record> records) {
            this.records = records;
            log.add("success " + peripheral.getPeripheralID());
        }

        @Override
        public void onFail(BluetoothPeripheral p, BluetoothPeripheralController.BluetoothError error) {
            // The peripheral may be null here, which logs as "fail null" followed by the error.
            log.add("fail " + (p == null ? null : p.getPeripheralID()) + " " + error);
        }

        @Override
        public void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals) {
            log.add("start " + peripherals.size());
        }

        @Override
        public void onBackgroundScanStop() {
            log.add("stop");
        }
    }
}
