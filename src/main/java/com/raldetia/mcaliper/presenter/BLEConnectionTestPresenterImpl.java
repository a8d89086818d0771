/*
 * Connects a caliper driver's connection and measurement events to a connection-test view. The
 * constructor gets the driver from the selected tool and registers this object both as a
 * connection listener and, for the given unit, as the measurement listener. Each callback forwards
 * to a matching view method, and setup failures reach the view as string resource ids. cancel()
 * undoes both registrations.
 */
package com.raldetia.mcaliper.presenter;

import android.app.Activity;

import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.support.TestBLEConnectionInterface;

public class BLEConnectionTestPresenterImpl extends CaliperConnectionListener implements MeasurementTakenListener {

    private TestBLEConnectionInterface view;
    private ICaliperDriver caliperDriver;

    public BLEConnectionTestPresenterImpl(TestBLEConnectionInterface view, Tool selectedTool, MeasurementUnit measurementUnit, Activity activity) {
        this.view = view;
        // The driver is created through the tool with the activity, while the measurement
        // registration below gets the application context.
        this.caliperDriver = selectedTool.getCaliperDriver(activity);
        caliperDriver.addConnectionListener(this);
        caliperDriver.registerMeasurementTakenListener(activity.getApplicationContext(), measurementUnit, this);
    }

    @Override
    public void onConnectionEstablished() {
        view.testConnectionEstablished(getDeviceType());
    }

    @Override
    public void onBLECaliperUknown() {
        view.testBLECaliperUknown();
    }

    @Override
    public void onConnectionClosed(boolean expected) {
        // The expected flag is ignored, so the view is told the same thing for planned and
        // unplanned disconnects.
        view.testConnectionClosed();
    }

    @Override
    public void onCaliperReady() {
        view.testConnectionCaliperReady(getDeviceType());
    }

    @Override
    public void onBluetoothNotEnabled() {
        view.testError(R.string.err_bluetooth_not_enabled);
    }

    @Override
    public void onBluetoothNotSupported() {
        view.testError(R.string.err_bluetooth_not_supported);
    }

    @Override
    public void onLocationPermissionNotGranted() {
        view.testError(R.string.err_location_not_granted);
    }

    @Override
    public void onLocationServicesDisabled() {
        view.testError(R.string.err_location_not_enabled);
    }

    @Override
    public void onMeasurementTaken(double measurement, boolean measurementIsStable){
        // Delegates with a null unit, which is harmless because the three-argument overload never
        // reads the unit.
        onMeasurementTaken(measurement,null,measurementIsStable);
    }

    @Override
    public void onMeasurementTaken(double measurement, MeasurementUnit measurementUnit, boolean measurementIsStable) {
        // Only the value reaches the view; the unit and the stability flag are dropped.
        view.testMeasurementTaken(measurement);
    }

    /**
     * Undoes both registrations made in the constructor; the measurement listener is removed
     * without naming this object.
     */
    public void cancel() {
        caliperDriver.removeConnectionListener(this);
        caliperDriver.removeMeasurementTakenListener();
    }

    public String getDeviceType() {
        return caliperDriver.getDeviceType();
    }
}
