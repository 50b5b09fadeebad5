/*
 * Singleton front end for passive background scanning. It stores the peripherals to watch in
 * shared preferences and starts or stops BluetoothService with them in an intent. Foreground
 * reading controllers take priority: registering one stops the service, and background starts are
 * skipped while any is registered. When the last one unregisters and stored peripherals remain,
 * the service starts again. Controller-set access and service start and stop are all synchronized
 * on that set.
 */
package com.belnovel.mobile.ble;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PassiveBluetoothManager {

    /**
     * Intent extra keys shared with BluetoothService for the peripheral set, the optional
     * foreground notification and its ID.
     */
    static final String INTENT_KEY_PERIPHERALS = "peripherals";
    static final String INTENT_KEY_PERIPHERALS_TO_DELAY = "peripheralsToDelay";
    static final String INTENT_KEY_SERVICE_NOTIFICATION = "serviceNotification";
    static final String INTENT_KEY_SERVICE_NOTIFICATION_ID = "serviceNotificationId";

    /**
     * Static, so every caller's listener goes to the same receiver; it is registered once, when
     * the singleton is built.
     */
    private static final PassiveBluetoothReceiver receiver = new PassiveBluetoothReceiver(null);
    private final Set<BluetoothPeripheralController> foregroundBluetoothControllers = new HashSet<>();

    private PassiveBluetoothManager() {
        LocalBroadcastManager.getInstance(BelnovelMobile.getApplicationContext()).registerReceiver(receiver, PassiveBluetoothReceiver.getIntentFilter());
    }

    public static PassiveBluetoothManager getInstance() {
        // Holder-class idiom: the instance and its receiver registration are created on first
        // call, and class initialization makes that thread-safe.
        return BluetoothInstanceHolder.INSTANCE;
    }

    public void setBluetoothListener(BluetoothListener listener) {
        receiver.setBackgroundBluetoothListener(listener);
    }

    public Set<BluetoothPeripheral> getPassivePeripherals() {
        return BLESharedPrefsManager.getPassivePeripherals();
    }

    public void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        setPassivePeripherals(peripherals, null);
    }

    public void setPassivePeripherals(Set<BluetoothPeripheral> peripherals, NotificationParams params) {
        BLESharedPrefsManager.setPassivePeripherals(peripherals);
        // Peripherals are saved first, so the service start reads the new set back from
        // preferences. A null or empty set stops the service.
        if(peripherals == null || peripherals.size() <= 0) {
            stopScanningInBackground();
        } else {
            startScanningInBackground(params);
        }
    }

    void startScanningInBackground(@Nullable NotificationParams params) {
        synchronized (foregroundBluetoothControllers) {
            if (foregroundBluetoothControllers.size() == 0) {
                Intent intent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
                intent.putExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS, BLESharedPrefsManager.getPassivePeripherals());
                if (params != null) {
                    intent.putExtra(PassiveBluetoothManager.INTENT_KEY_SERVICE_NOTIFICATION_ID, params.getId());
                    intent.putExtra(PassiveBluetoothManager.INTENT_KEY_SERVICE_NOTIFICATION, params.getNotification());
                }
                //Starts foreground service if android O and if foreground notification parameters exist
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && params != null) {
                    // From Android O, a service started this way must call startForeground soon
                    // after. The notification extras let BluetoothService do that in
                    // onStartCommand.
                    BelnovelMobile.getApplicationContext().startForegroundService(intent);
                } else {
                    BelnovelMobile.getApplicationContext().startService(intent);
                }

            }
        }
    }

    void stopScanningInBackground() {
        synchronized (foregroundBluetoothControllers) {
            Intent intent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
            BelnovelMobile.getApplicationContext().stopService(intent);
        }
    }

    void registerForegroundBluetoothController(BluetoothPeripheralController controller) {
        synchronized (foregroundBluetoothControllers) {
            foregroundBluetoothControllers.add(controller);
            // The set is never empty after add, so each registration stops the background service.
            if (foregroundBluetoothControllers.size() > 0) {
                stopScanningInBackground();
            }
        }
    }

    /**
     * When the last foreground controller leaves and passive peripherals are stored, background
     * scanning restarts without notification params, so it goes through startService.
     */
    void unregisterForegroundBluetoothController(BluetoothPeripheralController controller) {
        synchronized (foregroundBluetoothControllers) {
            foregroundBluetoothControllers.remove(controller);
            if (foregroundBluetoothControllers.size() == 0 && !getPassivePeripherals().isEmpty()) {
                startScanningInBackground(null);
            }
        }
    }

    List<BluetoothPeripheralController> getForegroundBluetoothControllers() {
        synchronized (foregroundBluetoothControllers) {
            // Returns a copy taken under the lock, so callers can iterate while controllers
            // register or unregister.
            return new ArrayList<>(foregroundBluetoothControllers);
        }
    }

    private static class BluetoothInstanceHolder {
        private static final PassiveBluetoothManager INSTANCE = new PassiveBluetoothManager();
    }

    public interface BluetoothListener {
        void onPeripheralDiscovered(BluetoothPeripheral peripheral);

        void onSuccess(BluetoothPeripheral peripheral, List<Record> records);

        void onFail(BluetoothPeripheral p, BluetoothPeripheralController.BluetoothError error);

        void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals);

        void onBackgroundScanStop();
    }
}
