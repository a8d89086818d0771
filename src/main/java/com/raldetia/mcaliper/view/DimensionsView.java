/*
 * Declares what a dimensions screen must offer: a table of measurement steps in given units, a
 * technical drawing set up with its manual and automatic scale limits, the last result, and
 * dialogs for discard, submit and save choices. Messages can be shown as plain text, by resource
 * id or as snackbars, and string lookup comes from ShowMessageView.
 */
package com.raldetia.mcaliper.view;

import android.os.Bundle;

import com.raldetia.mcaliper.model.MaxAutoScaleFactor;
import com.raldetia.mcaliper.model.MaxManualScaleFactor;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;

import java.util.ArrayList;

public interface DimensionsView extends ShowMessageView {

    /**
     * Callback for a per-step button; it passes the step to be measured again.
     */
    interface MeasureAgainListener {
        void onMeasureAgainButtonClicked(MeasurementStep measurementStep);
    }

    void setDimensionsAdapter(ArrayList<MeasurementStep> dimensionStepList, MeasurementUnits mu);

    void enableSubmitDimensionsButton(boolean enabled);

    void showConfirmDiscardDialog();

    void showSubmitDimensionsConfirmDialog();

    void navigateTo(Class activityClass, Bundle extras);

    void callSuperOnBackPressed();

    /**
     * Overloads: the two-argument form also says whether the table is for the current measurement.
     */
    void showTable(boolean doAnimate);
    void showTable(boolean isCurrentMeasurement, boolean doAnimate);
    void showLastMeasurement(String inMeasUnitMmInch, int result);
    /**
     * The drawing, both scale limits, the step list and the units all arrive in one call, so an
     * implementation can build the drawing without asking for more data.
     */
    void setupTechnicalDrawing(Drawing drawing,
                               MaxManualScaleFactor maxManualScaleFactor,
                               MaxAutoScaleFactor maxAutoScaleFactor,
                               ArrayList<MeasurementStep> dimensionMeasurements,
                               MeasurementUnits mu);

    void showFirstUploadInfo();

    void showSaveOrDiscardMeasurementsDialog();

    void showLoadingIndicator(boolean show);

    /**
     * Snackbar overloads take either ready text or a string resource id.
     */
    void showMessageSnackbar(String message);

    void showMessageSnackbar(int resourceId);

    void showConfirmDiscardWhileSendingDialog();

    void finish();

}
