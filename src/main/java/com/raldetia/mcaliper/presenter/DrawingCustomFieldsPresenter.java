/*
 * Contract for a presenter that supplies a drawing's integer custom fields and part field. It
 * reports bulk mode, saves and restores state, and handles saving.
 */
package com.raldetia.mcaliper.presenter;

import android.os.Bundle;

import com.raldetia.mcaliper.model.dto.CustomField;

import java.util.ArrayList;

public interface DrawingCustomFieldsPresenter {
    ArrayList getIntegerCustomFields();

    CustomField getPartCustomField();

    boolean isBulkMeasurement();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveButtonClicked();
}
