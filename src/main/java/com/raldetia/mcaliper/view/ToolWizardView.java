/*
 * Declares tool-wizard callbacks: manufacturers loaded or failed, loading indicator, reload
 * button, and temporary tool flush outcomes.
 */
package com.raldetia.mcaliper.view;

import java.util.ArrayList;

public interface ToolWizardView extends ShowMessageView {
    /**
     * Raw ArrayList, so the element type is not fixed here.
     */
    void onLoadedManufacturers(ArrayList manufacturers);

    void showLoadingIndicator();

    void hideLoadingIndicator();

    void errorLoadingManufacturers();

    void flushTempToolFinished();

    void hideReloadButton();

    void flushTempToolFailed();
}
