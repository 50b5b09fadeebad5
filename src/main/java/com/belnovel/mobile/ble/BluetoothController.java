/*
 * Runs one Bluetooth LE job against a single peripheral, from start to finish.
 * performOperationForPeripheral checks for a signed-in user and then waits for the Bluetooth
 * client state. beginScan scans until a result's advertised name matches the peripheral's pattern.
 * onPeripheralFound stops the scan, registers a broadcast receiver for pairing and ACL events, and
 * opens a GATT connection with retry and timeouts. The Rx helpers below discover services, read
 * and write characteristics, and set up notifications or indications, then hand each result to an
 * overridable hook. Every subscription goes into clientSubscriptions, and handleError or
 * handleSuccess end the job by halting, calling the listener, and cleaning up in that order.
 */
package com.belnovel.mobile.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.belnovel.common.Log;
import com.belnovel.mobile.PackageAccess;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError;
import com.belnovel.mobile.record.Record;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.BluetoothTurnedOff;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.Cancelled;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.CommunicationFailure;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.ConnectionTimeout;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.InvalidPermissions;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.NoReading;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.NoUser;
import static com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError.PairingFailure;

/**
 * Abstract class used to implement handling of Operation info.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
abstract class BluetoothController {
    /**
     * GATT status that handleThrowable treats as silent: a BleGattException carrying this status
     * is logged, but the operation is neither halted nor reported to the listener.
     */
    static final int NOTIFICATION_DISCONNECT_ERROR = 19;
    static final int NOTIFICATION_TIMEOUT_ERROR = 8;

    /**
     * Inside this class and its subclasses, the name Log in an expression refers to this field,
     * because a variable obscures a type of the same name, so every Log.i or Log.e call below goes
     * through this instance.
     */
    protected static final Log Log = new Log(true);

    /**
     * Set by performOperationForPeripheral and null until then. Name matching, the timeouts and
     * the pairing PIN all read it through getBluetoothPeripheral.
     */
    protected BluetoothPeripheral bluetoothPeripheral;

    /**
     * cleanup sets this to null, so it must be set again before each new operation. Every callback
     * site checks it for null first.
     */
    protected BluetoothControllerListener bluetoothControllerListener;

    /**
     * Holds the device from the first matching scan result, assigned in onPeripheralFound.
     */
    RxBleDevice bluetoothDevice;
    /**
     * Filled by subclasses during an operation. handleSuccess hands the listener a copy, and
     * cleanup empties it. In READ mode an empty list turns success into a NoReading failure.
     */
    protected final List<Record> records = new ArrayList<>();
    /**
     * Bound to the main looper, so the operation-timeout runnable runs on the main thread whatever
     * thread built the controller.
     */
    protected Handler mHandler = null;
    /**
     * The runnable posted by belnovelConnectGatt that fails the operation with ConnectionTimeout.
     * removeOperationTimeout cancels it and sets this back to null.
     */
    protected Runnable operationTimeout = null;
    /**
     * Milliseconds used by connectRxGatt. Subclasses may change it before connecting.
     */
    protected int delayBeforeCallingConnectGatt = 100;
    /**
     * Passed to retry in connectRxGatt. A value of n allows n + 1 calls to establishConnection in
     * total.
     */
    protected int numberOfGattConnectRetriesAllowed = 1;
    /**
     * Milliseconds to wait before each service-discovery attempt in discoverRxServices.
     */
    protected int delayBeforeCallingDiscoverServicesInMs = 0;
    protected RxBleClient client;
    protected RxBlePeripheralScanner leScanner;
    /**
     * The live scan. It is also held in clientSubscriptions, so both stopScan and haltOperation
     * can end it.
     */
    private Subscription scanSubscription;
    /**
     * Passed to retry in discoverRxServices: 2 means at most three discovery attempts.
     */
    protected final int DISCOVERED_SERVICES_READING_RETRIES_ALLOWED = 2;

    /**
     * The one receiver for pairing, bond and ACL broadcasts. registerBondReceiver replaces it, and
     * cleanup unregisters it, tolerating the case where it was never registered.
     */
    private RxBondReceiver belnovelPairReceiver;

    /**
     * Ensures that only the first matching scan result starts a connection. startScan and cleanup
     * reset it.
     */
    boolean peripheralFound = false;

    /**
     * Read and written only through the synchronized getState and setState, because Rx callbacks
     * and broadcast receivers may touch it from other threads.
     */
    private ControllerState state = ControllerState.INACTIVE;

    /**
     * Collects every Rx chain started here. haltOperation calls clear, which unsubscribes and
     * drops all of them but leaves the composite usable for the next operation, unlike
     * unsubscribe.
     */
    CompositeSubscription clientSubscriptions = new CompositeSubscription();

    /**
     * Emits when a connection reports a disconnect or when triggerDisconnect runs. takeUntil in
     * connectRxGatt ends the connection chain on any item. As a PublishSubject it only reaches
     * chains already subscribed at the moment it emits.
     */
    PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

    /**
     * Low-latency scan mode, shared by every scan this controller starts.
     */
    ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

    /**
     * Looks up the library's device wrapper by the framework device's MAC address.
     */
    protected RxBleDevice getRxDevice(BluetoothDevice device) {
        return client.getBleDevice(device.getAddress());
    }

    /**
     * Uses the client and scanner held by the application-wide BluetoothManager instance.
     */
    protected BluetoothController() {
        this(
                BluetoothManager.getInstance(BelnovelMobile.getApplicationContext()).getClient(),
                BluetoothManager.getInstance(BelnovelMobile.getApplicationContext()).getPeripheralScanner()
        );
    }

    /**
     * The BLE feature check runs before any field is assigned. Without access,
     * PackageAccess.throwAccessException is called first.
     */
    protected BluetoothController(RxBleClient client, RxBlePeripheralScanner scanner) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        this.client = client;
        this.leScanner = scanner;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the advertised device name decides a match. A scan record with no name never matches.
     */
    boolean isCorrectPeripheral(PeripheralScanResult scanResult) {
        return isCorrectName(scanResult.getScanRecord().getDeviceName());
    }

    protected boolean isCorrectName(String deviceName) {
        return deviceName != null && getBluetoothPeripheral().matchesRegexPattern(deviceName);
    }

    /**
     * Sets the listener so it can respond to the state of the operation being performed.
     *
     * @param bluetoothControllerListener listener that will handle callbacks
     */
    void setBluetoothControllerListener(BluetoothControllerListener bluetoothControllerListener) {
        this.bluetoothControllerListener = bluetoothControllerListener;
    }

    /**
     * Uses the same monitor as setState and onPeripheralFound.
     */
    synchronized ControllerState getState() {
        return state;
    }

    synchronized void setState(ControllerState newState) {
        this.state = newState;
    }

    /**
     * Has no body here. cleanup calls it, so a subclass override runs during each cleanup.
     */
    void removeProcessStateMachineError() {

    }


    /**
     * Delegates to the current peripheral, so it must not be called before
     * performOperationForPeripheral has set one.
     */
    protected String getBroadcastingServiceUUID() {
        return getBluetoothPeripheral().getBroadcastingServiceUUID();
    }

    /**
     * Entry point. It stores the peripheral and moves to WAITING. With no user, or with an empty
     * user ID, it fails at once with NoUser: the state goes to INACTIVE, the listener's onFail is
     * called and cleanup runs. Otherwise it goes on to the Bluetooth state check.
     */
    protected void performOperationForPeripheral(BluetoothPeripheral bluetoothPeripheral) {
        this.bluetoothPeripheral = bluetoothPeripheral;
        setState(ControllerState.WAITING);
        User u = Session.getInstance().getUser();
        if (u == null || u.getBelnovelUserID().isEmpty()) {
            handleError(NoUser);
            return;
        }
        validateBluetoothState();
    }

    /**
     * Begins device operations for the peripheral of a scan result.
     *
     * @param scanResult contains information about a scanned device
     */
    protected void performOperationForScanResult(PeripheralScanResult scanResult) {
        // Starts the same flow as performOperationForPeripheral, using the peripheral attached to
        // the scan result. The result's own device is not reused; scanning starts again.
        performOperationForPeripheral(scanResult.getPeripheral());
    }

    /**
     * Tells handleSuccess which outcome counts as success: in READ mode at least one record is
     * required, and in SCAN mode none are.
     */
    abstract protected ControllerMode operation();

    /**
     * Value in seconds. prepareScan uses it as the scan timeout and connectRxGatt as the wait for
     * a first connection.
     */
    protected long getConnectionTimeoutInterval() {
        return getBluetoothPeripheral().getConnectionTimeoutInterval();
    }

    /**
     * Returns true only for STATE_TURNING_ON and STATE_ON, and false for every other adapter
     * state, such as STATE_OFF or STATE_TURNING_OFF.
     */
    boolean checkBluetoothState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_ON:
                return true;
        }
        return false;
    }

    /**
     * take(1) means only the state current at subscription time is considered. READY starts the
     * scan, and any other state becomes a BluetoothStateException that handleThrowable maps to a
     * listener error. An error from the state stream itself is only logged.
     */
    void validateBluetoothState() {
        clientSubscriptions.add(observeBluetoothState()
                .take(1)
                .subscribe(
                        new Action1<RxBleClient.State>() {
                            @Override
                            public void call(RxBleClient.State state) {
                                switch (state) {
                                    case READY:
                                        beginScan();
                                        break;

                                    default:
                                        handleThrowable(new BluetoothStateException(state));
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e(new Exception(throwable));
                            }
                        }
                )
        );
    }

    /**
     * startWith puts the present state first, so subscribers get a value at once without waiting
     * for a change. distinctUntilChanged drops repeats of the same state.
     */
    Observable<RxBleClient.State> observeBluetoothState() {
        return client.observeStateChanges()
                .startWith(client.getState())
                .distinctUntilChanged();
    }

    /**
     * Cancels the task that would be performed for a given peripheral
     */
    protected void cancelOperation() {
        // Does nothing when no operation is running. Otherwise the listener receives onFail with
        // Cancelled, and everything is halted and cleaned up.
        if (getState() != ControllerState.INACTIVE) {
            handleError(Cancelled);
        }
    }

    /**
     * Runs at the start of haltOperation, before the state changes and before the subscriptions
     * are cleared, so an override can still use the open connection.
     */
    protected void preHalt() {
        // override in subclass
    }

    /**
     * Cancels the process for performing operations for a given peripheral
     */
    protected void haltOperation() {
        // Logs the calling stack at warning level, to show which path stopped the operation.
        Log.w(Arrays.toString(Thread.currentThread().getStackTrace()));
        preHalt();
        setState(ControllerState.INACTIVE);
        Log.i("haltOperation  INACTIVE");
        // clear also unsubscribes the connection chain from connectRxGatt, so the GATT connection
        // it holds is released along with the scan and every read, write and notification chain.
        if (!clientSubscriptions.isUnsubscribed()) clientSubscriptions.clear();
    }

    /**
     * Removes the pending operation timeout
     */
    void removeOperationTimeout() {
        mHandler.removeCallbacks(operationTimeout);
        operationTimeout = null;
    }

    /**
     * Stops all processes related to pairing and reading the device, and removes information about how to handle the Bluetooth Peripheral
     */
    void cleanup() {
        // The timeout runs first, so it cannot fire during or after cleanup. The scan stops before
        // the receiver is removed.
        removeOperationTimeout();
        removeProcessStateMachineError();
        stopScan();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example after a failure before any connection was attempted. That case
        // is expected and only logged.
        try {
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }

        peripheralFound = false;
        // After this, no further listener callbacks are made until setBluetoothControllerListener
        // is called again.
        bluetoothControllerListener = null;
        records.clear();
    }

    /**
     * Maps an Rx error to a listener error. A BleGattException with status 19 is only logged; any
     * other GATT status gives CommunicationFailure. A TimeoutException, from the scan or the
     * connection timeout, gives ConnectionTimeout. For example, BLUETOOTH_NOT_ENABLED gives
     * BluetoothTurnedOff.
     */
    void handleThrowable(Throwable throwable) {
        Log.e(new Exception(throwable));
        if (throwable instanceof BleGattException) {
            if (((BleGattException) throwable).getStatus() == NOTIFICATION_DISCONNECT_ERROR) {
                return;
            }
        } else if (throwable instanceof TimeoutException) {
            handleError(ConnectionTimeout);
            return;
        } else if (throwable instanceof BluetoothStateException) {
            // States not listed here leave the switch and fall through to CommunicationFailure, as
            // does every other exception type.
            switch (((BluetoothStateException) throwable).state) {
                case LOCATION_PERMISSION_NOT_GRANTED:
                case LOCATION_SERVICES_NOT_ENABLED:
                    handleError(InvalidPermissions);
                    return;
                case BLUETOOTH_NOT_ENABLED:
                case BLUETOOTH_NOT_AVAILABLE:
                    handleError(BluetoothTurnedOff);
                    return;
            }
        }
        handleError(CommunicationFailure);
    }

    /**
     * Stops processing for operation and notifies the listener of a failed operation
     *
     * @param bluetoothErrorCode tells the listener the potential reason for the failed operation
     */
    protected void handleError(BluetoothError bluetoothErrorCode) {
        // Logs the calling stack and then the error's message, before any state is torn down.
        Log.w(Arrays.toString(Thread.currentThread().getStackTrace()));
        Log.w(bluetoothErrorCode.getMessage());
        // Halting first means the listener sees the INACTIVE state with every chain stopped.
        // cleanup comes last because it sets the listener to null.
        haltOperation();
        if (bluetoothControllerListener != null) {
            bluetoothControllerListener.onFail(this, bluetoothErrorCode);
        }
        cleanup();
    }

    /**
     * Stops processing for operation and notifies the listener of a successful operation
     */
    protected void handleSuccess() {
        // In READ mode with no records the result becomes a NoReading failure. Otherwise the
        // listener gets a copy of the records, so the clear in cleanup does not empty the list it
        // was given.
        if (records.isEmpty() && operation() == ControllerMode.READ) {
            handleError(NoReading);
        } else if (bluetoothControllerListener != null) {
            haltOperation();
            bluetoothControllerListener.onSuccess(this, new ArrayList<>(records));
            cleanup();
        } else {
            haltOperation();
            cleanup();
        }
    }

    /**
     * Sets the scanning state and starts scanning for the peripheral.
     */
    void beginScan() {
        Log.i("Beginning scan");
        // Set before startScan, so any code running while scanning sees SCANNING.
        setState(ControllerState.SCANNING);
        startScan();
    }

    /**
     * Starts Scanning using Android BluetoothLE library
     */
    protected void startScan() {
        Log.i("startScan");
        // Reset so that a new scan, for example one started again by a subclass, can again accept
        // a first match.
        peripheralFound = false;
        // The first matching result reaches onPeripheralFound through prepareScan. Errors,
        // including the scan timeout, go to handleThrowable.
        scanSubscription = prepareScan().subscribe(
                new Action1<PeripheralScanResult>() {
                    @Override
                    public void call(PeripheralScanResult scanResult) {
                        onPeripheralScan(scanResult);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }
        );
        // Added so that haltOperation's clear also ends the scan if stopScan was never reached.
        clientSubscriptions.add(scanSubscription);
    }

    /**
     * Creates the scan observable for the peripheral, logging each result
     */
    Observable<PeripheralScanResult> createScanObservable() {
        // The scanner is given only this peripheral. Each result then has its MAC, peripheral ID,
        // type and raw record bytes logged before any filtering.
        return leScanner.createScanObservable(scanSettings, Collections.singletonList(bluetoothPeripheral))
                .doOnNext(new Action1<PeripheralScanResult>() {
                    @Override
                    public void call(PeripheralScanResult scanResult) {
                        Log.i("Processed Scan result for peripheral");
                        Log.d(String.format("Device: %s",scanResult.getDevice().getMacAddress()));
                        Log.d(String.format("Peripheral %d",scanResult.getPeripheral().getPeripheralID()));
                        Log.d(String.format("Peripheral Type %s",scanResult.getPeripheral().getType()));
                        Log.d(Arrays.toString(scanResult.getScanRecord().getBytes()));
                    }
                });
    }

    /**
     * Filters scan results for the peripheral and times out the scan
     */
    Observable<PeripheralScanResult> prepareScan() {
        // filter comes before timeout, so results with other names do not reset the timer. With an
        // interval of 30, no match within 30 seconds raises TimeoutException and then
        // ConnectionTimeout. onPeripheralFound stops the scan on the first match, so the timer
        // stops as well.
        return createScanObservable()
                .filter(new Func1<PeripheralScanResult, Boolean>() {
                    @Override
                    public Boolean call(PeripheralScanResult scanResult) {
                        return isCorrectPeripheral(scanResult);
                    }
                })
                .doOnNext(new Action1<PeripheralScanResult>() {
                    @Override
                    public void call(PeripheralScanResult scanResult) {
                        onPeripheralFound(scanResult);
                    }
                })
                .timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * Stops Scanning using Android BluetoothLE library
     */
    protected void stopScan() {
        Log.i("stopScan");
        // The guard makes repeated calls harmless: after the first call the field is null and
        // nothing happens.
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
            clientSubscriptions.remove(scanSubscription);
            scanSubscription = null;
        }
    }

    /**
     * A null device is ignored. Otherwise stale bonds are dropped when needed, a receiver with no
     * connection yet listens for pairing and ACL broadcasts, and a direct connection is opened
     * with autoconnect set to false.
     */
    protected void connectToBluetoothPeripheral(RxBleDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            removeUnsupportedPersistentBondInformation(bluetoothDevice);
            belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, null);
            registerCommonFilters();
            belnovelConnectGatt(bluetoothDevice, false);
        }
    }

    /**
     * The same receiver is registered once per action, so one unregisterReceiver call removes all
     * four filters. Bond-state changes are not among them; only registerBondReceiver adds that
     * filter.
     */
    protected void registerCommonFilters() {
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }


    /**
     * The receiver is registered before createBond, so the BOND_BONDED broadcast cannot arrive
     * unheard. That broadcast starts service discovery on this connection.
     */
    protected void createBond(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        registerBondReceiver(bluetoothDevice, gatt);
        bluetoothDevice.getBluetoothDevice().createBond();
    }

    /**
     * Swaps the receiver for one that holds the connection, so that handlePairReceiver can pass it
     * on to onPeripheralBonded.
     */
    private void registerBondReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        try {
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }
        // The old receiver is unregistered first. From here on the new receiver, bound to this
        // device and connection, hears the bond-state broadcasts as well as the pairing-request
        // and ACL ones, so the PIN is supplied and a disconnect while connecting fails the pairing.
        belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, gatt);
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        registerCommonFilters();
    }


    /**
     * In the base class supportsPersistentBondInformation returns true, so nothing is removed
     * unless a subclass overrides it to return false.
     */
    protected void removeUnsupportedPersistentBondInformation(RxBleDevice bluetoothDevice) {
        if (!supportsPersistentBondInformation()) {
            Log.i("Removing bond....");
            if (bluetoothDevice != null) {
                removeBond(bluetoothDevice);
            }
        }
    }

    protected boolean supportsPersistentBondInformation() {
        return true;
    }

    /**
     * Returns true on Sony devices running 5.1 and LG devices running 5.1.1, which need the PIN
     * supplied during pairing.
     */
    protected boolean requiresPin() {
        // The release must match exactly, so "5.1" matches while "5.1.0" does not. The
        // manufacturer is upper-cased before comparison, so "Sony" also matches.
        return (Build.MANUFACTURER.toUpperCase().equals("SONY") &&
                Build.VERSION.RELEASE.equals("5.1")) ||
                (Build.MANUFACTURER.toUpperCase().equals("LGE") &&
                        Build.VERSION.RELEASE.equals("5.1.1"));
    }

    /**
     * Returns the first bonded device whose name matches the peripheral's pattern, in the bonded
     * set's iteration order, or null if none matches.
     */
    protected RxBleDevice getFromBondedList() {
        Set<RxBleDevice> pairedDevices = client.getBondedDevices();
        for (RxBleDevice bt : pairedDevices) {
            if (isCorrectName(bt.getName())) {
                return bt;
            }
        }
        return null;
    }

    /**
     * Membership uses RxBleDevice equality against the client's current bonded set.
     */
    boolean existsInBondedList(RxBleDevice bluetoothDevice) {
        return client.getBondedDevices().contains(bluetoothDevice);
    }

    /**
     * Returns false only when the device is not bonded. When it is bonded the result is true even
     * if the reflective call throws, because that error is only logged.
     */
    protected boolean removeBond(RxBleDevice bluetoothDevice) {
        if (existsInBondedList(bluetoothDevice)) {
            try {
                // Resolves to the framework BluetoothDevice class itself, so that its removeBond
                // method can be looked up by name.
                Class<?> bluetoothDeviceClass = Class.forName(BluetoothDevice.class.getCanonicalName());
                Method removeBondMethod = bluetoothDeviceClass.getMethod("removeBond");
                removeBondMethod.invoke(bluetoothDevice.getBluetoothDevice());
                Log.i("Cleared Pairing for " + bluetoothDevice.getMacAddress());
            } catch (Throwable e) {
                Log.e("Error un-pairing", e);
            }
        } else {
            Log.i("Unpair: no peripheral found for " + bluetoothDevice.getMacAddress());
            return false;
        }
        return true;
    }

    /**
     * Called by the registered receiver with the device and connection it was built with. Only
     * bond-state, pairing-request and ACL-disconnected actions lead to any action; other actions
     * are just logged.
     */
    void handlePairReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt, String action, Intent intent) {
        Log.d("PairReceiver received: " + action);
        switch (action) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // Both extras default to BluetoothDevice.ERROR, which matches no case below, so a
                // broadcast missing them changes nothing.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.ERROR);
                Log.d("PairReceiver, ACTION_BOND_STATE_CHANGED: bondState: " + bondState + " previousBondState: " + previousBondState);
                // BOND_NONE is only logged, and BOND_BONDING is ignored. BOND_BONDED moves to
                // CONNECTING_BONDED and by default starts service discovery on the connection held
                // by the bond receiver.
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        if (previousBondState == BluetoothDevice.BOND_BONDING) {
                            Log.d("BOND_STATE reverted.");
                            Log.d("Peripheral not paired: now bonding");
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("Bonded: now connecting");
                        setState(ControllerState.CONNECTING_BONDED);
                        onPeripheralBonded(bluetoothDevice, gatt);
                        break;
                }

                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                pairingRequestHandler(intent);
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // An ACL disconnect fails the pairing only in the CONNECTING state. In any other
                // state it is ignored here.
                if (getState() == ControllerState.CONNECTING)
                    handleError(PairingFailure);
                break;
        }
    }

    /**
     * Answers a pairing request with the peripheral's PIN and a confirmation, on the device taken
     * from the intent rather than the connected one.
     */
    void pairingRequestHandler(Intent intent) {
        int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        Log.d("PairReceiver, ACTION_PAIRING_REQUEST: pairing variant is " + pairingVariant);
        BluetoothDevice bluetoothDevice = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The PIN string comes from the current peripheral and is sent as its UTF-8 bytes.
        byte[] pin = getBluetoothPeripheral().getPinString().getBytes(StandardCharsets.UTF_8);
        Log.d("Try to set the PIN");
        bluetoothDevice.setPin(pin);
        bluetoothDevice.setPairingConfirmation(true);
        // hidden API, called through reflection
        try {
            Method m = bluetoothDevice.getClass().getMethod("cancelPairingUserInput");
            m.invoke(bluetoothDevice);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    protected Observable<RxBleConnection> connectRxGatt(final RxBleDevice bluetoothDevice, final boolean autoconnect) {
        // The operators run in this order. retry resubscribes establishConnection after an error,
        // so with numberOfGattConnectRetriesAllowed at 1 there are at most two connect attempts.
        // delay then holds back the emitted connection by delayBeforeCallingConnectGatt
        // milliseconds; it does not delay the connect call itself. The timeout, in seconds, bounds
        // the wait for the connection by the connection timeout and the open connection by the
        // reading timeout. takeUntil ends the chain as soon as disconnectSubject emits anything,
        // null included.
        return bluetoothDevice.establishConnection(BelnovelMobile.getApplicationContext(), autoconnect)
                .retry(numberOfGattConnectRetriesAllowed)
                .delay(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
                .timeout(new Func0<Observable<Long>>() {
                    @Override
                    public Observable<Long> call() {
                        // Evaluated on each subscription, so it uses the interval of whichever
                        // peripheral is current at that moment.
                        return Observable.timer(bluetoothPeripheral.getConnectionTimeoutInterval(), TimeUnit.SECONDS);
                    }
                }, new Func1<RxBleConnection, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(RxBleConnection rxBleConnection) {
                        return Observable.timer(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
                    }
                })
                .takeUntil(disconnectSubject)
                .doOnNext(new Action1<RxBleConnection>() {
                    @Override
                    public void call(RxBleConnection rxBleConnection) {
                        // Each connection that is emitted gets its own state-change subscription,
                        // so a later disconnect both calls the hook and ends this chain.
                        registerForDisconnect(bluetoothDevice, rxBleConnection);
                    }
                });
    }

    /**
     * Starts the connection and arms a main-thread fallback timer. For a reading timeout of 20,
     * the runnable fails the job with ConnectionTimeout after 20000 ms, unless
     * removeOperationTimeout or cleanup removes it first.
     */
    protected void belnovelConnectGatt(final RxBleDevice bluetoothDevice, final boolean autoconnect) {
        operationTimeout = new Runnable() {
            @Override
            public void run() {
                handleError(ConnectionTimeout);
            }
        };
        clientSubscriptions.add(
                connectRxGatt(bluetoothDevice, autoconnect)
                        .subscribe(new Action1<RxBleConnection>() {
                            @Override
                            public void call(final RxBleConnection gatt) {
                                Log.i("On gatt connected " + bluetoothDevice.getMacAddress());
                                // Status 0 is always passed here; the hook receives no real GATT
                                // status.
                                onGattConnected(bluetoothDevice, gatt, 0);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // handleThrowable logs the error and may end the operation; the
                                // extra log line keeps the original error visible.
                                handleThrowable(throwable);
                                Log.e(new Exception(throwable));
                            }
                        })
        );
        // Posted after subscribing, so the countdown starts once the connection attempt is under
        // way.
        mHandler.postDelayed(operationTimeout, getBluetoothPeripheral().getReadingTimeoutInterval() * 1000);
    }

    /**
     * On DISCONNECTING or DISCONNECTED the hook runs first and then disconnectSubject fires. If
     * both states arrive, the hook runs once for each.
     */
    void registerForDisconnect(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection) {
        clientSubscriptions.add(
                bluetoothDevice.observeConnectionStateChanges()
                        .subscribe(
                                new Action1<RxBleConnection.RxBleConnectionState>() {
                                    @Override
                                    public void call(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                                        if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED
                                                || rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
                                            onGattDisconnected(bluetoothDevice, rxBleConnection, 0);
                                            disconnectSubject.onNext(rxBleConnection);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        handleThrowable(throwable);
                                    }
                                }
                        )
        );
    }

    boolean compareUuid(String uuid, String target) {
        // The strings are compared as plain text, not as a pattern. Worked example: uuid
        // "0000180d-0000-1000-8000-00805f9b34fb" and target "180D" give uuid characters 4 to 7 as
        // "180d", which matches ignoring case. Any other target length returns false. A
        // 4-character target needs uuid to be at least 8 characters long.
        switch (target.length()) {
            case 4:
                return uuid.substring(4, 8).equalsIgnoreCase(target);
            case 36:
                return uuid.equalsIgnoreCase(target);
        }
        return false;
    }

    /**
     * Read takes priority over notify, and notify over indicate. For example, properties 0x12
     * (READ 0x02 with NOTIFY 0x10) lead to a read. State becomes LISTENING before the choice is
     * made, even for a read. With none of the three properties it returns an error observable.
     */
    Observable<byte[]> doRxCharacteristicAction(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        int rxProperties = characteristic.getProperties();
        setState(ControllerState.LISTENING);
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            return readRxCharacteristic(bluetoothDevice, gatt, characteristic);
        } else if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            return setupRxNotification(bluetoothDevice, gatt, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(Observable<byte[]> notification) {
                            return notification;
                        }
                    });
        } else if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return setupRxIndication(bluetoothDevice, gatt, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(Observable<byte[]> notification) {
                            return notification;
                        }
                    });
        }
        return Observable.error(new Throwable("Characteristic does not have valid properties"));
    }

    /**
     * Subscribes to the action chosen by doRxCharacteristicAction and throws its values away; only
     * an error reaches handleThrowable.
     */
    void writeClientCharacteristicConfigurationDescriptorProperty(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(doRxCharacteristicAction(bluetoothDevice, gatt, characteristic)
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    /**
     * UUID.fromString throws on a malformed string right away, before any observable exists.
     */
    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, @NonNull String uuid) {
        return findRxCharacteristic(rxBleConnection, UUID.fromString(uuid))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {
                        return setupRxNotification(bluetoothDevice, rxBleConnection, characteristic);
                    }
                });
    }

    /**
     * Each inner stream returned by the library is wrapped, so a notification error is logged and
     * turned into plain completion.
     */
    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic) {
        return rxBleConnection.setupNotification(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> notification) {
                        return getNotificationFromObservable(bluetoothDevice, rxBleConnection, characteristic, notification);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> notification) {
                        Log.i("Set up notifications for " + characteristic.getUuid().toString());
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }


    /**
     * COMPAT mode leaves writing the descriptor to the caller. Here the standard Client
     * Characteristic Configuration descriptor (16-bit code 2902) is written with the notify value
     * 500 ms after subscription. ignoreElements keeps the write's result out of the value stream,
     * while an error from the write is still passed on.
     */
    Observable<Observable<byte[]>> setupRxNotificationCompat(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final UUID charUUID) {
        return findRxCharacteristic(rxBleConnection, charUUID)
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                        return rxBleConnection.setupNotification(characteristic, NotificationSetupMode.COMPAT)
                                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> notification) {
                                        return getNotificationFromObservable(bluetoothDevice, rxBleConnection, charUUID.toString(), notification)
                                                .mergeWith(writeRxDescriptor(bluetoothDevice, rxBleConnection, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).delaySubscription(500, TimeUnit.MILLISECONDS).ignoreElements());
                                    }
                                });
                    }
                });
    }

    /**
     * Same as the notification variant, except that the descriptor is written with the indication
     * value.
     */
    Observable<Observable<byte[]>> setupRxIndicationCompat(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final UUID charUUID) {
        return findRxCharacteristic(rxBleConnection, charUUID)
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                        return rxBleConnection.setupNotification(characteristic, NotificationSetupMode.COMPAT)
                                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> notification) {
                                        return getNotificationFromObservable(bluetoothDevice, rxBleConnection, charUUID.toString(), notification)
                                                .mergeWith(writeRxDescriptor(bluetoothDevice, rxBleConnection, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE).delaySubscription(500, TimeUnit.MILLISECONDS).ignoreElements());
                                    }
                                });
                    }
                });
    }

    /**
     * Errors from the value stream are logged and then swallowed by onErrorResumeNext, so a
     * subscriber sees completion rather than an error. Values are logged only when a
     * characteristic is given.
     */
    Observable<byte[]> getNotificationFromObservable(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic, Observable<byte[]> setupNotification) {
        return setupNotification
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        if (characteristic != null) {
                            Log.i("On characterisitic changed " + characteristic.getUuid().toString());
                            Log.d(bytes);
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>() {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable) {
                        return Observable.empty();
                    }
                });
    }

    /**
     * Same wrapping as the overload above, keyed by the UUID text instead of a characteristic
     * object.
     */
    Observable<byte[]> getNotificationFromObservable(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final String characteristicUUID, Observable<byte[]> setupNotification) {
        return setupNotification
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        if (characteristicUUID != null) {
                            Log.i("On characterisitic changed " + characteristicUUID);
                            Log.d(bytes);
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>() {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable) {
                        return Observable.empty();
                    }
                });
    }

    /**
     * When setup finishes, onDescriptorWrite is called with the characteristic's 2902 descriptor
     * and status 0. After that, each value calls onCharacteristicChanged, which gets the
     * characteristic but not the received bytes.
     */
    void setupNotification(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(
                setupRxNotification(bluetoothDevice, gatt, characteristic)
                        .doOnNext(new Action1<Observable<byte[]>>() {
                            @Override
                            public void call(Observable<byte[]> observable) {
                                onDescriptorWrite(bluetoothDevice, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()), 0);
                            }
                        })
                        .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(Observable<byte[]> notification) {
                                return notification;
                            }
                        })

                        .subscribe(
                                new Action1<byte[]>() {
                                    @Override
                                    public void call(byte[] bytes) {
                                        onCharacteristicChanged(bluetoothDevice, gatt, characteristic);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        handleThrowable(throwable);
                                    }
                                }
                        )
        );
    }

    /**
     * String overload. A malformed UUID throws at call time, as in the notification variant.
     */
    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, String uuid) {
        return findRxCharacteristic(rxBleConnection, UUID.fromString(uuid))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(bluetoothDevice, rxBleConnection, characteristic);
                    }
                });
    }

    /**
     * Unlike the notification path, a BleDisconnectedException from setup is not logged.
     */
    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic) {
        return rxBleConnection.setupIndication(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> notification) {
                        return getNotificationFromObservable(bluetoothDevice, rxBleConnection, characteristic, notification);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> notification) {
                        Log.i("Set up indications for " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (!(throwable instanceof BleDisconnectedException))
                            Log.e(new Exception(throwable));
                    }
                });
    }

    /**
     * Same flow as setupNotification: the descriptor hook runs once when setup is done, then the
     * change hook runs for each indication.
     */
    void setupIndication(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(
                setupRxIndication(bluetoothDevice, gatt, characteristic)
                        .doOnNext(new Action1<Observable<byte[]>>() {
                            @Override
                            public void call(Observable<byte[]> observable) {
                                onDescriptorWrite(bluetoothDevice, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()), 0);
                            }
                        })
                        .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(Observable<byte[]> notification) {
                                return notification;
                            }
                        })
                        .subscribe(
                                new Action1<byte[]>() {
                                    @Override
                                    public void call(byte[] bytes) {
                                        onCharacteristicChanged(bluetoothDevice, gatt, characteristic);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        handleThrowable(throwable);
                                    }
                                }
                        )
        );
    }

    /**
     * Emits the value that was read, logging it first; errors are logged and passed on.
     */
    Observable<byte[]> readRxCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic) {
        return rxBleConnection.readCharacteristic(characteristic).doOnNext(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                Log.i("On characterisitic read " + characteristic.getUuid().toString());
                Log.d(bytes);
            }
        })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    /**
     * The hook gets the characteristic and status 0, but not the bytes that were read.
     */
    void readCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(readRxCharacteristic(bluetoothDevice, gatt, characteristic)
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                onCharacteristicRead(bluetoothDevice, gatt, characteristic, 0);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }));
    }

    /**
     * UUID.fromString throws on a malformed string before the write is queued.
     */
    Observable<byte[]> writeRxCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final String uuid, byte[] value) {
        return gatt.writeCharacteristic(UUID.fromString(uuid), value)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On characterisitic write " + uuid);
                        Log.d(bytes);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    Observable<byte[]> writeRxCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(characteristic, value)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On characterisitic write " + characteristic.getUuid().toString());
                        Log.d(bytes);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    /**
     * The hook is called with status 0 once the library reports the written bytes. Errors go to
     * handleThrowable.
     */
    void writeCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, byte[] bytes) {
        clientSubscriptions.add(writeRxCharacteristic(bluetoothDevice, gatt, characteristic, bytes)
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] value) {
                                onCharacteristicWrite(bluetoothDevice, gatt, characteristic, 0);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }
                ));
    }


    /**
     * Unlike the characteristic writes, there is no error logging here, so a failed descriptor
     * write reaches the subscriber unlogged.
     */
    Observable<byte[]> writeRxDescriptor(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, byte[] value) {
        return gatt.writeDescriptor(descriptor, value)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On Descriptor Write " + descriptor.getUuid().toString());
                        Log.d(bytes);
                    }
                });
    }

    /**
     * The descriptor is addressed by service, characteristic and descriptor UUIDs, so no
     * characteristic object is needed.
     */
    Observable<byte[]> writeRxDescriptor(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final UUID service, final UUID characteristic, final UUID descriptor, byte[] value) {
        return gatt.writeDescriptor(service, characteristic, descriptor, value)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("Characteristic :" + characteristic.toString() + "Descriptor Write " + descriptor.toString());
                        Log.d(bytes);
                    }
                });
    }

    Observable<RxBleDeviceServices> discoverRxServices(final RxBleDevice bluetoothDevice, final RxBleConnection gatt) {
        // delaySubscription sits before retry, so each attempt waits
        // delayBeforeCallingDiscoverServicesInMs again. With 2 retries there are up to three
        // attempts; at the default of 0 there is no wait.
        return gatt.discoverServices()
                .delaySubscription(delayBeforeCallingDiscoverServicesInMs, TimeUnit.MILLISECONDS)
                .retry(DISCOVERED_SERVICES_READING_RETRIES_ALLOWED)
                .doOnNext(new Action1<RxBleDeviceServices>() {
                    @Override
                    public void call(RxBleDeviceServices rxBleDeviceServices) {
                        Log.i("On services discovered");
                        // Logs the UUID of every discovered service on each successful discovery.
                        for (BluetoothGattService service :
                                rxBleDeviceServices.getBluetoothGattServices()) {
                            Log.d(service.getUuid().toString());
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    void discoverServices(final RxBleDevice bluetoothDevice, final RxBleConnection gatt) {
        // The state is set before subscribing, so it already shows DISCOVERING_SERVICES while
        // retries run.
        setState(ControllerState.DISCOVERING_SERVICES);
        clientSubscriptions.add(discoverRxServices(bluetoothDevice, gatt)
                .subscribe(
                        new Action1<RxBleDeviceServices>() {
                            @Override
                            public void call(RxBleDeviceServices rxBleDeviceServices) {
                                onServicesDiscovered(bluetoothDevice, gatt, 0);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }));
    }

    /**
     * A four-character ID is expanded from a 16-bit code, and anything else must be a full UUID
     * string. serviceUUID is not used in the lookup. The call blocks the calling thread until the
     * first emission, and an error from the lookup is rethrown here.
     */
    protected BluetoothGattCharacteristic findCharacteristic(RxBleConnection gatt, String serviceUUID, String characteristicUUID) {
        UUID uuid;
        if (characteristicUUID.length() == 4) {
            uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
        } else {
            uuid = UUID.fromString(characteristicUUID);
        }
        return findRxCharacteristic(gatt, uuid).toBlocking().first();
    }

    /**
     * The lookup uses only the characteristic UUID and does not restrict it to a service.
     */
    Observable<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection gatt, UUID id) {
        return gatt.getCharacteristic(id).doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(new Exception(throwable));
            }
        });
    }

    /**
     * Emits null, which is enough for takeUntil: every connection chain subscribed at that moment
     * ends, and with it the connection it holds.
     */
    void triggerDisconnect() {
        Log.i("Disconnecting");
        disconnectSubject.onNext(null);
    }

    /**
     * Receives only results that passed the name filter, after onPeripheralFound has already seen
     * them.
     */
    protected void onPeripheralScan(PeripheralScanResult result) {
        //  override in subclass
    }

    /**
     * Synchronized together with the flag, so only the first matching result, even across threads,
     * stops the scan, tells the listener which framework device was found, and starts connecting.
     */
    synchronized void onPeripheralFound(PeripheralScanResult scanResult) {
        if (!peripheralFound) {
            peripheralFound = true;
            bluetoothDevice = scanResult.getDevice();
            stopScan();
            if (bluetoothControllerListener != null)
                bluetoothControllerListener.onPeripheralFound(this, scanResult.getDevice().getBluetoothDevice());
            connectToBluetoothPeripheral(scanResult.getDevice());
        }
    }

    /**
     * Called for each connection emitted by connectRxGatt, always with status 0.
     */
    protected void onGattConnected(RxBleDevice bluetoothDevice, RxBleConnection gatt, int status) {
        //override in subclass
    }

    /**
     * Called from registerForDisconnect before disconnectSubject fires, always with status 0.
     */
    void onGattDisconnected(RxBleDevice bluetoothDevice, RxBleConnection gatt, int status) {
        //override in subclass
    }

    /**
     * Default step after bonding: discover services on the connection held by the bond receiver.
     */
    void onPeripheralBonded(final RxBleDevice bluetoothDevice, final RxBleConnection gatt) {
        discoverServices(bluetoothDevice, gatt);
    }

    /**
     * Called after a successful discovery, always with status 0.
     */
    void onServicesDiscovered(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, int status) {
        //  override in subclass
    }

    void onCharacteristicRead(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, BluetoothGattCharacteristic characteristic, int status) {
        //  override in subclass
    }

    void onCharacteristicWrite(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, int status) {
        //  override in subclass
    }

    void onCharacteristicChanged(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        //  override in subclass
    }

    void onDescriptorRead(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        //  override in subclass
    }

    /**
     * Called once when a notification or indication setup finishes, with the 2902 descriptor and
     * status 0.
     */
    void onDescriptorWrite(final RxBleDevice bluetoothDevice, final RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        //  override in subclass
    }

    /**
     * Returns null until performOperationForPeripheral has run.
     */
    protected BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }

    /**
     * handleSuccess needs at least one record only in READ mode.
     */
    enum ControllerMode {
        SCAN, READ
    }

    /**
     * This class sets INACTIVE, WAITING, SCANNING, CONNECTING_BONDED, DISCOVERING_SERVICES and
     * LISTENING. The ACL-disconnect check in handlePairReceiver acts only in CONNECTING.
     */
    enum ControllerState {
        INACTIVE, WAITING, SCANNING, CONNECTING, CONNECTING_BONDED, DISCOVERING_SERVICES, DISCOVERING_CHARACTERISTICS, LISTENING, READING, RETRYING
    }
}
