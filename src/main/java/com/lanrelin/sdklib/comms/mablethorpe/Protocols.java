package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Allows specification of the protocol
 * to send to the device
 */
public enum Protocols
{
	/**
	 * Declaration order does not set the wire id. ProtocolsEnum maps each constant explicitly.
	 */
	Dataflash,
	Batch,
	RemoteControl,
	PassThrough	
}
