/*
 * Presenter contract for a screen of measured parts: it extends the view's part listener with
 * callbacks for undo, state saving, confirmed submission, discard, back navigation, error display
 * and offline saving.
 */
package com.raldetia.mcaliper.presenter;

import android.os.Bundle;

import com.raldetia.mcaliper.view.BulkMeasurementsView;

public interface BulkMeasurementsPresenter extends BulkMeasurementsView.ViewPartListener {

    void onUndoButtonClicked();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSubmitDimensionsButtonClicked();

    void onSubmitDimensionsConfirmed();

    void onMeasurementsDiscarded();

    void onDiscardConfirmed();

    void onBackPressed();

    void showErrors();

    void onSaveDimensionsOffline();
}
