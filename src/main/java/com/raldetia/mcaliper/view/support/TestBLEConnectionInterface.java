/*
 * Callbacks through which a connection test reports its status, readings, errors and an unknown
 * caliper; BLESetupConnectionProcessor implements them to update its test dialog.
 */
package com.raldetia.mcaliper.view.support;

public interface TestBLEConnectionInterface {

    void testMeasurementTaken(double value);
    void testConnectionEstablished(String deviceName);
    void testConnectionClosed();
    void testConnectionCaliperReady(String deviceName);
    void testError(int resourceId);

    void testBLECaliperUknown();
}
