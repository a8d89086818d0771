/*
 * Holds the service UUID and two characteristic UUIDs, one for reading data and one for commands.
 * The three differ only in the first group.
 */
package com.raldetia.caliperdriver.ble.tesa;

public abstract class TesaTLCBLEBluetoothSpecifications {

    public static String MEASUREMENT_DATA_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String READ_DATA = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String COMMAND = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

}
