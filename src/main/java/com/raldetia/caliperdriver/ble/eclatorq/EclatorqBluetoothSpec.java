/*
 * Holds the GATT service and data characteristic UUID strings for this device.
 */
package com.raldetia.caliperdriver.ble.eclatorq;

public abstract class EclatorqBluetoothSpec {

    public static String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String DATA_CHARACTERISTIC = "0000fff5-0000-1000-8000-00805f9b34fb";

}
