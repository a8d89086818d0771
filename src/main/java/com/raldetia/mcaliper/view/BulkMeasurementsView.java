/*
 * Declares what a screen listing measured parts must offer: filling its list from parts and units,
 * discard, submit and save-or-discard dialogs, loading and error indicators, snackbar messages,
 * navigation and closing. String lookup and plain messages come from ShowMessageView.
 */
package com.raldetia.mcaliper.view;

import android.os.Bundle;

import com.raldetia.mcaliper.model.MeasurementPart;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;

import java.util.ArrayList;

public interface BulkMeasurementsView extends ShowMessageView {

    /**
     * Callback for a per-part button; the clicked part is passed in as it is.
     */
    interface ViewPartListener {
        void onViewMeasurementButtonClicked(MeasurementPart measurementPart);
    }

    void setMeasurementsAdapter(ArrayList<MeasurementPart> measurementParts, MeasurementUnits measurementUnits);

    void enableSubmitDimensionsButton(boolean enabled);

    void showConfirmDiscardDialog();

    void showSubmitDimensionsConfirmDialog();

    void navigateTo(Class activityClass, Bundle extras);

    void callSuperOnBackPressed();

    void showSaveOrDiscardMeasurementsDialog();

    void showErrorsButton(boolean visible);

    void showLoadingIndicator(boolean show);

    void showConfirmDiscardWhileSendingDialog();

    void finish();

    void showMessageSnackbar(String message, int duration);
}
