/*
 * Declares what the first drawing screen must offer: opening a drawing with its steps, units and
 * scale limits, showing or toggling the steps, choosing mm or inch and retrying for a tool, and
 * the permission, location and Bluetooth requests needed before connecting.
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

import java.util.ArrayList;

public interface DrawingInitialView extends ShowMessageView {

    void openDrawing(Drawing drawing, final ArrayList<MeasurementStep> measurementSteps, MeasurementUnits mu,
                     MaxManualScaleFactor maxManualScaleFactor, MaxAutoScaleFactor maxAutoScaleFactor);

    void showSteps();

    void toggleShowSteps();

    void selectMeasUnitMmInchAndRetry(Tool tool);

    void navigateTo(Class activityClass, Bundle extras, boolean finish);

    void showConnectingIndicator(boolean visible);

    /**
     * Varargs overload; a call with only a resource id still picks the inherited showMessage(int),
     * as fixed-arity methods match first.
     */
    void showMessage(int resourceId, Object... variable);

    void hidePlayButton();

    void requestLocationPermission();

    void requestLocationServiceEnable();

    void enableBluetooth();

    /**
     * Redeclared from ShowMessageView without any change to its contract.
     */
    @Override
    void showMessage(String message);

    /**
     * Gives access to the hosting Activity.
     */
    Activity getActivity();
}
