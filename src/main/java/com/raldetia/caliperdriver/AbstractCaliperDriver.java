/*
 * Keeps the Bluetooth device address and name given to its setters and returns them unchanged.
 * Subclasses supply the remaining ICaliperDriver operations.
 */
package com.raldetia.caliperdriver;

public abstract class AbstractCaliperDriver implements ICaliperDriver {

	private String bluetoothDeviceAddress;
	private String bluetoothDeviceName;
	
	@Override
	public String getBluetoothDeviceAddress() {
		return bluetoothDeviceAddress;
	}
	
	@Override
	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}
	
	@Override
	public void setBluetoothDeviceAddress(String address) {
		bluetoothDeviceAddress = address;
	}
	
	@Override
	public void setBluetoothDeviceName(String name) {
		bluetoothDeviceName = name;
	}
	
	/**
	 * Reports a connection without checking any state; subclasses may override it.
	 */
	@Override
	public boolean isConnected() {
		return true;
	}

}
