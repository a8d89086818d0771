/*
 * Holds UUID strings for the measurement service, the characteristic that delivers data, and the
 * characteristic named for answers to requests or commands. The three differ only in the second
 * group.
 */
package com.raldetia.caliperdriver.ble.mitutoyo;

import java.util.HashMap;

public abstract class MitutoyoBluetoothSpecifications {

    private static HashMap attributes = new HashMap();

    public static String SERVICE =
            "7eafd361-f150-4785-b307-47d34ed52c3c";
    public static String DATA_CHARACTERISTIC =
            "7eafd361-f151-4785-b307-47d34ed52c3c";
    public static String ANSWER_TO_REQUEST_OR_COMMAND =
            "7eafd361-f155-4785-b307-47d34ed52c3c";
}
