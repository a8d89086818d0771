/*
 * Carries the outcome of decoding one incoming packet: an optional measurement, an optional unit
 * and optional reply bytes to send back to the device.
 */
package com.raldetia.caliperdriver.ble;

import com.raldetia.caliperdriver.MeasurementUnit;

public class IndicationInfo {
	private Double measurement;
	private byte[] response;
	private MeasurementUnit unit;
	
	/**
	 * Leaves the unit null, for packets that carry no unit.
	 */
	public IndicationInfo(Double measurement, byte[] response) {
		this(measurement, null, response);
	}
	
	public IndicationInfo(Double measurement, MeasurementUnit unit, byte[] response) {
		this.measurement = measurement;
		this.response = response;
		this.unit = unit;
	}

	public Double getMeasurement() {
		return measurement;
	}

	public byte[] getResponse() {
		return response;
	}

	public MeasurementUnit getMeasurementUnit() {
		return unit;
	}

}
