/*
 * Defines the calls a caliper driver offers. It checks prerequisites and starts or retries a
 * connection, reporting progress to CaliperConnectionListener callbacks. It delivers readings in a
 * chosen MeasurementUnit to one MeasurementTakenListener and stores the chosen device's address
 * and name.
 */
package com.raldetia.caliperdriver;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public interface ICaliperDriver {
	public void startConnection(Context context, String type, CaliperConnectionListener cl);
	public void setupChosenBluetoothDevice(Context context, String deviceAddress, String deviceName);
	public void destroy(Context context);
	public void addConnectionListener(CaliperConnectionListener cl);
	public void retryToConnect(Context context);
	public void checkPrerequisites(Context context, CaliperConnectionListener cl);
	public void removeConnectionListener(CaliperConnectionListener cl);
	
	public void registerMeasurementTakenListener(Context context, MeasurementUnit units, MeasurementTakenListener mtl);
	public void removeMeasurementTakenListener();
	public String getDeviceType();
	
	public String getBluetoothDeviceAddress();
	public String getBluetoothDeviceName();
	public void setBluetoothDeviceAddress(String address);
	public void setBluetoothDeviceName(String name);
	
	public boolean isConnected();
	
	public BluetoothDevice getConnectingBluetoothDevice();
	
	/**
	 * The default does nothing, so implementers need not override it.
	 */
	public default void cleanupActivity() {}
}
