/*
 * Unchecked error for batch data that does not agree with itself; only this package can construct
 * it.
 */
package com.lanrelin.sdklib.comms.connections;

public class GaugeInterfaceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	GaugeInterfaceException (String message) 
	{
		super (message);
	}
}
