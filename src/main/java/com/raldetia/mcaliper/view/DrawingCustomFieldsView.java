/*
 * Declares the contract for a screen editing custom fields: filling the list, reading the part
 * count and collected value pairs, persisting them and navigating on. It declares its own
 * showMessage pair instead of extending ShowMessageView.
 */
package com.raldetia.mcaliper.view;

import android.os.Bundle;

import com.raldetia.mcaliper.model.dto.CustomField;

import java.util.ArrayList;

public interface DrawingCustomFieldsView {

    void setCustomFieldsAdapter(ArrayList<CustomField> customFieldList);

    int getNumParts();

    /**
     * Raw ArrayList, so the element type is not fixed by this contract.
     */
    ArrayList getCustomFieldValuePairs();

    void persistCustomFields();

    CustomField getPartField();

    void showMessage(String message);

    void showMessage(int resourceId);

    void navigateTo(Class activityClass, Bundle extras, boolean finish);


}
