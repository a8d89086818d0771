/*
 * Contract for the presenter of the dimensions screen. It reacts to undo, submit, offline save,
 * discard, back and preview-toggle actions, and it saves and restores its state through a Bundle.
 * It also receives measure-again requests from the view and owns the comments text.
 */
package com.raldetia.mcaliper.presenter;

import android.os.Bundle;

import com.raldetia.mcaliper.view.DimensionsView;

public interface DimensionsPresenter extends DimensionsView.MeasureAgainListener, CommentsOwner {
    void onUndoButtonClicked();
    void onSaveInstanceState(Bundle outState);
    void onRestoreInstanceState(Bundle savedInstanceState);
    boolean isTableView();
    boolean isBulkMeasurement();
    void onSubmitDimensionsButtonClicked();
    void onSubmitDimensionsConfirmed();

    void onSaveDimensionsOffline();
    void onTechnicalDrawingLayoutChange();
    void onBackPressed();
    void onDiscardConfirmed();

    void onTogglePreviewButtonClicked();
    void onMeasurementsDiscarded();
}
