/*
 * Holds the GATT service UUID and the characteristic UUID that carries measurement data.
 */
package com.raldetia.caliperdriver.ble.elias;

public abstract class BlueDATBluetoothSpecifications {

    public static String MEASUREMENT_DATA_SERVICE="F9987C48-9B0F-410A-9FCC-6805A3703D45";
    public static String READ_DATA="DD13D762-6634-4A8B-AD19-D5A87B2C3F36";
}
