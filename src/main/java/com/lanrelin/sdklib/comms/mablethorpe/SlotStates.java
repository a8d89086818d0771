/*
 * Link states of a slot. setProtocol keeps Disconnected and resets any other state to NoLink.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Slot states
 */
public enum SlotStates
{
    Disconnected,
    NoLink,
    WaitingOnLink,
    Linked
}
