/*
 * Runs passive Bluetooth LE scanning as a started Android service. Each start intent replaces the
 * watched peripheral set and then restarts or stops one RxJava scan subscription. Each scan result
 * for a peripheral that is not already being read gets a reading controller, stored by peripheral
 * ID. That controller's listener submits the records to the session, reports success or failure to
 * a proxy, and then drops the controller. Adapter on/off broadcasts stop and restart the scan, and
 * removing the app's task schedules the service to restart a second later with the same
 * peripherals.
 */
package com.belnovel.mobile.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.belnovel.common.IntentHelper;
import com.belnovel.common.Log;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BluetoothService extends Service {

    private static final Log log = new Log(true);

    private RxBlePeripheralScanner bluetoothScanner;
    /**
     * The watched peripherals. Each start intent replaces the whole set, the scanner and proxy
     * receive it, and it is put back into the restart intent when the task is removed.
     */
    private final HashSet<BluetoothPeripheral> peripherals = new HashSet<>();

    /**
     * Holds one controller per peripheral ID while a read is running. Entries leave when the
     * controller reports success or failure. The check-then-put in processScanResult runs under a
     * lock on this map, so two results for the same ID cannot both add a controller.
     */
    private final Map<Integer, BluetoothController> bluetoothControllers = new ConcurrentHashMap<>();
    private Subscription scanningSubscription;

    private PassiveBluetoothProxy proxy;

    /**
     * Set when the scan subscription starts; stopScan unsubscribes only when this is true.
     */
    private boolean scanning = false;

    @Override
    public void onCreate() {
        // The SDK is initialized with the application context before the scanner and proxy are
        // built.
        BelnovelMobile.getInstance().initialize(getApplicationContext());
        bluetoothScanner = BluetoothManager.getInstance(this).getPeripheralScanner();
        proxy = new PassiveBluetoothProxy(getApplicationContext());
        // Listens for adapter state changes for the life of the service; cleanup unregisters this
        // receiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothBroadcastReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.d("BluetoothService onStartCommand");
        // START_STICKY lets the system restart the service with a null intent, which is only
        // logged here.
        if (intent != null) {
            handleIntentPeripherals(intent);
            // When notification params were given, the intent carries a notification and the
            // service promotes itself with startForeground. A missing ID extra gives -1.
            if (intent.hasExtra(PassiveBluetoothManager.INTENT_KEY_SERVICE_NOTIFICATION)) {
                int notificationId = intent.getIntExtra(PassiveBluetoothManager.INTENT_KEY_SERVICE_NOTIFICATION_ID, -1);
                Notification notification = intent.getParcelableExtra(PassiveBluetoothManager.INTENT_KEY_SERVICE_NOTIFICATION);
                startForeground(notificationId, notification);
            }
        } else {
            log.w("BluetoothService was passed a null intent... ignoring...");
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.d("BelnovelBluetoothService onDestroy()");
        cleanup();
        super.onDestroy();
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        // Rebuilds the start intent with the current peripherals and fires it through an
        // RTC_WAKEUP alarm one second from now, so scanning resumes after the task is removed.
        Intent i = new Intent(this, BluetoothService.class);
        i.putExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS, peripherals);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000,
                pendingIntent);
    }

    public void handleIntentPeripherals(Intent intent) {
        // The extra is read before the set is cleared. A missing or empty set leaves nothing to
        // watch, so the scan stops.
        HashSet<BluetoothPeripheral> intentPeripherals = IntentHelper.parseSerializable(intent, PassiveBluetoothManager.INTENT_KEY_PERIPHERALS, peripherals.getClass());

        peripherals.clear();
        if (intentPeripherals != null && !intentPeripherals.isEmpty()) {
            peripherals.addAll(intentPeripherals);
            log.d("Starting scan...");
            startScanning();
        } else {
            log.d("Peripherals are either null or empty. Stopping scan...");
            stopScan();
        }
    }

    public void startScanning() {
        // Ends any existing subscription first, because scanningSubscription is overwritten below
        // and only one scan should run.
        stopScan();

        // Without permissions no scan starts, and the proxy gets an InvalidPermissions failure
        // with a null peripheral.
        if (checkBluetoothPermissions()) {
            try {
                // Results are handled on the computation scheduler. The proxy is told when the
                // subscription starts and when it is unsubscribed. An error only logs its message,
                // and after it no more results arrive.
                scanningSubscription = bluetoothScanner.scanInBackground(peripherals)
                                .observeOn(Schedulers.computation())
                                .doOnSubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        scanning = true;
                                        proxy.notifyStartScan(peripherals);
                                        log.d("Scanning for peripherals!");
                                    }
                                })
                                .doOnUnsubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        proxy.notifyStopScan();
                                    }
                                })
                                .subscribe(new Action1<PeripheralScanResult>() {
                                    @Override
                                    public void call(PeripheralScanResult result) {
                                        processScanResult(result);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        log.e(throwable.getMessage());
                                    }
                        });
            } catch (Exception e) {
                // Catches exceptions thrown while building or subscribing to the scan, including
                // from scanInBackground itself.
                log.e(e);
            }
        } else {
            log.d("Bluetooth Permissions required!");
            proxy.notifyReadFail(null, BluetoothPeripheralController.BluetoothError.InvalidPermissions);
        }
    }

    public void stopScan() {
        // Nothing is unsubscribed unless permissions are held and a subscription has started. The
        // field is then nulled, so a repeated call does nothing.
        if (checkBluetoothPermissions() && scanning) {
            log.d("Stopping BLE Scan");
            if (scanningSubscription != null) {
                if (!scanningSubscription.isUnsubscribed()) {
                    scanningSubscription.unsubscribe();
                }
                scanningSubscription = null;
            }
        }
    }

    private void processScanResult(PeripheralScanResult scanResult) {
        log.d("Processing scan result");
        log.d("Found peripheral " + scanResult.getPeripheral().getPeripheralID() + " from bluetooth scan result");
        // A controller is built for every result but kept only when the map has no entry for the
        // peripheral ID. For example, if two results for ID 7 arrive while the first read runs,
        // the second controller is discarded unused.
        BluetoothController bluetoothController = BluetoothControllerFactory.makeReadingController(scanResult.getPeripheral());
        synchronized (bluetoothControllers) {
            if (!bluetoothControllers.containsKey(scanResult.getPeripheral().getPeripheralID())) {
                log.d("Created bluetooth Controller for " + scanResult.getDevice().getMacAddress());
                bluetoothControllers.put(scanResult.getPeripheral().getPeripheralID(), bluetoothController);
                bluetoothController.setBluetoothControllerListener(bluetoothControllerListener);
                // The listener is attached before the operation starts, so the operation's
                // callbacks reach this service.
                bluetoothController.performOperationForScanResult(scanResult);
            }
        }
    }

    /**
     * Callbacks from reading controllers. Success and failure both end by removing the controller,
     * which lets the next scan result for that peripheral start a fresh read.
     */
    private BluetoothControllerListener bluetoothControllerListener = new BluetoothControllerListener() {
        @Override
        public void onPeripheralFound(BluetoothController bluetoothController, BluetoothDevice device) {
            log.i("Peripheral " + bluetoothController.bluetoothPeripheral.getPeripheralID() + " is ready to read in the background");
            proxy.notifyReadyToRead(bluetoothController.bluetoothPeripheral);
        }

        @Override
        public void onSuccess(BluetoothController bluetoothController, List<Record> records) {
            log.d("Received records from Peripheral " + bluetoothController.bluetoothPeripheral.getPeripheralID());
            // Records go to the session before the proxy is notified.
            Session.getInstance().submitRecords(records);
            proxy.notifyReadSuccess(records, bluetoothController.bluetoothPeripheral);
            removePeripheralController(bluetoothController);
        }

        @Override
        public void onFail(BluetoothController bluetoothController, BluetoothPeripheralController.BluetoothError error) {
            log.d("Reading failed for peripheral " + bluetoothController.bluetoothPeripheral.getPeripheralID() + ": " + error.getMessage());
            proxy.notifyReadFail(bluetoothController.bluetoothPeripheral, error);
            removePeripheralController(bluetoothController);
        }
    };

    private void removePeripheralController(BluetoothController controller) {
        // Uses the same peripheral-ID key that processScanResult stores under.
        bluetoothControllers.remove(controller.getBluetoothPeripheral().getPeripheralID());
    }

    @TargetApi(23)
    private boolean checkBluetoothPermissions() {
        // Below API 23 (M) this is always true. Otherwise all three permissions must be granted,
        // since && binds tighter than ||.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void cleanup() {
        // Stops the scan, cancels every running controller and empties the map under its lock,
        // then unregisters the adapter receiver registered in onCreate.
        stopScan();
        synchronized (bluetoothControllers) {
            for (BluetoothController controller : bluetoothControllers.values()) {
                controller.cancelOperation();
            }

            bluetoothControllers.clear();
        }
        unregisterReceiver(bluetoothBroadcastReceiver);
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra yields -1, which matches neither branch, and transitional
                // states are ignored. Turning the adapter on resumes scanning with the current
                // peripheral set.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    stopScan();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    startScanning();
                }
            }
        }
    };
}
