package com.raldetia.caliperdriver.ble.sylvac;

/**
 * UUIDs of the metrology service: 5020 sends the readings, 5021 takes data requests and commands,
 * 5022 answers them.
 */
public abstract class SylvacBluetoothSpecifications {

    public static String METROLOGY = "00005000-0000-1000-8000-00805f9b34fb";
    public static String DATA_RECEIVED = "00005020-0000-1000-8000-00805f9b34fb";
    public static String DATA_REQUEST_OR_COMMAND = "00005021-0000-1000-8000-00805f9b34fb";
    public static String ANSWER_TO_REQUEST_OR_COMMAND = "00005022-0000-1000-8000-00805f9b34fb";

}
