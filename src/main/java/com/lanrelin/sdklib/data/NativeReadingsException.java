/*
 * Unchecked exception that NativeReadings throws, with a message, whenever a Native call reports
 * failure.
 */
package com.lanrelin.sdklib.data;

public class NativeReadingsException extends RuntimeException {
	private static final long serialVersionUID = 1L;
    private int mError;

	NativeReadingsException(String error) {
		super(error);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
