/*
 * Simulates a caliper driver with no hardware behind it. Starting a connection reports it as
 * established to the given listener at once. Registering a measurement listener starts a repeating
 * timer on a Handler, which sends that listener a random value in [0,1) after every delay.
 * Removing the listener, or destroying the driver, clears the listener and cancels every pending
 * post on the handler. The remaining driver operations do nothing, or return an empty string or
 * null.
 */
package com.raldetia.caliperdriver.fake;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.raldetia.caliperdriver.AbstractCaliperDriver;
import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;

import java.util.Random;

/**
 * Fake driver that generates random measurements in regular intervals.
 */
public class FakeCaliperDriver extends AbstractCaliperDriver {

    private static final String LOG_TAG = FakeCaliperDriver.class.getSimpleName();

    private CaliperConnectionListener connectionListener;

    /**
     * Created without a Looper argument, the Handler binds to the thread that constructs the
     * driver, so that thread needs a Looper and all fake measurements are delivered on it.
     */
    private Handler handler = new Handler();
    private MeasurementTakenListener measurementTakenListener;
    /**
     * Converted to milliseconds when posting, so a value of 2 schedules each measurement 2000 ms
     * after the previous one.
     */
    private int delayAfterMeasurementSeconds;

    public FakeCaliperDriver(int delayAfterMeasurementSeconds) {
        this.delayAfterMeasurementSeconds = delayAfterMeasurementSeconds;
    }

    @Override
    public void checkPrerequisites(@NonNull Context context, @NonNull CaliperConnectionListener caliperConnectionListener) {

    }

    @Override
    public void startConnection(@NonNull Context context, String type, @NonNull CaliperConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        // The callback runs synchronously, before startConnection returns.
        this.connectionListener.onConnectionEstablished();
    }

    @Override
    public void retryToConnect(@NonNull Context context) {

    }

    @Override
    public void addConnectionListener(@NonNull CaliperConnectionListener connectionListener) {

    }

    @Override
    public void removeConnectionListener(@NonNull CaliperConnectionListener connectionListener) {

    }

    @Override
    public String getDeviceType() {
        return "";
    }

    public void searchDevices(@NonNull Context context, @NonNull CaliperConnectionListener caliperConnectionListener) throws Exception {

    }

    @Override
    public void setupChosenBluetoothDevice(@NonNull Context context, @NonNull String deviceAddress, String deviceName) {

    }

    @Override
    public BluetoothDevice getConnectingBluetoothDevice() {
        return null;
    }

    @Override
    public void destroy(@NonNull Context context) {
        removeMeasurementTakenListener();
    }

    @Override
    public void registerMeasurementTakenListener(@NonNull Context context, @NonNull MeasurementUnit moduleMeasurementUnit, @NonNull MeasurementTakenListener measurementTakenListener) {
        this.measurementTakenListener = measurementTakenListener;
        // Each call starts its own repeating chain, so registering twice without removing in
        // between leaves two chains posting to the current listener.
        generateFakeMeasurements();
    }

    @Override
    public void removeMeasurementTakenListener() {
        this.measurementTakenListener = null;
        // Passing null removes every callback and message posted to this handler, which stops the
        // self-reposting runnable; clearing the listener alone would not stop it.
        handler.removeCallbacksAndMessages(null);
    }

    private void generateFakeMeasurements() {
        final Random randomGenerator = new Random();

        Runnable measurementRunnable = new Runnable() {
            @Override
            public void run() {
                double randomMeasurement = randomGenerator.nextDouble();
                // The listener field is read on every run, so a later registration changes who
                // receives values.
                measurementTakenListener.onMeasurementTaken(randomMeasurement, true);
                // Reposts itself, so measurements repeat until the handler's callbacks are
                // removed.
                handler.postDelayed(this, delayAfterMeasurementSeconds * 1000);
            }
        };

        // The first value arrives only after one full delay, not immediately.
        handler.postDelayed(measurementRunnable, delayAfterMeasurementSeconds * 1000);
    }
}
