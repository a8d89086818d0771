/*
 * Callbacks the initial drawing screen passes to its presenter: lifecycle, state saving, button
 * clicks, and the results of Bluetooth and location requests.
 */
package com.raldetia.mcaliper.presenter;

import android.os.Bundle;

public interface DrawingInitialPresenter {
	void onLayoutChange();
	void onStartButtonClicked();
	void onSaveInstanceState(Bundle outState);
	void onRestoreInstanceState(Bundle outState);
	void onInfoButtonClicked();
	void onMeasurementsButtonClicked();
	void onDestroy();
    void onLocationPermissionRequestResult(boolean granted);
    void onLocationStartRequestResult(boolean granted);
    void onBluetoothRequestResult(boolean granted);
}
