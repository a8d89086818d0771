/*
 * Drives a Bluetooth LE caliper through RxAndroidBle. It scans and reports found devices to every
 * CaliperConnectionListener. It then connects through one shared connection observable, which
 * disconnectTriggerSubject can end at any time. After service discovery it picks a
 * VendorSpecificHandler from the service UUIDs, sends the handler's measurement-unit command, and
 * subscribes to the data characteristic so that incoming bytes become calls on the
 * MeasurementTakenListener. setupChosenBluetoothDevice must run before
 * registerMeasurementTakenListener or retryToConnect, because the connection observable can only
 * be built once rxBleDevice is set. A per-driver job, found through a static tag-to-driver map,
 * drops the connection after 180 seconds without data. A HidBridge opened while listening turns
 * its events into forced reads.
 */
package com.raldetia.caliperdriver.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.raldetia.caliperdriver.AbstractCaliperDriver;
import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.eclatorq.EclatorqBluetoothSpec;
import com.raldetia.caliperdriver.ble.eclatorq.EclatorqHandler;
import com.raldetia.caliperdriver.ble.elias.BlueDATBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.elias.EliasHandler;
import com.raldetia.caliperdriver.ble.microtech.MicrotechBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.microtech.MicrotechHandler;
import com.raldetia.caliperdriver.ble.mitutoyo.MitutoyoBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.mitutoyo.MitutoyoHandler;
import com.raldetia.caliperdriver.ble.sylvac.SylvacBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.sylvac.SylvacHandler;
import com.raldetia.caliperdriver.ble.tesa.TesaHandler;
import com.raldetia.caliperdriver.ble.tesa.TesaTLCBLEBluetoothSpecifications;
import com.raldetia.mcaliper.hid.HidBridge;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleCannotSetCharacteristicNotificationException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.polidea.rxandroidble2.utils.ConnectionSharingAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the HidBridge callback so that events from the bridge opened in
 * indicationHasBeenSetUp can trigger forceRead. Rx results are observed on the main thread.
 * connectToDevice, listenForData, stopListening and indicationHasBeenSetUp synchronize on the
 * instance because setup callbacks can arrive on library threads.
 */
public class BLECaliperDriver extends AbstractCaliperDriver implements HidBridge.IHidBridgeCallback {
    private static final String LOG_TAG = BLECaliperDriver.class.getSimpleName();
    /**
     * Static, so all driver instances share it. It holds the reason connectionObservable was last
     * cleared (set by destroy or onConnectionFailure). connectToDevice and triggerConnect send it
     * to Crashlytics when no connection observable exists, and connectToDevice resets it to null
     * once one does.
     */
    private static Exception clearObservableException;

    /* Device IDs passed to the HidBridge class */
    private final static int PRODUCT_ID = 45072;
    private final static int VENDOR_ID = 4037;
    /**
     * Prefix of every driver's job tag; the constructor appends the static counter, so the first
     * driver gets "DisconnectTimer1" and the second "DisconnectTimer2". DisconnectTimerFactory
     * only builds jobs whose tag starts with this prefix.
     */
    private static String STATIC_TIMER_TAG = "DisconnectTimer";

    static {
        // Runs once when the class loads and replaces the RxJava error handler for the whole
        // process, not just for this driver. Errors raised after their subscription has been
        // disposed, such as a BLE error after takeUntil has ended a connection, reach this handler
        // wrapped in UndeliverableException.
        RxJavaPlugins.setErrorHandler(error -> { //Intended to catch undeliverable exceptions.
            if (error instanceof UndeliverableException) {
                // Merely log undeliverable exceptions
                Throwable cause = error.getCause();
                // Only the cause is logged; the wrapper adds nothing useful to the log.
                Log.w(LOG_TAG, "Cannot deliver this error, we'll ignore it.", cause);
            } else {
                // Forward all others to current thread's uncaught exception handler
                Thread.UncaughtExceptionHandler currentHandler = Thread.currentThread().getUncaughtExceptionHandler();
                // Every other error is handed to the current thread's uncaught-exception handler,
                // so it still surfaces as an uncaught exception instead of being dropped.
                currentHandler.uncaughtException(Thread.currentThread(), error);
            }
        });
    }

    /**
     * Matches on the advertised name only, using two case-insensitive prefixes and three
     * case-insensitive exact names. A device whose name is null, for example one that has not been
     * resolved yet, is never supported.
     */
    public static boolean isSupportedDeviceName(BluetoothDevice device) {
        if (device.getName() != null) {
            if (device.getName().toLowerCase().startsWith("sy")) {
                return true;
            } else if (device.getName().toLowerCase().startsWith("blue-dat")) {
                return true;
            } else if (device.getName().equalsIgnoreCase("TLC-BLE")) {
                return true;
            } else if (device.getName().equalsIgnoreCase("UWAVE")){
                return true;
            } else if (device.getName().equalsIgnoreCase("MICROTECH")) {
                return true;
            }
        }
        return false;
    }

    private RxBleClient rxBleClient;
    /**
     * The shared connection stream built by prepareConnectionObservable. Every discovery, write
     * and notification subscription flatMaps over it, so they all reuse one GATT connection. It is
     * null when no connection has been prepared, and destroy and onConnectionFailure set it back
     * to null.
     */
    private Observable<RxBleConnection> connectionObservable;
    private RxBleDevice rxBleDevice;

    /**
     * At most one scan runs at a time. searchDevices disposes any previous scan,
     * searchCurrentDevice only starts a scan when this is null or disposed, and the doFinally
     * action from scanStopped clears it.
     */
    private Disposable scanSubscription;
    /**
     * Carries the measurement data notifications or indications. answerSubscription carries the
     * answer characteristic. stopListening disposes both.
     */
    private Disposable dataIndicationSubscription;
    private Disposable answerSubscription;

    /**
     * A set, so adding the same listener twice keeps one entry. Every callback fan-out iterates
     * it, and destroy empties it.
     */
    private Set connectionListeners = new HashSet<>();
    private MeasurementTakenListener measurementTakenListener;

    /**
     * Emitting any value ends every stream built by prepareConnectionObservable through takeUntil;
     * the emitted string itself is never read.
     */
    private Subject disconnectTriggerSubject; //Used to force dispose the Connection, Scan, Listen observables.
    private Handler mHandler;
    /**
     * Chosen by initVendorSpecificHandler after service discovery. It supplies the
     * characteristics, the commands, the byte parsing and the choice of whether the idle timer
     * runs. An UNKNOWN discovery leaves the previous value in place.
     */
    private VendorSpecificHandler vendorSpecificHandler;
    private MeasurementUnit measurementUnit;
    private CaliperType caliperType = CaliperType.UNKNOWN;
    /**
     * Set while a data subscription has been started but its setup has not yet emitted. It stops
     * listenForData from starting a second one. indicationHasBeenSetUp, onIndicationSetupFailure
     * and destroy clear it.
     */
    private boolean startingListenForData = false;
    /**
     * True only after the data characteristic setup has emitted. It decides whether
     * addConnectionListener reports readiness, whether registerMeasurementTakenListener
     * reconnects, and whether HID events force a read.
     */
    private boolean isListening = false;
    private HidBridge hidBridge;
    private Context context;

    /**
     * Static and created at most once per process, so the job manager gets a single creator no
     * matter how many drivers exist.
     */
    private static DisconnectTimerFactory disconnectFactory;
    private String disconnectTimerTag;
    /**
     * Incremented on every construction, so each driver instance gets a distinct timer tag and its
     * own entry in waitingDrivers.
     */
    private static int timerTagId = 1;
    /**
     * Id of the currently scheduled disconnect job; -1 means no job is scheduled.
     */
    private int currentTimerId = -1;
    /**
     * Maps each timer tag to its driver. DisconnectTimer jobs are created by the job library with
     * only a tag, and this map is how they find the instance to time out.
     */
    private static HashMap waitingDrivers = new HashMap();

    public enum CaliperType {
        UNKNOWN, SYLVAC, ELIAS_BLUEDAT, TESA, MICROTECH, ECLATORQ, MITUTOYO
    }

    /**
     * The context is kept in a field and later passed to HidBridge and JobManager, which is why an
     * Activity context is refused.
     */
    public BLECaliperDriver(Context context) {
        if (context instanceof Activity) {
            throw new IllegalArgumentException("The context passed in SHOULD be an application context.");
        }
        disconnectTriggerSubject = PublishSubject.create();
        // A Handler built this way is bound to the calling thread's Looper, so the driver must be
        // created on a thread with a Looper. All posted runnables, such as onCaliperReady,
        // onTimeout and forceRead, run on that thread.
        mHandler = new Handler();
        rxBleClient = RxBleClient.create(context);
        this.context = context;
        //Generate a new tag for this class's timer
        disconnectTimerTag = STATIC_TIMER_TAG + timerTagId++;
    }

    /**
     * Registers the factory with JobManager.create(context) the first time only. resetTimer calls
     * it before scheduling any job, so jobs always have a creator.
     */
    private void initDisconnectFactory(Context context) {
        if (disconnectFactory == null) {
            disconnectFactory = new DisconnectTimerFactory();
            JobManager.create(context).addJobCreator(disconnectFactory);
        }
    }

    /**
     * Used after a connection failure with disconnect state 133 to wait until the chosen device
     * advertises again. The scan filters on the device's MAC address, and checkCurrentDevice
     * handles each result. Nothing starts if a scan is already running or no device has been
     * chosen.
     */
    private void searchCurrentDevice() {
        // A subscription that is already disposed but still stored counts as "no scan", so a new
        // one can start.
        if (scanSubscription != null && scanSubscription.isDisposed()) {
            scanSubscription = null;
        }
        if (scanSubscription == null && rxBleDevice != null) {
            Log.d(LOG_TAG, "Start scanning for " + rxBleDevice.getBluetoothDevice());
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(rxBleDevice.getMacAddress()).build();

            // doFinally(scanStopped()) clears scanSubscription and notifies listeners when this
            // scan ends, whether by dispose, error or completion.
            scanSubscription = rxBleClient.scanBleDevices(scanSettings, scanFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(scanStopped())
                    .subscribe(
                            scanResult -> checkCurrentDevice(scanResult),
                            this::onScanFailure);
        }
    }

    /*
    Public methods to control this caliper
     */

    /**
     * Calling this method will check for all prerequisites, i.e. Bluetooth is enabled, Location is enabled, Location permission is granted,
     * then starts looking for the bonded devices, and all other scanned Bluetooth devices.
     * To connect to one specific device, just add a CaliperConnectionListener, and wait for the onBluetoothDeviceFound callback, which will return a BluetoothDevice instance.
     * Then, call #setupChosenBluetoothDevice(Context, String, String) with the address of this device as a parameter.
     *
     * @param caliperConnectionListener An instance of CaliperConnectionListener which has a set of callback methods in order to monitor the prerequisites check status.
     */
    public void searchDevices(final Context context, final String productBrand, final CaliperConnectionListener caliperConnectionListener) {
        // The listener is added before the checks, so it stays registered and receives later
        // fan-out callbacks even when a check below returns early.
        connectionListeners.add(caliperConnectionListener);

        // The states are checked in a fixed order and only the first failing condition is
        // reported; for example, with Bluetooth off and location off, only onBluetoothNotEnabled
        // is called.
        RxBleClient.State bleState = rxBleClient.getState();

        if (bleState == RxBleClient.State.BLUETOOTH_NOT_AVAILABLE) {
            caliperConnectionListener.onBluetoothNotSupported();
            return;
        }
        if (bleState == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
            caliperConnectionListener.onBluetoothNotEnabled();
            return;
        }
        if (bleState == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
            caliperConnectionListener.onLocationPermissionNotGranted();
            return;
        }
        if (bleState == RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED) {
            caliperConnectionListener.onLocationServicesDisabled();
            return;
        }

        // Each call schedules its own stopScan 30 seconds later, and earlier pending runnables are
        // not cancelled. If a second search starts 20 seconds after the first, the first runnable
        // stops the new scan only 10 seconds into it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 30000);

        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        ScanFilter scanFilter = createScanFilter(productBrand);

        // Disposing the old scan runs its doFinally, which clears the field and sends
        // onDeviceScanStopped before the new subscription is stored.
        if (scanSubscription != null) {
            scanSubscription.dispose();
        }
        // Each scan result goes to addScanResult and reaches every registered listener, not only
        // the one passed in here.
        scanSubscription = rxBleClient.scanBleDevices(scanSettings, scanFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(scanStopped())
                .subscribe(
                        scanResult -> addScanResult(scanResult),
                        this::onScanFailure);
        // onDeviceScanStarted goes only to the caller's listener, while scan results go to all
        // listeners.
        caliperConnectionListener.onDeviceScanStarted();
        //Adding all bonded devices.
        Set<RxBleDevice> bondedDevices = rxBleClient.getBondedDevices();
        // Bonded devices are reported to this listener directly, ignoring the scan filter, so a
        // bonded device that also advertises can be reported twice.
        for (RxBleDevice bondedDevice : bondedDevices) {
            caliperConnectionListener.onBluetoothDeviceFound(bondedDevice.getBluetoothDevice());
        }

    }

    /**
     * A null productBrand, or one without the matching brand word, gives an empty filter that
     * matches every advertising device.
     */
    private ScanFilter createScanFilter(String productBrand) {
        ScanFilter scanFilter;
        // The check is a case-insensitive substring match. For that brand, the scan only returns
        // devices advertising the brand's service UUID.
        if (productBrand != null && productBrand.toLowerCase().contains("mitutoyo")) {
            scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(MitutoyoBluetoothSpecifications.SERVICE)).build();
        } else {
            scanFilter = new ScanFilter.Builder().build();
        }
        return scanFilter;
    }

    /**
     * Only BleScanException is translated into listener callbacks or logs; any other scan error is
     * dropped silently.
     */
    private void onScanFailure(Throwable scanFailureThrowable) {
        if (scanFailureThrowable instanceof BleScanException) {
            handleBleScanException((BleScanException) scanFailureThrowable);
        }
    }

    /**
     * The four availability reasons are fanned out to every listener and leave text null. The
     * other reasons are only logged.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        final String text;

        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                    caliperConnectionListener.onBluetoothNotSupported();
                }
                text = null;
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                    caliperConnectionListener.onBluetoothNotEnabled();
                }
                text = null;
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                    caliperConnectionListener.onLocationPermissionNotGranted();
                }
                text = null;
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                    caliperConnectionListener.onLocationServicesDisabled();
                }
                text = null;
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                text = "Scan with the same filters is already started";
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                text = "Failed to register application for bluetooth scan";
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                text = "Scan with specified parameters is not supported";
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                text = "Scan failed due to internal error";
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                text = "Scan cannot start due to limited hardware resources";
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // The wait is the suggested retry time minus the current time, in whole seconds.
                // For example, a suggestion 25,400 ms ahead gives 25.
                text = String.format(Locale.getDefault(), "Android 7+ does not allow more scans. Try in %d seconds",
                        (bleScanException.getRetryDateSuggestion().getTime() - new Date().getTime()) / 1000L);
                break;
            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                text = "Unable to start scanning";
        }

        Log.w(LOG_TAG, text, bleScanException);
    }

    /**
     * With CALLBACK_TYPE_ALL_MATCHES each advertisement is reported, so the same device reaches
     * listeners repeatedly while the scan runs.
     */
    void addScanResult(ScanResult scanResult) {
        for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
            caliperConnectionListener.onBluetoothDeviceFound(scanResult.getBleDevice().getBluetoothDevice());
        }
    }

    /**
     * Calling this method will check for all prerequisites, i.e. Bluetooth is enabled, Location is enabled, Location permission is granted.
     * For a given Target Device, these prerequisites are a necessary condition to connect. If all prerequisites are checked, the #startConnection(Context, String, CaliperConnectionListener) method
     * should be called.
     *
     * @param caliperConnectionListener An instance of CaliperConnectionListener which has a set of callback methods in order to monitor the prerequisites check status.
     */
    @Override
    public void checkPrerequisites(Context context, CaliperConnectionListener caliperConnectionListener) {
        // Runs the same checks in the same order as searchDevices. The listener is registered even
        // when a check fails.
        connectionListeners.add(caliperConnectionListener);

        RxBleClient.State bleState = rxBleClient.getState();

        if (bleState == RxBleClient.State.BLUETOOTH_NOT_AVAILABLE) {
            caliperConnectionListener.onBluetoothNotSupported();
            return;
        }
        if (bleState == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
            caliperConnectionListener.onBluetoothNotEnabled();
            return;
        }
        if (bleState == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
            caliperConnectionListener.onLocationPermissionNotGranted();
            return;
        }
        if (bleState == RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED) {
            caliperConnectionListener.onLocationServicesDisabled();
            return;
        }

        // With no device chosen yet, the method returns without any callback, so the listener
        // never receives onPrerequisitesOk.
        if (rxBleDevice == null) {
            return;
        }

        caliperConnectionListener.onPrerequisitesOk();
    }

    /**
     * Starts searching for devices.
     * As for the prerequisites, the CaliperConnectionListener must wait for the onPrerequisitesOk() callback before calling this method.
     */
    @Override
    public void startConnection(final Context context, final String productBrand, final CaliperConnectionListener caliperConnectionListener) {
        // Connecting is split in two: this only scans. The actual connection starts from
        // registerMeasurementTakenListener or retryToConnect once setupChosenBluetoothDevice has
        // chosen a device.
        searchDevices(context, productBrand, caliperConnectionListener);
    }

    @Override
    public void setupChosenBluetoothDevice(final Context context, String bluetoothAddress, String productBrand) {
        // Stopping the scan first means the scan's doFinally reports onDeviceScanStopped to the
        // listeners before any destroy below clears them.
        stopScan();

        // Switching to a different address tears down the old device's timer, subscriptions,
        // connection and listeners. Choosing the same address again keeps all of them.
        if (rxBleDevice != null && !rxBleDevice.getMacAddress().equalsIgnoreCase(bluetoothAddress)) {
            destroy(context);
        }

        // This only creates a device handle for the address; no connection is made here.
        rxBleDevice = rxBleClient.getBleDevice(bluetoothAddress);
    }

    @Override
    public void addConnectionListener(CaliperConnectionListener newConnectionListener) {
        Log.d(LOG_TAG, "addConnectionListener: " + newConnectionListener);
        connectionListeners.add(newConnectionListener);
        // A listener added while data is already flowing is told the caliper is ready. The post
        // goes to every listener, so existing listeners receive onCaliperReady again.
        if (isListening) {
            mHandler.post(new Runnable() {
                public void run() {
                    onCaliperReady();
                }
            });
        }
    }

    @Override
    public void removeConnectionListener(CaliperConnectionListener caliperConnectionListener) {
        Log.d(LOG_TAG, "removeConnectionListener");
        // Removing any listener stops the scan and all data subscriptions for every listener. The
        // BLE connection itself is not ended, because disconnectTriggerSubject is not fired.
        connectionListeners.remove(caliperConnectionListener);
        stopScan();
        stopListening();
    }

    @Override
    public void registerMeasurementTakenListener(Context context, MeasurementUnit measurementUnit, MeasurementTakenListener measurementTakenListener) {
        this.measurementTakenListener = measurementTakenListener;
        // When already listening, only the listener is swapped and the measurementUnit argument is
        // ignored.
        if (!isListening) {
            connectToDevice(context, measurementUnit);
        }
    }

    @Override
    public void removeMeasurementTakenListener() {
        Log.d(LOG_TAG, "removeMeasurementTakenListener");
        // Subscriptions and the connection stay active after the listener is cleared.
        this.measurementTakenListener = null;
    }

    @Override
    public BluetoothDevice getConnectingBluetoothDevice() {
        if (rxBleDevice != null) {
            return rxBleDevice.getBluetoothDevice();
        } else {
            return null;
        }
    }

    @Override
    public void retryToConnect(Context context) {
        // Reuses the unit stored by the last connectToDevice call that had a connection
        // observable; if none ever did, the unit is null.
        connectToDevice(context, measurementUnit);
    }

    /**
     * With a handler and a command, the command is written and onWriteSuccess (measurementUnitSet
     * in every caller) starts listening. Without a handler, nothing happens and listening never
     * starts.
     */
    private void setCaliperMeasurementUnit(Consumer<byte[]> onWriteSuccess, Consumer<Throwable> onWriteFailure) {
        if (vendorSpecificHandler != null) {
            Log.d(LOG_TAG, "setCaliperMeasurementUnit: " + measurementUnit.getValue());
            String commandToChangeMeasurementUnit = vendorSpecificHandler.getChangeMeasurementUnitCommand(measurementUnit);
            // A null command means the vendor has no unit command, so listening starts at once.
            if (commandToChangeMeasurementUnit != null) {
                sendCommand(commandToChangeMeasurementUnit, onWriteSuccess, onWriteFailure);
            } else {
                listenForData();
            }
        }
    }

    @Override
    public void destroy(Context context) {
        // The order is: cancel the timer, dispose the data subscriptions and HidBridge, then end
        // the connection. rxBleDevice is kept, so a later connectToDevice can rebuild the
        // connection for the same device.
        stopTimer();
        stopListening();
        // Ends every stream built from the current connection observable, including the discovery
        // subscription from triggerConnect.
        disconnectTriggerSubject.onNext("disconnectTriggerSubject");
        connectionListeners.clear();
        connectionObservable = null;
        clearObservableException = new Exception("connectionObservable cleared on destroy");
        startingListenForData = false;
        // A disconnect job that still runs afterwards finds no driver for its tag and only logs a
        // warning.
        waitingDrivers.remove(disconnectTimerTag);
    }

    @Override
    public String getDeviceType() {
        String returnString = "Unknown";
        switch (caliperType) {
            // ECLATORQ falls through to UNKNOWN, so both report "Unknown".
            case ECLATORQ:
            case UNKNOWN:
                returnString = "Unknown";
                break;
            case SYLVAC:
                returnString = "Sylvac";
                break;
            case ELIAS_BLUEDAT:
                returnString = "blueDAT";
                break;
            case TESA:
                returnString = "Tesa";
                break;
            case MICROTECH:
                returnString = "Microtech";
                break;
            case MITUTOYO:
                returnString = "Mitutoyo";
                break;
        }

        return returnString;
    }

    /**
     * Used as doFinally on both scans. It clears the field so searchCurrentDevice can start again,
     * and it tells every listener that scanning stopped.
     */
    private Action scanStopped() {
        return new Action() {
            @Override
            public void run() {
                scanSubscription = null;
                for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                    caliperConnectionListener.onDeviceScanStopped();
                }
            }
        };
    }

    /**
     * Disposing triggers the scan's doFinally, which also clears the field and notifies listeners.
     */
    private void stopScan() {
        if (scanSubscription != null) {
            scanSubscription.dispose();
            scanSubscription = null;
        } else {
            scanStopped();
        }
    }

    @Override
    public boolean isConnected() {
        // Uses the library's connection state for the device, not connectionObservable, so it can
        // be true while connectionObservable is null.
        if (rxBleDevice != null) {
            if (rxBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stops listening without ending the BLE connection, and closes the HidBridge. After this,
     * isListening is false, so HID events and new listeners no longer trigger reads or readiness.
     */
    private synchronized void stopListening() {
        if (dataIndicationSubscription != null) {
            Log.d(LOG_TAG, "Stopping listening for measurements.");
            dataIndicationSubscription.dispose();
            dataIndicationSubscription = null;
        }
        if (answerSubscription != null) {
            answerSubscription.dispose();
            answerSubscription = null;
        }
        if (hidBridge != null) {
            hidBridge.CloseTheDevice();
            hidBridge = null;
        }
        isListening = false;
    }

    /**
     * establishConnection(false) requests a direct connection rather than autoConnect. takeUntil
     * ends it when disconnectTriggerSubject emits. ConnectionSharingAdapter lets every later
     * subscriber share one connection while any of them stays subscribed.
     */
    private io.reactivex.Observable prepareConnectionObservable() {
        if (rxBleDevice != null) {
            return rxBleDevice
                    .establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(new ConnectionSharingAdapter());
        }

        // Returning null makes connectToDevice skip connecting and record its own Crashlytics
        // report as well.
        FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot create connection observable, rxBleDevice is null"));
        return null;
    }

    /**
     * Prepares the shared connection, then either connects to the device or, when already connected, sets the measurement unit.
     */
    private synchronized void connectToDevice(Context context, MeasurementUnit measurementUnit) {
        // An existing observable is reused, so repeated calls share one connection instead of
        // opening another.
        if (connectionObservable == null) {
            connectionObservable = prepareConnectionObservable();
        }

        if (connectionObservable != null) {
            clearObservableException = null;
            this.measurementUnit = measurementUnit;
            // When not connected, the code connects and discovers services, which leads on to
            // setting the unit and listening. When already connected, discovery is skipped and the
            // previously chosen vendorSpecificHandler is used.
            if (!isConnected()) {
                triggerConnect();
            } else {
                setCaliperMeasurementUnit(this::measurementUnitSet, this::onWriteFailure);
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(clearObservableException != null ? clearObservableException : new Exception("Cannot connect to device, connectionObservable is null"));
        }
    }

    private void triggerConnect() {
        // The subscription is not stored; it keeps the shared connection open until
        // disconnectTriggerSubject ends it. Any later connection error on it reaches
        // onConnectionFailure.
        if (connectionObservable != null) {
            ((Observable<RxBleConnection>) connectionObservable).flatMapSingle(rxBleConnection -> rxBleConnection.discoverServices()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    this::onDiscoveryFinished,
                    this::onConnectionFailure
            );
        } else {
            FirebaseCrashlytics.getInstance().recordException(clearObservableException != null ? clearObservableException : new Exception("Cannot connect to device, connectionObservable is null"));
        }
    }

    /**
     * Treats connection failure.
     */
    private void onConnectionFailure(Throwable connectionThrowable) {
        // Only the first failure on a prepared connection is handled; errors that arrive after
        // connectionObservable has been cleared are ignored.
        if (connectionObservable != null) {
            // Ends the other subscriptions sharing the failed connection before the observable is
            // dropped.
            disconnectTriggerSubject.onNext("disconnectTriggerSubject");
            connectionObservable = null;
            clearObservableException = new Exception("connectionObservable cleared in onConnectionFailure.");
            if (isListening) {
                stopListening();
            }

            String deviceName = "NullDeviceName";
            String macAddress = "Unknown";
            if (rxBleDevice != null) {
                // Each getter is wrapped separately so that logging the failure cannot itself
                // throw and skip the listener callbacks below.
                try {
                    deviceName = rxBleDevice.getName();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error getting the device name.", e);
                }
                try {
                    macAddress = rxBleDevice.getMacAddress();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error getting the macAddress.", e);
                }
            }
            Log.e(LOG_TAG, "Error connecting to " + deviceName + "(" + macAddress + ")", connectionThrowable);
            boolean cancelled = false;
            // For a BleDisconnectedException with state 133, the driver rescans for the device,
            // and listeners first get onConnectionClosed(false); checkCurrentDevice later sends
            // onConnectionClosed(true) once the device advertises again. Any other failure gives
            // onConnectionClosed(true) at once.
            if (connectionThrowable instanceof BleDisconnectedException) {
                if (((BleDisconnectedException) connectionThrowable).state == 133) {
                    searchCurrentDevice();
                    cancelled = true;
                }
            }

            for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                caliperConnectionListener.onConnectionClosed(!cancelled);
            }
        }
    }

    /**
     * Compares MAC addresses exactly. On a match it stops the rescan and reports
     * onConnectionClosed(true), leaving the reconnect to the listeners.
     */
    private void checkCurrentDevice(ScanResult scanResult) {
        if ((rxBleDevice != null) && (rxBleDevice.getMacAddress().equals(scanResult.getBleDevice().getMacAddress()))) {
            Log.d(LOG_TAG, "Found device " + rxBleDevice.getMacAddress());
            stopScan();
            for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                caliperConnectionListener.onConnectionClosed(true);
            }
        }
    }

    /**
     * Sequence to execute when service discovery is finished and the server is able to determine which model of caliper we are dealing with.
     */
    private void onDiscoveryFinished(RxBleDeviceServices rxBleDeviceServices) {
        // The type comes from the last matching service in iteration order. Characteristics are
        // matched across all services, and for each role the last match wins.
        caliperType = CaliperType.UNKNOWN;
        BluetoothGattCharacteristic measurementDataCharacteristic = null;
        BluetoothGattCharacteristic dataRequestOrCommandCharacteristic = null;
        BluetoothGattCharacteristic answerToDataRequestOrCommandCharacteristic = null;
        for (BluetoothGattService bluetoothGattService : rxBleDeviceServices.getBluetoothGattServices()) {
            //Detect the caliper model from the service UUID.
            if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(SylvacBluetoothSpecifications.METROLOGY)) {
                caliperType = CaliperType.SYLVAC;
            } else if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(BlueDATBluetoothSpecifications.MEASUREMENT_DATA_SERVICE)){
                caliperType = CaliperType.ELIAS_BLUEDAT;
            } else if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(TesaTLCBLEBluetoothSpecifications.MEASUREMENT_DATA_SERVICE)){
                caliperType = CaliperType.TESA;
            } else if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(MicrotechBluetoothSpecifications.SERVICE)) {
                caliperType = CaliperType.MICROTECH;
            } else if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(EclatorqBluetoothSpec.SERVICE)) {
                caliperType = CaliperType.ECLATORQ;
            }  else if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(MitutoyoBluetoothSpecifications.SERVICE)) {
                caliperType = CaliperType.MITUTOYO;
            }

            // One UUID list per role covers several vendors, so the same three variables serve
            // every caliper type.
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(SylvacBluetoothSpecifications.DATA_RECEIVED)) {
                    measurementDataCharacteristic = bluetoothGattCharacteristic;
                } else if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(SylvacBluetoothSpecifications.ANSWER_TO_REQUEST_OR_COMMAND)) {
                    answerToDataRequestOrCommandCharacteristic = bluetoothGattCharacteristic;
                } else if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(SylvacBluetoothSpecifications.DATA_REQUEST_OR_COMMAND) || bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(TesaTLCBLEBluetoothSpecifications.COMMAND)) {
                    dataRequestOrCommandCharacteristic = bluetoothGattCharacteristic;
                } else if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(BlueDATBluetoothSpecifications.READ_DATA) || bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(TesaTLCBLEBluetoothSpecifications.READ_DATA)
                || bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(MicrotechBluetoothSpecifications.DATA_CHARACTERISTIC) || bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(EclatorqBluetoothSpec.DATA_CHARACTERISTIC) || bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(MitutoyoBluetoothSpecifications.DATA_CHARACTERISTIC)) {
                    measurementDataCharacteristic = bluetoothGattCharacteristic;
                } else if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(MitutoyoBluetoothSpecifications.ANSWER_TO_REQUEST_OR_COMMAND)) {
                    answerToDataRequestOrCommandCharacteristic = bluetoothGattCharacteristic;
                }
            }
        }

        // Some of the three characteristics may be null if the device does not expose them; each
        // handler receives only the ones it takes.
        initVendorSpecificHandler(measurementDataCharacteristic, dataRequestOrCommandCharacteristic, answerToDataRequestOrCommandCharacteristic);

        // Listeners get onConnectionEstablished first. The unit command follows after a 3,000 ms
        // delay, and listening starts only after that write succeeds.
        if (vendorSpecificHandler != null) {
            for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                caliperConnectionListener.onConnectionEstablished();
            }
            mHandler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         setCaliperMeasurementUnit(BLECaliperDriver.this::measurementUnitSet, BLECaliperDriver.this::onWriteFailure);
                                     }
                                 }
                    , 3000);
        } else {
            for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                caliperConnectionListener.onBLECaliperUknown();
            }
        }
    }

    /**
     * UNKNOWN leaves vendorSpecificHandler unchanged, and ECLATORQ, as the last case, needs no
     * break.
     */
    private void initVendorSpecificHandler(BluetoothGattCharacteristic measurementDataCharacteristic, BluetoothGattCharacteristic dataRequestOrCommandCharacteristic, BluetoothGattCharacteristic answerToDataRequestOrCommandCharacteristic) {
        switch (caliperType) {
            case UNKNOWN:
                break;
            case SYLVAC:
                vendorSpecificHandler = new SylvacHandler(measurementDataCharacteristic, dataRequestOrCommandCharacteristic, answerToDataRequestOrCommandCharacteristic);
                break;
            case ELIAS_BLUEDAT:
                vendorSpecificHandler = new EliasHandler(measurementDataCharacteristic);
                break;
            case TESA:
                vendorSpecificHandler = new TesaHandler(measurementDataCharacteristic, dataRequestOrCommandCharacteristic);
                break;
            case MICROTECH:
                vendorSpecificHandler = new MicrotechHandler(measurementDataCharacteristic);
                break;
            case MITUTOYO:
                vendorSpecificHandler = new MitutoyoHandler(measurementDataCharacteristic, answerToDataRequestOrCommandCharacteristic);
                break;
            case ECLATORQ:
                vendorSpecificHandler = new EclatorqHandler(measurementDataCharacteristic);
        }
    }

    /**
     * The write's returned bytes are ignored; success alone starts listening.
     */
    private void measurementUnitSet(byte[] bytes) {
        listenForData();
    }

    /**
     * Sends the vendor specific read command, if there is one.
     */
    private void forceRead() {
        // Requires a non-null handler. It is reached only from hidEventDetected while listening,
        // when a handler exists. Replies arrive through the notification subscriptions, not
        // through forceReadSuccess.
        String forceReadCommand = vendorSpecificHandler.getReadCommand();
        if (forceReadCommand != null) {
            sendCommand(forceReadCommand, this::forceReadSuccess, this::onWriteFailure);
        }
    }

    private void forceReadSuccess(byte[] value) {
    }

    private synchronized void listenForData() {
        // The guard allows one data subscription setup at a time and none without a connection
        // observable.
        if (connectionObservable != null && !startingListenForData) {
            final VendorSpecificHandler myVendorSpecificHandler = vendorSpecificHandler;
            if ((myVendorSpecificHandler != null) && (myVendorSpecificHandler.getDataReceivedCharacteristic() != null)) {
                // Marked before subscribing, so a second call made before setup emits returns
                // without subscribing again.
                startingListenForData = true;
                isListening = false;
                Log.d(LOG_TAG, "Starting listening for measurements.");
                // A subscription left over from an earlier run is disposed and reported to
                // Crashlytics before a new one replaces it.
                if (dataIndicationSubscription != null) {
                    dataIndicationSubscription.dispose();
                    dataIndicationSubscription = null;
                    FirebaseCrashlytics.getInstance().recordException(new Exception("dataIndicationSubscription is not null !"));
                }
                // The handler decides between indication and notification. Both branches then run
                // the same chain: the first doOnNext marks listening as ready, and the inner
                // flatMap forwards each value to onIndicationReceived.
                if (vendorSpecificHandler.isIndication()) {
                    dataIndicationSubscription = connectionObservable.flatMap(rxBleConnection -> ((RxBleConnection) rxBleConnection).setupIndication(vendorSpecificHandler.getDataReceivedCharacteristic()))
                            .doOnNext(notificationObservable -> indicationHasBeenSetUp())
                            .flatMap(notificationObservable -> notificationObservable)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onIndicationReceived,
                                    this::onIndicationSetupFailure
                            );
                } else {
                    dataIndicationSubscription = connectionObservable.flatMap(rxBleConnection -> ((RxBleConnection) rxBleConnection).setupNotification(vendorSpecificHandler.getDataReceivedCharacteristic()))
                            .doOnNext(notificationObservable -> indicationHasBeenSetUp())
                            .flatMap(notificationObservable -> notificationObservable)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onIndicationReceived,
                                    this::onIndicationSetupFailure
                            );
                }

                // Starting the idle timer here means a caliper that never sends data is still
                // disconnected after the timeout.
                resetTimer();

                // The answer subscription exists only for handlers that expose an answer
                // characteristic. Its first emission does nothing, and its values go to
                // onAnswerNotificationReceived.
                if (vendorSpecificHandler.getAnswerToDataRequestOrCommandCharacteristic() != null) {
                    if (answerSubscription != null) {
                        answerSubscription.dispose();
                        answerSubscription = null;
                        FirebaseCrashlytics.getInstance().recordException(new Exception("answerSubscription is not null !"));
                    }

                    answerSubscription = connectionObservable.flatMap(rxBleConnection -> ((RxBleConnection) rxBleConnection).setupNotification(vendorSpecificHandler.getAnswerToDataRequestOrCommandCharacteristic()))
                            .doOnNext(notificationObservable -> notificationForAnswerHasBeenSetUp())
                            .flatMap(notificationObservable -> notificationObservable)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onAnswerNotificationReceived,
                                    this::onAnswerNotificationSetupFailure
                            );
                }
            }
        }
    }

    private void notificationForAnswerHasBeenSetUp() {
        //Nothing to do.
    }

    /**
     * Called from doOnNext before observeOn, so it may run on a library thread; that is why
     * onCaliperReady is posted to mHandler instead of being called here.
     */
    private synchronized void indicationHasBeenSetUp() {
        startingListenForData = false;
        isListening = true;
        Log.d(LOG_TAG, "Listening to " + rxBleDevice.getName() + "(" + rxBleDevice.getMacAddress() + ")" + " for measurements.");

        // Any previous bridge is closed before a new one replaces it. If OpenDevice fails, no
        // reading thread starts, but listenForDeviceChanges still lets hidDeviceConnected start it
        // later.
        if (hidBridge != null) {
            hidBridge.CloseTheDevice();
        }
        hidBridge = new HidBridge(context, this, PRODUCT_ID, VENDOR_ID);
        if (hidBridge.OpenDevice()) {
            hidBridge.StartReadingThread();
        }
        hidBridge.listenForDeviceChanges();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onCaliperReady();
            }
        });
    }

    private void sendDataSuccess(byte[] bytes) {
        //Nothing to do.
    }

    /**
     * The flag is cleared under the lock before any retry, so the guard in listenForData lets the
     * retry through.
     */
    private void onIndicationSetupFailure(Throwable throwable) {
        synchronized (this) {
            startingListenForData = false;
        }
        // Retries only when setting the characteristic notification failed while still connected.
        // A disconnect goes through onConnectionFailure; other errors are only logged.
        if (throwable instanceof BleCannotSetCharacteristicNotificationException && isConnected()) {
            Log.e(LOG_TAG, "Error listening to " + rxBleDevice.getName() + "(" + rxBleDevice.getMacAddress() + ") - reason: " + ((BleCannotSetCharacteristicNotificationException) throwable).getReason());
            Log.w(LOG_TAG, "Retrying listening for data on " + rxBleDevice.getName() + "(" + rxBleDevice.getMacAddress() + ")");
            listenForData();
        } else {
            Log.e(LOG_TAG, "Error listening to " + rxBleDevice.getName() + "(" + rxBleDevice.getMacAddress() + ")", throwable);
            if (throwable instanceof BleDisconnectedException) {
                onConnectionFailure(throwable);
            }
        }
    }

    /**
     * Every packet pushes the idle timeout forward, including packets that carry no measurement.
     */
    private void onIndicationReceived(byte[] bytes) {
        resetTimer();

        // The handler returns the measurement with its unit and/or a response to send back; a null
        // result means nothing to act on.
        IndicationInfo indicationInfo = vendorSpecificHandler.processIndication(bytes);
        if (indicationInfo != null) {
            if (indicationInfo.getMeasurement() != null) {
                try {
                    measurementTakenListener.onMeasurementTaken(indicationInfo.getMeasurement().doubleValue(), indicationInfo.getMeasurementUnit(), false);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error parsing " + new String(bytes), e);
                }
            }
            // A response goes to the answer characteristic, or to the data characteristic when the
            // handler has no answer characteristic.
            if (indicationInfo.getResponse() != null) {
                BluetoothGattCharacteristic characteristicToSendBackTo = vendorSpecificHandler.getAnswerToDataRequestOrCommandCharacteristic();
                if (characteristicToSendBackTo == null) {
                    characteristicToSendBackTo = vendorSpecificHandler.getDataReceivedCharacteristic();
                }
                sendData(characteristicToSendBackTo, indicationInfo.getResponse(), this::sendDataSuccess, this::onWriteFailure);
            }
        }
    }

    private void onAnswerNotificationSetupFailure(Throwable throwable) {
        Log.e(LOG_TAG, "Error setting up the Answer notification.", throwable);
    }

    /**
     * Handles measurements sent through the answer notification.
     */
    private void onAnswerNotificationReceived(byte[] bytes) {

        // Answers count as activity too, so they also push back the idle disconnect.
        resetTimer();

        // MeasurementNotReadyException means the answer holds no value yet and is skipped. Any
        // other error, including one thrown by the listener, is logged with the bytes decoded as a
        // string. This path uses the listener overload without a unit.
        try {
            double measurement = vendorSpecificHandler.readMeasurement(bytes);
            measurementTakenListener.onMeasurementTaken(measurement, false);
        } catch (MeasurementNotReadyException e) {
            //Nothing to do.
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error parsing " + new String(bytes), e);
        }
    }

    /**
     * Only handlers that ask for the close timer get one. Every call cancels the previous job and
     * schedules a new one 180,000 ms (3 minutes) out; a last packet at t = 0 s means the job runs
     * at t = 180 s.
     */
    private void resetTimer() {
        final VendorSpecificHandler myVendorSpecificHandler = vendorSpecificHandler;
        if ((myVendorSpecificHandler != null) && (myVendorSpecificHandler.needsConnectionCloseTimer())) {
            waitingDrivers.put(disconnectTimerTag, this);
            initDisconnectFactory(context);
            // Cancelling by id also makes onTimeout ignore an older job that still runs, since its
            // id no longer matches currentTimerId.
            if (currentTimerId != -1) {
                Log.d(LOG_TAG, "Canceling the timer - tag " + disconnectTimerTag + ", id: " + currentTimerId);
                JobManager.instance().cancel(currentTimerId);
            }
            // The tag is this driver's unique tag, which DisconnectTimer uses to look the driver
            // up in waitingDrivers.
            currentTimerId = new JobRequest.Builder(disconnectTimerTag)
                    .setExact(180_000)
                    .build()
                    .schedule();
            Log.d(LOG_TAG, "Resetting the timer - tag " + disconnectTimerTag + ", id: " + currentTimerId);
        }
    }

    private void stopTimer() {
        // Cancels the pending job if there is one, and always marks no timer as scheduled.
        if (currentTimerId != -1) {
            JobManager.instance().cancel(currentTimerId);
        }
        currentTimerId = -1;
    }

    /**
     * Writes a command to the data request or command characteristic.
     */
    private void sendCommand(String commandToSend, Consumer<byte[]> onWriteSuccess, Consumer<Throwable> onWriteFailure) {
        // If there is no connection observable, handler or command characteristic, nothing is
        // written and neither callback runs; setCaliperMeasurementUnit then never starts
        // listening.
        if (connectionObservable != null) {
            final VendorSpecificHandler myVendorSpecificHandler = vendorSpecificHandler;
            if (myVendorSpecificHandler != null) {
                if (myVendorSpecificHandler.getDataRequestOrCommandCharacteristic() != null) {
                    // The command is turned into bytes with the platform default charset after the
                    // carriage return is appended; for example, "X" becomes the bytes for 'X'
                    // followed by 0x0D.
                    final String terminatedCommand = commandToSend + "\r"; // For commands, you need to add a CR at the end.
                    connectionObservable.flatMapSingle(rxBleConnection -> ((RxBleConnection) rxBleConnection).writeCharacteristic(vendorSpecificHandler.getDataRequestOrCommandCharacteristic(), terminatedCommand.getBytes()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(onWriteSuccess, onWriteFailure);

                }
            }
        }
    }

    private void sendData(BluetoothGattCharacteristic characteristic, byte[] dataToSend, Consumer<byte[]> onWriteSuccess, Consumer<Throwable> onWriteFailure) {
        // Writes the raw bytes exactly as given, with no terminator, and does nothing unless the
        // connection, handler and characteristic all exist.
        if (connectionObservable != null && vendorSpecificHandler != null && characteristic != null) {
            connectionObservable.flatMapSingle(rxBleConnection -> ((RxBleConnection) rxBleConnection).writeCharacteristic(characteristic, dataToSend))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onWriteSuccess, onWriteFailure);

        }
    }

    private void onCaliperReady() {
        for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
            caliperConnectionListener.onCaliperReady();
        }
    }


    /**
     * Every write failure is logged, but only a disconnect tears the connection down through
     * onConnectionFailure.
     */
    private void onWriteFailure(Throwable throwable) {
        Log.e(LOG_TAG, "Error writing " + "to " + rxBleDevice.getName() + "(" + rxBleDevice.getMacAddress() + ")", throwable);
        if (throwable instanceof BleDisconnectedException) {
            onConnectionFailure(throwable);
        }
    }

    @Override
    public void hidEventDetected() {
        // Events are ignored unless data is flowing. The post moves forceRead onto the thread that
        // owns mHandler.
        if (isListening) {
            mHandler.post(new Runnable() {
                              public void run() {
                                  forceRead();
                              }
                          }
            );

        }
    }

    @Override
    public void hidDeviceDisconnected() {
        // The null check covers callbacks that arrive after stopListening has dropped the bridge.
        if (hidBridge != null) {
            hidBridge.StopReadingThread();
        }
    }

    @Override
    public void hidDeviceConnected() {
        // Restarts reading on the same bridge when the device comes back, including a bridge whose
        // OpenDevice failed at first.
        if (hidBridge != null) {
            hidBridge.StartReadingThread();
        }
    }

    /**
     * Created by DisconnectTimerFactory for tags with the timer prefix. It finds its driver only
     * through waitingDrivers, because the job library builds it without any reference to the
     * driver.
     */
    private static class DisconnectTimer extends Job {

        @Override
        protected Result onRunJob(Params params) {
            // A driver removed by destroy is no longer in the map, so a late job only logs a
            // warning.
            BLECaliperDriver waitingDriver = (BLECaliperDriver) waitingDrivers.get(params.getTag());
            if (waitingDriver != null) {
                waitingDriver.onTimeout(params);
            } else {
                Log.w(LOG_TAG, "Cannot find a waiting driver for job tag " + params.getTag());
            }
            // Reports success whether or not a driver was found.
            return Result.SUCCESS;
        }
    }

    private void onTimeout(Job.Params params) {
        // Acts only if this job is still the current one; a job that was replaced or cancelled by
        // resetTimer or stopTimer has a different id and is ignored.
        if (currentTimerId == params.getId()) {
            // Posted so the disconnect runs on the driver's handler thread. Listening stops, the
            // connection ends, and every listener gets onConnectionClosed(true).
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "Timeout - disconnecting tag " + params.getTag() + ", id: " + params.getId());
                    currentTimerId = -1;
                    stopListening();
                    disconnectTriggerSubject.onNext("disconnectTriggerSubject");
                    for (CaliperConnectionListener caliperConnectionListener : (Set<CaliperConnectionListener>) connectionListeners) {
                        caliperConnectionListener.onConnectionClosed(true);
                    }
                }
            });
        }
    }

    private class DisconnectTimerFactory implements JobCreator {

        @Override
        public Job create(String tag) {
            // Returning null for any other tag lets other creators registered with JobManager
            // build their own jobs.
            if (tag.startsWith(STATIC_TIMER_TAG)) {
                return new DisconnectTimer();
            } else {
                return null;
            }
        }
    }
}
