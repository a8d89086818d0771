/*
 * Contract for the tool wizard's two server steps: loading the manufacturers a tool can be chosen
 * from, and saving the configured tool together with the chosen manufacturer, its parameters,
 * connectivity label and resolution.
 */
package com.raldetia.mcaliper.presenter;

import com.raldetia.mcaliper.model.dto.Tool;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Map;

public interface ToolWizardPresenter {

    // region ==================== Public Methods ================================================
    void readSupportedManufacturers() throws MalformedURLException, ProtocolException;

    void saveTool(long selectedManufacturerId, long selectedRarityId, Map selectedManufacturerParams, String connectivityLabel, Tool tool, String resolution);
    // endregion
}
