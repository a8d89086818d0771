/*
 * Describes one supported product: its id, name, description, tool type and default measurement
 * unit. It is parcelled with the unit stored as its string value and the tool type as a nested
 * Parcelable.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.caliperdriver.MeasurementUnit;

public class SupportedProduct implements Parcelable {
    private long id;
    private String name;
    private String description;
    private ToolType toolType;
    private MeasurementUnit measurementUnit;

    public SupportedProduct(long id, String name, String description, ToolType toolType, MeasurementUnit measurementUnit) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.toolType = toolType;
        this.measurementUnit = measurementUnit;
    }

    /**
     * The unit is read before the tool type, matching the write order; the class loader lets the
     * nested ToolType be found when it is unmarshalled.
     */
    protected SupportedProduct(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        measurementUnit = MeasurementUnit.getByValue(in.readString());
        toolType = in.readParcelable(SupportedProduct.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        // A missing unit is written as a null string instead of calling getValue on null.
        dest.writeString(measurementUnit != null ? measurementUnit.getValue() : null);
        dest.writeParcelable(toolType, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SupportedProduct> CREATOR = new Creator<SupportedProduct>() {
        @Override
        public SupportedProduct createFromParcel(Parcel in) {
            return new SupportedProduct(in);
        }

        @Override
        public SupportedProduct[] newArray(int size) {
            return new SupportedProduct[size];
        }
    };

    public String getName() {
        return name;
    }

    /**
     * Prints as its name.
     */
    public String toString() {
        return name;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public MeasurementUnit getMeasurementUnit() {
        return measurementUnit;
    }
}
