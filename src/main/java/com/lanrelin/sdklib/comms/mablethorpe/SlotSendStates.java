package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Slot send states used to keep track of where we are going to send the message data
 */
public enum SlotSendStates
{
    /**
     * Declaration order fixes ordinal() and compareTo, so insert new states with care.
     */
    Initiator,
    Sequence,
    StartMessageBody,
    Message,
    EndMessageBody,
    CRC,
    EndMessage
}
