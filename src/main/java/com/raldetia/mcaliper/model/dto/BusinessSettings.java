/*
 * Holds the settings for one business: its tool types, its business type, and two flags. One flag
 * says whether critical dimensions are used, the other whether custom fields are cleared before
 * each measurement.
 */
package com.raldetia.mcaliper.model.dto;

import java.util.List;

public class BusinessSettings {
    /**
     * Raw List; its element type is not checked here.
     */
    private List toolTypes;
    private BusinessType businessType;
    private boolean usesCriticalDimensions;
    private boolean clearCustomFieldsBeforeMeasure;

    public BusinessSettings(List toolTypes, BusinessType businessType, boolean usesCriticalDimensions,
                            boolean clearCustomFieldsBeforeMeasure) {
        this.businessType = businessType;
        this.toolTypes = toolTypes;
        this.usesCriticalDimensions = usesCriticalDimensions;
        this.clearCustomFieldsBeforeMeasure = clearCustomFieldsBeforeMeasure;
    }

    public List getToolTypes() {
        return toolTypes;
    }

    public BusinessType getBusinessType() {
        return businessType;
    }

    public boolean shouldClearCustomFieldsBeforeMeasure() {
        return clearCustomFieldsBeforeMeasure;
    }
}
