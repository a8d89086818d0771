/*
 * Lists the two kinds of measurement, per part or in bulk.
 */
package com.raldetia.mcaliper.model.dto;

public enum  MeasurementType {
    part, bulk
}
