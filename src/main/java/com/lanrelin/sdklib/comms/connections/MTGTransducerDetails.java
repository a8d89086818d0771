/*
 * Holds a transducer's serial and model strings, both empty by default.
 */
package com.lanrelin.sdklib.comms.connections;

public class MTGTransducerDetails {

    public String probeSerial = "";
    public String probeModel = "";

}
