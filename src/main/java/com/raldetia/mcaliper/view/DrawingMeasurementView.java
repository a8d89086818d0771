/*
 * Declares what the measuring screen must offer while it steps through a drawing: opening the
 * drawing with units and scale limits, animating each step, voice prompts, the previous result and
 * part name, retry, Bluetooth and undo controls, and a dialog with the live reading and its range
 * state.
 */
package com.raldetia.mcaliper.view;

import android.app.Activity;
import android.os.Bundle;

import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;

public interface DrawingMeasurementView extends ShowMessageView {

    void openDrawing(Drawing drawing, MeasurementUnits mu, MaxManualScaleFactor maxManualScaleFactor, MaxAutoScaleFactor maxAutoScaleFactor);

    /**
     * The flags tell the step's position in the sequence and whether to animate, and the tool
     * travels with the step.
     */
    void animateMeasurementStep(MeasurementStep step, boolean isFirst, boolean isLast, boolean doAnimate, Tool tool);

    void stepHasChanged();

    void voicePrompt(int resourceId);

    void showRetryToConnect(String warningMessage, boolean isVisible);

    Activity getActivity();

    void finish();

    void navigateTo(Class activityClass, Bundle extras, boolean finish);

    void showPrevMeasurement(String inMeasUnitMmInch, int result);

    void showPartText(String partName);

    void showEnableBluetoothButton(boolean visible);

    void showUndoButton(boolean visible);

    /**
     * An Activity implementing this already satisfies runOnUiThread and finish through its own
     * methods of the same signature.
     */
    void runOnUiThread(Runnable runnable);

    /**
     * The live reading comes as text, together with the step's range result.
     */
    void showActualMeasureInDialog(String currentPlayback, MeasurementStep.IsInRange isInRange);

    void hideActualMeasureInDialog();

    void showBluetoothConnectingIndicator(boolean connecting);

    void showLastMeasurementView(boolean visible);

}
