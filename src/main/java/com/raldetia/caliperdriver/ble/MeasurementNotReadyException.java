/*
 * Checked exception declared when a reading is not yet available.
 */
package com.raldetia.caliperdriver.ble;

public class MeasurementNotReadyException extends Exception {
}
