package com.belnovel.mobile.ble;

import android.content.Intent;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends BleTestSupport {

    private final Events events = new Events();

    /** Starts the service the way Android would, from the intent the manager handed to it. */
    private BluetoothService startPassiveReading() {
        PassiveBluetoothManager.getInstance().setBluetoothListener(events);
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(SCALE));
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void passiveReadingReachesSessionThenListener() throws Exception {
        weightScale();
        int before = Session.getInstance().getRecords().size();
        startPassiveReading();
        await(() -> events.records != null);
        assertEquals(Arrays.asList("start 1", "discovered 7", "success 7"), events.log);
        Weight weight = (Weight) events.records.get(0);
        assertEquals(0, new BigDecimal("70").compareTo(weight.getWeight()));
        assertEquals(before + 1, Session.getInstance().getRecords().size());
        assertTrue(Session.getInstance().getRecords().get(before) instanceof Weight);
    }
}
