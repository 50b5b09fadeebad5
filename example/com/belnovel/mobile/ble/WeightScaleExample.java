/*
 * Runs one background weight-scale read end to end under Robolectric and prints each listener
 * callback it receives. The test wires the SDK singletons and installs a StubBleClient that holds
 * one scripted scale. It then registers a PassiveBluetoothManager listener and sets the passive
 * peripheral set. Next it starts BluetoothService from the intent the host received and pumps the
 * main looper until three seconds pass with no callback. Each callback stamps lastEvent, which is
 * the loop's only stopping signal.
 */
package com.belnovel.mobile.ble;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: an app reads a weight scale in the background. Robolectric is the Android host and
 * the stand-in radio (stubs/) places one scale in range. Nothing here grants the licensed BLE
 * feature, so this shows what a user of this repository sees: the background scan starts, and
 * the read is refused by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleExample {

    /**
     * Starts at construction time, so the wait loop runs at least three seconds even if no
     * callback ever arrives.
     */
    private final AtomicLong lastEvent = new AtomicLong(System.currentTimeMillis());

    /**
     * Every callback resets the quiet window that the wait loop measures.
     */
    private void print(String event) {
        System.out.println("[listener] " + event);
        lastEvent.set(System.currentTimeMillis());
    }

    @Test
    public void readAWeightScaleInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come first, because BLESharedPrefsManager and the controllers read the application
        // context that this call stores.
        BelnovelMobile.getInstance().initialize(app);
        Session.getInstance().setUser(new User("example-user"));
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // The stand-in radio with a standard weight scale that indicates 72.5 kg once asked.
        StubBleClient radio = new StubBleClient(app);
        // Installed before any peripheral is set, so the later scan goes to this radio.
        BluetoothManager.getInstance(app).setTestingInstance(radio);
        UUID service = CompatBluetoothUuid.getUUIDfrom16BitCode("181D");
        // The name "Scale 1" is what the pattern "Scale.*" given below matches.
        StubBleDevice scale = new StubBleDevice("C0:FF:EE:00:00:01", "Scale 1").advertiseService(service);
        scale.addCharacteristic(service, CompatBluetoothUuid.getUUIDfrom16BitCode("2A9D"), BluetoothGattCharacteristic.PROPERTY_INDICATE);
        scale.setScript(new StubDeviceScript() {
            @Override
            public void onNotificationsEnabled(StubBleDevice device, UUID characteristic, boolean indication) {
                // In the Weight Measurement layout parsed by BLEStandard.WeightService, flag byte
                // 0 means kilograms and no timestamp. A4 38 is the little-endian UINT16 0x38A4 =
                // 14500.
                device.notify(characteristic, new byte[]{0x00, (byte) 0xA4, 0x38}); // 14500 x 0.005 kg
            }
        });
        radio.addDevice(scale);

        PassiveBluetoothManager manager = PassiveBluetoothManager.getInstance();
        manager.setBluetoothListener(new PassiveBluetoothManager.BluetoothListener() {
            @Override
            public void onPeripheralDiscovered(BluetoothPeripheral peripheral) {
                print("onPeripheralDiscovered " + peripheral.getPeripheralID());
            }

            @Override
            public void onSuccess(BluetoothPeripheral peripheral, List<Record> records) {
                print("onSuccess " + peripheral.getPeripheralID() + ": " + records.size() + " record(s)");
            }

            @Override
            public void onFail(BluetoothPeripheral p, BluetoothPeripheralController.BluetoothError error) {
                print("onFail " + error + ": " + error.getMessage());
            }

            @Override
            public void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals) {
                print("onBackgroundScanStart for " + peripherals.size() + " peripheral(s)");
            }

            @Override
            public void onBackgroundScanStop() {
                print("onBackgroundScanStop");
            }
        });
        // ID 1, the 181D service to find it by, characteristic 2A9D to read, 10 seconds each to
        // connect and to read, and PIN "0000".
        manager.setPassivePeripherals(Collections.singleton(new BluetoothPeripheral(1, BluetoothPeripheral.PeripheralType.WeightScale,
                "Scale.*", "181D", "2A9D", 10, 10, "0000")));

        // The host's part: Android starts the service from the intent the manager handed to it.
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start ID 1, as the host passes them on a first start.
        Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        // Ends only after three seconds with no callback, so a steady stream of events keeps it
        // running.
        while (System.currentTimeMillis() - lastEvent.get() < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only entries at ERROR level or above that ShadowLog captured are echoed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) {
                System.out.println("[log] " + item.tag + ": " + item.msg);
            }
        }
        radio.close();
    }
}
