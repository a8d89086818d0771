/*
 * Holds the GATT service UUID and the data characteristic UUID used to receive measurements from
 * this caliper type.
 */
package com.raldetia.caliperdriver.ble.microtech;

import java.util.HashMap;

public abstract class MicrotechBluetoothSpecifications {

    private static HashMap attributes = new HashMap();

    public static String SERVICE = "F000AA10-0451-4000-B000-000000000000";
    public static String DATA_CHARACTERISTIC = "F000AA11-0451-4000-B000-000000000000";
}
