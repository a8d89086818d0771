/*
 * Guides a Tool through caliper connection setup. startCaliperConnection starts the tool's driver
 * with a listener whose callbacks drive the rest. Missing Bluetooth, permissions or location
 * services trigger a system request with code 235, 236 or 237, and the host activity must forward
 * onActivityResult and onRequestPermissionsResult so that an approval restarts the connection with
 * the saved manufacturer name. A scan opens a device list; picking a device opens a test dialog
 * that a BLEConnectionTestPresenterImpl updates through the TestBLEConnectionInterface methods.
 * setTool, and setMeasurementUnit for the test, must be called first.
 */
package com.raldetia.mcaliper.view.support;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.BLECaliperDriver;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.adapter.LeDeviceListAdapter;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.presenter.BLEConnectionTestPresenterImpl;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.BLEConnectionTestView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.MessageFormat;

import org.json.JSONException;

public class BLESetupConnectionProcessor implements TestBLEConnectionInterface {
    private static final String LOG_TAG = BLESetupConnectionProcessor.class.getSimpleName();

    //Connecting to BLE device
    private Activity activity = null;
    private BLEConnectionTestView view = null;
    /**
     * The driver started by startCaliperConnection, or the one given to
     * showBLETestDialog(ICaliperDriver). It is null before the first start and after
     * destroyCaliperDriver.
     */
    private ICaliperDriver caliperDriver = null;

    //Device list dialog
    private AlertDialog deviceListDialog = null;
    /**
     * These are rebuilt on each showBluetoothDevicesListDialog call. getDevicesCount, hideLoader,
     * showNoDevicesFound and addDeviceToList dereference them, so those methods need a scan to
     * have started.
     */
    private RecyclerView deviceListDialogRecyclerView = null;
    private View deviceListDialogLoader = null;
    private View deviceListDialogNoDevices = null;
    private LeDeviceListAdapter deviceListAdapter = null;
    private LeDeviceListAdapter.OnDeviceChosenListener onDeviceChosenListener;
    //Device test dialog
    private AlertDialog deviceTestDialog = null;
    /**
     * Assigned when a test dialog is built; the test* callbacks write into them.
     */
    private TextView testMeasurement, testDescr, testStatus;
    /**
     * A new presenter is made for each test dialog, and the dialog's dismiss listener cancels it.
     */
    private BLEConnectionTestPresenterImpl testConnectionPresenter = null;

    private Tool tool;
    private MeasurementUnit selectedUnit;
    /**
     * Kept so that the retries after a Bluetooth, permission or location request restart with the
     * same name; destroyCaliperDriver sets it back to null.
     */
    private String manufacturerName;

    public BLESetupConnectionProcessor(final Activity activity, BLEConnectionTestView view){
        this.view = view;
        this.activity = activity;

        // dismiss() also fires the list dialog's dismiss listener, which detaches
        // caliperConnectionListener from the driver before the test dialog opens.
        onDeviceChosenListener = new LeDeviceListAdapter.OnDeviceChosenListener(){
            @Override
            public void onDeviceChosen(BluetoothDevice device) {
                BLESetupConnectionProcessor.this.deviceListDialog.dismiss();
                showBLETestDialog(device);
            }
        };

        caliperConnectionListener = new CaliperConnectionListener(){

            @Override
            public void onBluetoothNotEnabled() {
                Log.d(LOG_TAG, "onBluetoothNotEnabled");
                // The user's answer returns through onActivityResult with code 235.
                enableBluetooth();
            }

            @Override
            public void onBluetoothNotSupported() {
                Log.d(LOG_TAG, "onBluetoothNotSupported");
                // Detaching the listener ends this attempt: the driver sends no more callbacks
                // here.
                caliperDriver.removeConnectionListener(caliperConnectionListener);
                view.showMessage(activity.getString(R.string.err_bluetooth_not_supported));
            }

            @Override
            public void onDeviceScanStarted() {
                Log.d(LOG_TAG, "onDeviceScanStarted");
                showBluetoothDevicesListDialog();
            }

            @Override
            public void onDeviceScanStopped() {
                Log.d(LOG_TAG, "onDeviceScanStopped");
                // With zero devices the list is swapped for the no-devices view; the loader is
                // hidden in either case.
                if(BLESetupConnectionProcessor.this.getDevicesCount() == 0){
                    showNoDevicesFound();
                }
                hideLoader();
            }

            @Override
            public void onBluetoothDeviceFound(final BluetoothDevice device) {
                Log.d(LOG_TAG, "onBluetoothDeviceFound: " + device);
                // Posted to the UI thread because it changes the adapter and the RecyclerView's
                // visibility.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        addDeviceToList(device);
                    }
                });
            }

            @Override
            public void onLocationPermissionNotGranted() {

                // The answer returns through onRequestPermissionsResult with code 236.
                requestLocationPermission();
            }

            @Override
            public void onLocationServicesDisabled() {
                requestLocationServicesEnable();
            }

            @Override
            public void onPrerequisitesOk() {
                view.onPrerequisitesOk();
            }

            @Override
            public void onConnectionClosed(boolean expected) {
                // Only a close with expected set to true leads to a reconnect attempt.
                if(expected){
                    caliperDriver.retryToConnect(activity.getApplicationContext());
                }
            }

            @Override
            public void onDeviceFoundAndConnected(String address, String deviceName) {
                // Opens the test dialog directly, without the device list.
                showBLETestDialog(address, deviceName);
            }
        };
    }


    /**
     * Although it is declared after the constructor, field initializers run before the constructor
     * body, so this null does not overwrite the listener the constructor assigns.
     */
    private CaliperConnectionListener caliperConnectionListener = null;

    /**
     * Creates and shows the dialog for choosing a Bluetooth caliper.
     */
    private void showBluetoothDevicesListDialog() {

        View deviceList = View.inflate(activity, R.layout.dialog_bluetooth_devices, null);

        deviceListDialogLoader = deviceList.findViewById(R.id.dialog_bluetooth_devices_loader);
        deviceListDialogRecyclerView = deviceList.findViewById(R.id.dialog_bluetooth_devices);
        deviceListDialogRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));//use a linear layout manager
        deviceListDialogNoDevices = deviceList.findViewById(R.id.dialog_bluetooth_devices_no_devices);

        // Each dialog gets a new adapter, so devices from an earlier scan are not carried over.
        deviceListAdapter = new LeDeviceListAdapter(this.activity.getApplicationContext(), onDeviceChosenListener);
        deviceListDialogRecyclerView.setAdapter(deviceListAdapter);

        deviceListDialog = new MaterialAlertDialogBuilder(this.activity).setView(deviceList)
                .setNegativeButton(R.string.button_cancel, null)
                .setTitle(R.string.title_choose_caliper)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Log.d(LOG_TAG, "onDeviceListDialogDismissed");
                        caliperDriver.removeConnectionListener(caliperConnectionListener);
                    }
                })
                .create();
        // A touch outside the dialog leaves it open.
        deviceListDialog.setCanceledOnTouchOutside(false);
        deviceListDialog.show();
    }

    private int getDevicesCount(){
        return deviceListAdapter.getItemCount();
    }

    private void showNoDevicesFound(){

        deviceListDialogRecyclerView.setVisibility(View.GONE);
        deviceListDialogNoDevices.setVisibility(View.VISIBLE);
    }

    public void showBLETestDialog(ICaliperDriver caliperDriver){
        // For a tool that already has a device. It does nothing unless the tool is set and valid;
        // otherwise it takes the given driver and reuses the tool's stored address and name.
        if(this.tool == null || !tool.isValid()){
            return;
        }
        this.caliperDriver = caliperDriver;
        showBLETestDialog(this.tool.getBluetoothDeviceAddress(), this.tool.getBluetoothDeviceName());
    }

    private void showBLETestDialog(BluetoothDevice device){
        showBLETestDialog(device.getAddress(), device.getName());
    }

    private void showBLETestDialog(final String bluetoothAddress, final String deviceName){

        // Allows one test dialog at a time. Each close path sets the field back to null so that a
        // later call can open another.
        if(this.deviceTestDialog != null){
            return;
        }
        View deviceTest = View.inflate(activity, R.layout.dialog_validate_ble_device, null);

        testMeasurement = deviceTest.findViewById(R.id.dialog_ble_connection_check_measurement);
        testDescr = deviceTest.findViewById(R.id.test_connection_descr);
        testStatus = deviceTest.findViewById(R.id.dialog_ble_connection_check_status);

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity).setView(deviceTest);

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // When Is.empty(bluetoothAddress) is false, OK saves the choice. The order is the
                // driver first, then the view, then the tool, which copies back the driver's
                // values and is merged into the application's selected tools. A JSON failure is
                // logged and shown, and the dialog still closes.
                if(!Is.empty(bluetoothAddress)){
                    caliperDriver.setBluetoothDeviceAddress(bluetoothAddress);
                    caliperDriver.setBluetoothDeviceName(deviceName);
                    view.setChosenDevice(bluetoothAddress, deviceName);
                    tool.setBluetoothDeviceAddress(caliperDriver.getBluetoothDeviceAddress());
                    tool.setBluetoothDeviceName(caliperDriver.getBluetoothDeviceName());
                    try {
                        MCaliperApplication.mergeIntoSelectedTools(tool);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Cannot serialize the tools.", e);
                        view.showMessage(R.string.err_saving_tool_info);
                    }
                }
                else{
                    view.testFinished();//treat the no selection as Cancel
                }
                deviceTestDialog = null;
            }
        };
        alertDialogBuilder = alertDialogBuilder.setPositiveButton(R.string.button_ok, positiveClickListener);
        // Cancel, cancel and dismiss handlers are attached only when Is.empty(bluetoothAddress) is
        // false; otherwise the dialog has only OK. OK also dismisses, so after a save the dismiss
        // listener still cancels the presenter.
        if(!Is.empty(bluetoothAddress)){
            alertDialogBuilder = alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deviceTestDialog = null;
                    // Declining the tested device tears down the driver.
                    caliperDriver.destroy(activity.getApplicationContext());
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    deviceTestDialog = null;
                    caliperDriver.destroy(activity.getApplicationContext());
                }
            }).setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    deviceTestDialog = null;

                    testConnectionPresenter.cancel();
                    Log.d(LOG_TAG, "onDeviceTestDialogDismissed");
                }
            });
        }

        deviceTestDialog = alertDialogBuilder.create();
        deviceTestDialog.setCanceledOnTouchOutside(false);

        try {

            // The driver is set up on the chosen device before the presenter is made and the
            // dialog shown. If any of these steps throws, the dialog never appears and the field
            // is reset so a later attempt can proceed.
            caliperDriver.setupChosenBluetoothDevice(activity.getApplicationContext(), bluetoothAddress, deviceName);

            // The presenter gets this processor as its TestBLEConnectionInterface, together with
            // the tool and the selectedUnit set earlier.
            testConnectionPresenter = new BLEConnectionTestPresenterImpl(this, tool, selectedUnit, activity);
            testStatus.setText(R.string.test_connecting);
            deviceTestDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            deviceTestDialog = null;
        }
    }

    private void hideLoader(){
        this.deviceListDialogLoader.setVisibility(View.GONE);
    }

    private void addDeviceToList(BluetoothDevice bleDevice) {
        this.deviceListDialogRecyclerView.setVisibility(View.VISIBLE);
        // Example: with 40 devices listed, one more unsupported device is dropped, but a supported
        // one is still added at the top, so the list can grow past 40.
        if(BLECaliperDriver.isSupportedDeviceName(bleDevice)){
            this.deviceListAdapter.addDeviceTop(bleDevice);
        }
        else{
            if(this.deviceListAdapter.getItemCount() < 40){
                //limit to 40 items
                this.deviceListAdapter.addDevice(bleDevice);
            }
        }
    }

    private  void requestLocationServicesEnable(){

        // A client made just for this settings check; the result callback disconnects it.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {

                googleApiClient.disconnect();
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // RESOLUTION_REQUIRED opens the system dialog with code 237, which is answered in
                // onActivityResult. A failed launch and SETTINGS_CHANGE_UNAVAILABLE both count as
                // a refusal. Any other status code does nothing.
                switch(status.getStatusCode()){

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            status.startResolutionForResult(activity, 237);
                        } catch (IntentSender.SendIntentException e) {
                            onLocationStartRequestResult(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        onLocationStartRequestResult(true);
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        onLocationStartRequestResult(false);
                        break;
                }
            }
        });
    }

    private void onLocationStartRequestResult(boolean enabled){

        if(enabled){
            // Restarts with the saved manufacturer name.
            startCaliperConnection(manufacturerName);
        }
        else{
            // A refusal detaches the listener, so this attempt ends with the error message.
            caliperDriver.removeConnectionListener(caliperConnectionListener);
            view.showMessage(R.string.err_location_not_enabled);
        }
    }

    private void enableBluetooth(){

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, 235);
    }

    private void onBluetoothRequestResult(boolean enabled) {
        Log.d(LOG_TAG, "onBluetoothRequestResult: " + enabled);
        if(enabled){
            // After Bluetooth is switched on, the connection is restarted only if the view asks
            // for a scan; otherwise the view is told the prerequisites are met.
            if(view.shouldStartDeviceScan()){
                startCaliperConnection(manufacturerName);
            }
            else{
                view.onPrerequisitesOk();
            }
        }
        else{
            if(caliperDriver != null){
                caliperDriver.removeConnectionListener(caliperConnectionListener);
            }
            view.showMessage(R.string.err_bluetooth_not_enabled);
        }
    }

    private void requestLocationPermission(){
        // Location and, from Android 12, Bluetooth scan/connect permissions are requested together
        // under code 236.
        ActivityCompat.requestPermissions(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},  236);
    }

    private void onLocationPermissionRequestResult(boolean granted){

        if(granted){
            startCaliperConnection(manufacturerName);
        }
        else{
            caliperDriver.removeConnectionListener(caliperConnectionListener);
            view.showMessage(R.string.err_location_not_granted);
        }
    }

    public void startCaliperConnection(String manufacturerName) {

        try {
            // destroyCaliperDriver sets manufacturerName to null, so the new name is stored
            // afterwards. Callers that pass this.manufacturerName still work because the argument
            // is evaluated before the reset.
            destroyCaliperDriver();
            tool.destroyCaliperDriver(activity.getApplicationContext()); // a driver kept from measuring would reopen its gauge, not search

            this.manufacturerName = manufacturerName;

            // The lanrelin connection gets the activity itself, while the others get the
            // application context. Any other connectivity value starts nothing.
            caliperDriver = tool.getCaliperDriver(activity);
            switch (tool.getConnectivity()) {
                case keyboard:
                case manual:
                case external:
                case bluetooth:
                    caliperDriver.startConnection(activity.getApplicationContext(), manufacturerName, caliperConnectionListener);
                    break;
                case bluetooth_lanrelin:
                    caliperDriver.startConnection(activity, manufacturerName, caliperConnectionListener);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.showMessage(e.getMessage());
        }
    }

    public void destroyCaliperDriver() {
        // Cleared even when there is no driver.
        manufacturerName = null;
        if(caliperDriver != null){
            caliperDriver.removeConnectionListener(caliperConnectionListener);
            caliperDriver.removeMeasurementTakenListener(); //remove any measurement listener
            // The tool's driver is destroyed as well, just as startCaliperConnection also does
            // directly.
            tool.destroyCaliperDriver(activity.getApplicationContext());
            caliperDriver = null;
        }
    }

    public void setMeasurementUnit(MeasurementUnit unit){
        this.selectedUnit = unit;
    }

    public void setTool(Tool tool){
        this.tool = tool;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The codes match enableBluetooth (235) and the location resolution (237); other codes are
        // ignored.
        switch(requestCode){
            case 235://bluetooth resolve
                onBluetoothRequestResult(resultCode == Activity.RESULT_OK);
                break;
            case 237://location resolve
                onLocationStartRequestResult(resultCode == Activity.RESULT_OK);
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){

        // Every result must differ from PERMISSION_DENIED. Example: fine location granted and
        // coarse denied gives false. An empty grantResults array leaves allGranted true.
        if(requestCode == 236){
            boolean allGranted = true;
            for(int res : grantResults){
                if(res == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            onLocationPermissionRequestResult(allGranted);
        }

    }

    @Override
    public void testMeasurementTaken(double value) {
        // Null until the first test dialog is built, so readings that arrive earlier are dropped.
        if(testMeasurement!= null) {
            testMeasurement.setText(String.valueOf(value));
        }
    }

    @Override
    public void testConnectionEstablished(String deviceName) {
        // This and the other status callbacks need a test dialog to have been built.
        testStatus.setText(MessageFormat.format(activity.getString(R.string.test_conn_established),  deviceName));
    }

    @Override
    public void testConnectionClosed() {
        testStatus.setText(R.string.test_retrying_connect);
    }

    @Override
    public void testConnectionCaliperReady(String deviceName) {

        testStatus.setText(MessageFormat.format(activity.getString(R.string.test_conn_ready_to_measure),  deviceName));
        // Once the caliper is ready, the reading and its description are made visible.
        testMeasurement.setVisibility(View.VISIBLE);
        testDescr.setVisibility(View.VISIBLE);
    }

    @Override
    public void testError(int resourceId) {
        testStatus.setText(resourceId);
    }

    @Override
    public void testBLECaliperUknown() {
        testStatus.setText(R.string.err_unknown_caliper);
    }

    public boolean hasValidDriver(){
            // Needs both a driver and an address for which Is.empty returns false.
            return (caliperDriver != null && !Is.empty(caliperDriver.getBluetoothDeviceAddress()));
    }

    public CaliperConnectionListener getCaliperConnectionListener(){
        return caliperConnectionListener;
    }

    public ICaliperDriver getCaliperDriver(){
        // Returns the tool's driver, not the caliperDriver field, and null when no tool is set.
        if(tool != null){
            return tool.getCaliperDriver();
        }
        return null;
    }

    public void cleanupDriverActivity() {

        // Only the driver's activity cleanup runs here; unlike onActivityDestroyed, the listener
        // stays attached.
        if(caliperDriver != null){
            caliperDriver.cleanupActivity();
        }
    }

    public void onActivityDestroyed() {
        // Drops the activity reference and detaches the listener so that driver callbacks stop
        // reaching this processor; the driver itself is not destroyed.
        activity = null;
        if(caliperDriver != null) {
            if(caliperConnectionListener != null) {
                caliperDriver.removeConnectionListener(caliperConnectionListener);
            }
            caliperDriver.cleanupActivity();
        }
    }
}
