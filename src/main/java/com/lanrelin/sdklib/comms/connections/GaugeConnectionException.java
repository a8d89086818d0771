/*
 * Unchecked connection error; its package-private constructor limits creation to this package.
 */
package com.lanrelin.sdklib.comms.connections;

public class GaugeConnectionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	GaugeConnectionException(String message) {
		super(message);
	}
}
