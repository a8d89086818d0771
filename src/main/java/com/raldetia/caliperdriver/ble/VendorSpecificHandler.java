package com.raldetia.caliperdriver.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;

import java.io.UnsupportedEncodingException;

public abstract class VendorSpecificHandler {
	
    private static final String LOG_TAG = "VendorSpecificHandler";
    
    /**
     * new String(byte[]) decodes with the platform default charset. Text that is not a number
     * throws NumberFormatException.
     */
    protected double readMeasurement(byte[] dataRow) throws MeasurementNotReadyException, UnsupportedEncodingException {

		String sMeasurement = new String(dataRow);
    	Log.d(LOG_TAG, "received " + sMeasurement);
    	
    	return Double.parseDouble(sMeasurement);
    }
    
    /**
     * Any failure yields null, never an exception. A success carries no reply bytes and no unit.
     */
    public IndicationInfo processIndication(byte[] data) {
    	try {
    		double thickness = readMeasurement(data);
    		return new IndicationInfo(thickness, null);
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (MeasurementNotReadyException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * Whether this handler / vendor requires connection closing timer before trying
     * to reconnect.
     *  
     * @return whether this handler needs connection close timer or not
     */
    public abstract boolean needsConnectionCloseTimer();
    
	public abstract String getChangeMeasurementUnitCommand(MeasurementUnit newUnit);

	public abstract boolean isIndication();
	public abstract BluetoothGattCharacteristic getDataReceivedCharacteristic();
	public abstract BluetoothGattCharacteristic getDataRequestOrCommandCharacteristic();

	/**
	 * Defaults to null for vendors that do not answer on a separate characteristic.
	 */
	public BluetoothGattCharacteristic getAnswerToDataRequestOrCommandCharacteristic() {
		return null;
	}

    /**
     * Returns GATT read command that this vendor handler supports or
     * <code>null</code> if this handler doesn't support the GATT read command.
     * 
     * @return GATT read command supported by this handler, or <code>null</code> if
     * 		this vendor doesn't support read command
	 */
    public String getReadCommand() {
    	return null;
    }
}
