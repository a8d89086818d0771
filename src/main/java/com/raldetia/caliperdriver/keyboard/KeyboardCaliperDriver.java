/*
 * Fulfils the caliper driver contract for input that does not come over Bluetooth. The
 * prerequisite check passes at once, connecting only reruns that check, and the listener, retry
 * and teardown methods do nothing. Apart from those, it only stores or clears one measurement
 * listener, and its Bluetooth device methods return null or do nothing.
 */
package com.raldetia.caliperdriver.keyboard;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldetia.caliperdriver.AbstractCaliperDriver;
import com.raldetia.caliperdriver.CaliperConnectionListener;
import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.caliperdriver.MeasurementUnit;

public class KeyboardCaliperDriver extends AbstractCaliperDriver {

  private MeasurementTakenListener measurementTakenListener;

  public KeyboardCaliperDriver(Context context) {

  }

  @Override
  public String getDeviceType() {

    return "keyboard";
  }

  @Override
  public void checkPrerequisites(Context context, CaliperConnectionListener connectionObserver) {

    // The observer is called synchronously on the caller's thread, so it must not be null.
    connectionObserver.onPrerequisitesOk();
  }

  @Override
  public void destroy(Context context) {

  }

  @Override
  public void addConnectionListener(CaliperConnectionListener connectionObserver) {

  }

  @Override
  public void removeConnectionListener(CaliperConnectionListener connectionObserver) {

  }

  @Override
  public void startConnection(Context context, String name,
      CaliperConnectionListener connectionObserver) {

    // No connection is made: the observer gets onPrerequisitesOk straight away, and the name is
    // ignored.
    checkPrerequisites(context, connectionObserver);
  }

  @Override
  public void retryToConnect(Context context) {

  }

  @Override
  public void registerMeasurementTakenListener(Context context,
      MeasurementUnit unit, MeasurementTakenListener measurementTakenListener) {

    // A later call replaces the earlier listener, and the unit argument is ignored.
    this.measurementTakenListener = measurementTakenListener;

  }

  @Override
  public void removeMeasurementTakenListener() {

    measurementTakenListener = null;
  }

  @Override
  public BluetoothDevice getConnectingBluetoothDevice() {

    // this class isn't related to BLE
    return null;
  }

  @Override
  public void setupChosenBluetoothDevice(Context context, String deviceName, String deviceAdress) {

    // this class isn't related to BLE
  }

}
