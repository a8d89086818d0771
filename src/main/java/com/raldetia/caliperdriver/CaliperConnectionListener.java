package com.raldetia.caliperdriver;

import android.bluetooth.BluetoothDevice;

/**
 * Every callback is an empty default, so a subclass overrides only the events it cares about.
 */
public abstract class CaliperConnectionListener
{
    public void onPrerequisitesOk(){}

    public void onDeviceScanStarted(){}
    
    public void onDeviceScanStopped(){}
    
    public void onBluetoothDeviceFound(BluetoothDevice device){}

    public void onConnectionEstablished() {
    }
    
    /**
     * Override this method to get notified when connection gets closed. 
     * 
     * @param unexpectedly were we expecting connection to close or not
     */
    public void onConnectionClosed(boolean unexpectedly) {
	}
    
    /**
     * Each of these reports one failed prerequisite that stops a connection from starting.
     */
    public void onLocationServicesDisabled(){}
    public void onBluetoothNotSupported(){}
    public void onBluetoothNotEnabled(){}
    public void onLocationPermissionNotGranted(){}
    
    public void onCaliperReady(){};
    
    public void onDeviceFoundAndConnected(String deviceAddress, String deviceName) {
    	
    }
    
    public void onBLECaliperUknown() {
    	
    }
}
