/*
 * Declares what the measurement screen asks of its presenter, which also receives readings as a
 * MeasurementTakenListener. init gets the view, context, intent extras and saved state and may
 * throw. The other methods cover lifecycle events, button clicks, queries about the current step
 * and tool, and Bluetooth connection control.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;

import com.raldetia.caliperdriver.MeasurementTakenListener;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.view.DrawingMeasurementView;

public interface DrawingMeasurementPresenter extends MeasurementTakenListener {
	// main initialisation method
	void init(DrawingMeasurementView view, Context context, Bundle extras, Bundle savedInstanceState) throws Exception;
	// share instance state
	void onSaveInstanceState(Bundle outState);
	void onRestoreInstanceState(Bundle inState);
	// button clicks
    void onUndoButtonClicked();
    void onInstructionsButtonClicked();
    void onTerminateMeasurement();
    void onDestroy(); // view destroy from life cycle event handler
    void setCurrentPartNum(String partNum);
	void onPause();
	void onResume();
	void onLayoutChange();
    void onRestartButtonClicked();

    // getters
	boolean isTerminating();
	boolean isFirstStep();
	/**
	 * Callers must catch or declare both checked exceptions from this package.
	 */
	boolean isVisualControlStep() throws NullCurrentStep, NullDrawingWprapper;
	boolean isManualTool();
    boolean isKeyboardTool();
	boolean isRemeasuring();
    boolean shouldAskForPartNum();
    boolean shouldShowSoftwareKeyboard();

    void restartVisualMeasurement();
    /**
     * Takes the tool to connect explicitly instead of reading it from the current step.
     */
    void connectCurrentCaliper(Tool tool);

    void disableBluetoothConnect();
    void enableBluetoothConnect();

    // retry connecting to the bluetooth caliper
    void retryToConnect(Context context);

}
