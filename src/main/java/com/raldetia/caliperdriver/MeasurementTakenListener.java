package com.raldetia.caliperdriver;

public interface MeasurementTakenListener {

	/**
	 * Single-unit overload; newData false means the last value is being shown again.
	 */
	public void onMeasurementTaken(double value, boolean newData);
	
	/**
	 * For extending caliper drivers that support multiple measurement units, 
	 * such as torque wrenches.
	 * 
	 * @param value new measurement
	 * @param unit units
	 * @param newData false if no new data, just re-showing last value
	 */
	public void onMeasurementTaken(double value, MeasurementUnit unit, boolean newData);
}
