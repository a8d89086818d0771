/*
 * Declares callbacks a connection-test screen implements; shouldStartDeviceScan answers true by
 * default, and onPrerequisitesOk and testFinished default to doing nothing.
 */
package com.raldetia.mcaliper.view;

public interface BLEConnectionTestView {

    default boolean shouldStartDeviceScan() {
        return true;
    }

    void showMessage(int resourceId);

    void showMessage(String message);

    void setChosenDevice(String deviceName, String address);

    default void onPrerequisitesOk() {

    }

    default void testFinished() {

    }
}
