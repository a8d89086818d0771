package com.raldetia.caliperdriver.ble.sylvac;

/**
 * UUIDs of the metrology service: 5010 indicates the readings, 5012 takes data requests and
 * commands, 5013 notifies their answers. They differ only in the first group.
 */
public abstract class SylvacBluetoothSpecifications {

    public static String METROLOGY = "c1b25000-caaf-6d0e-4c33-7dae30052840";
    public static String DATA_RECEIVED = "c1b25010-caaf-6d0e-4c33-7dae30052840";
    public static String DATA_REQUEST_OR_COMMAND = "c1b25012-caaf-6d0e-4c33-7dae30052840";
    public static String ANSWER_TO_REQUEST_OR_COMMAND = "c1b25013-caaf-6d0e-4c33-7dae30052840";

}
