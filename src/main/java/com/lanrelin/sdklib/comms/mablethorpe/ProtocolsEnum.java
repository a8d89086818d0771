/*
 * Maps each Protocols value to the single-byte protocol id used for it, 32 through 35.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class ProtocolsEnum {
    public static byte getId(Protocols protocol) {
        // define the return value
        byte id = 0;

        // Switching on a null protocol throws NullPointerException.
        switch (protocol) {
            case Dataflash:
                id = 32;
                break;

            case Batch:
                id = 33;
                break;

            case RemoteControl:
                id = 34;
                break;

            case PassThrough:
                id = 35;
                break;

            // Reached only if a constant is added to Protocols without a case here, and then the
            // method returns 0.
            default:
                break;
        }

        return id;
    }
}
