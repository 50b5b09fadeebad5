/*
 * Runs the passive-reading service under Robolectric against stubbed devices and checks what
 * reaches the app. Each test starts BluetoothService from the intent PassiveBluetoothManager
 * passed to startService, polls with await until the listener's event log changes, then compares
 * the log, the session's records, the scheduled restart or the foreground notification.
 */
package com.belnovel.mobile.ble;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Weight;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends BleTestSupport {

    /**
     * Listener whose callbacks show up as text entries in log, with the records of a success in
     * records; the tests poll both.
     */
    private final Events events = new Events();
    private ServiceController<BluetoothService> service;

    /** Starts the service the way Android would, from the intent the manager handed to it. */
    private ServiceController<BluetoothService> startPassiveReading(NotificationParams params) {
        // Set first, so the broadcasts the service sends as soon as it starts reach it.
        PassiveBluetoothManager.getInstance().setBluetoothListener(events);
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(SCALE), params);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start request, so the service is built here; startCommand
        // passes flags 0 and startId 1.
        service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        return service;
    }

    /** A service left scanning would read into later tests. */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private void sendBluetoothState(int state) throws Exception {
        int before = events.log.size();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Waits for a new event, so each state change is handled before the next is sent and the
        // log order is fixed.
        await(() -> events.log.size() > before);
    }

    @Test
    public void passiveReadingReachesSessionThenListener() throws Exception {
        weightScale();
        int before = Session.getInstance().getRecords().size();
        startPassiveReading(null);
        await(() -> events.records != null);
        assertEquals(Arrays.asList("start 1", "discovered 7", "success 7"), events.log);
        Weight weight = (Weight) events.records.get(0);
        assertEquals(0, new BigDecimal("70").compareTo(weight.getWeight()));
        // The record also lands in the session, at the first index after the records that were
        // there before.
        assertEquals(before + 1, Session.getInstance().getRecords().size());
        assertTrue(Session.getInstance().getRecords().get(before) instanceof Weight);
    }

    @Test
    public void passiveSetIsKeptAndAnEmptyOrNullSetStopsTheService() {
        PassiveBluetoothManager manager = PassiveBluetoothManager.getInstance();
        // A second peripheral with its own ID, 9, so the kept set holds two entries.
        manager.setPassivePeripherals(new HashSet<>(Arrays.asList(SCALE, peripheral(9, SCALE.getType(), "T.*", null, "2A1C"))));
        Set<BluetoothPeripheral> kept = manager.getPassivePeripherals();
        assertEquals(2, kept.size());
        assertTrue(kept.contains(SCALE));
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        manager.setPassivePeripherals(Collections.<BluetoothPeripheral>emptySet());
        // An empty set and a null set each stop the service.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        manager.setPassivePeripherals(null);
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After null the manager reports an empty set, not null.
        assertTrue(manager.getPassivePeripherals().isEmpty());
    }

    @Test
    public void notificationParamsStartTheServiceInTheForeground() {
        Notification notification = new Notification.Builder(app, "ble").setContentTitle("Reading in the background").build();
        // get() returns the created service instance for the shadow checks.
        BluetoothService service = startPassiveReading(new NotificationParams(42, notification)).get();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Reading in the background", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceFollowsBluetoothOffAndOn() throws Exception {
        startPassiveReading(null);
        await(() -> events.log.contains("start 1"));
        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        // Off logs a stop and on logs a second start.
        assertEquals(Arrays.asList("start 1", "stop", "start 1"), events.log);
    }

    @Test
    public void taskRemovalSchedulesRestartWithTheSetKeptThroughANullIntent() {
        startPassiveReading(null);
        // A null intent, as on a system restart of the service, must not clear the set the first
        // start delivered.
        service.get().onStartCommand(null, 0, 2);
        service.get().onTaskRemoved(null);
        // The restart is an alarm whose pending intent targets the service and carries the
        // peripheral set under INTENT_KEY_PERIPHERALS.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BluetoothService.class.getName(), restart.getComponent().getClassName());
        assertEquals(Collections.singleton(SCALE), restart.getSerializableExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS));
    }

    @Test
    public void serviceWithoutPermissionsFailsWithNoPeripheral() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startPassiveReading(null);
        await(() -> !events.log.isEmpty());
        // The failure carries no peripheral because it is not tied to any device.
        assertEquals(Collections.singletonList("fail null InvalidPermissions"), events.log);
    }

    @Test
    public void destroyingTheServiceCancelsARead() throws Exception {
        StubBleDevice silentScale = weightScale();
        // A script with nothing overridden, which keeps the scale silent so the read stays in
        // progress.
        silentScale.setScript(new StubDeviceScript() {
        });
        startPassiveReading(null);
        // Waits until the scale has been written to, so the read is under way when the service is
        // destroyed.
        await(() -> events.log.contains("discovered 7") && !silentScale.getWrites().isEmpty());
        service.destroy();
        // Cleared so the After hook does not destroy it a second time.
        service = null;
        await(() -> events.log.contains("fail 7 Cancelled"));
    }
}
