/*
 * Holds the set of measurement units the user has chosen, as an array of caliper driver units. It
 * can be rebuilt from a comma-separated string and printed back to one. Callers pick the unit for
 * a step's measurement category with getByMeasurementType. It is parcelled as a length followed by
 * each unit's string value.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.caliperdriver.MeasurementUnit;

public class MeasurementUnits implements Parcelable {
    private MeasurementUnit[] units;

    public MeasurementUnits(MeasurementUnit[] units) {
        this.units = units;
    }

    /**
     * A length of -1 marks a null array, so units stays null; otherwise each stored string is
     * turned back into a unit by getByValue.
     */
    protected MeasurementUnits(Parcel in) {
        int size = in.readInt();
        if(size >= 0) {
            units = new MeasurementUnit[size];
            for (int i = 0; i < size; i++) {
                units[i] = MeasurementUnit.getByValue(in.readString());
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes -1 for a null array so the reader can tell null apart from an empty array.
        dest.writeInt(units == null ? -1 : units.length);
        if(units != null) {
            for(MeasurementUnit unit : units) {
                dest.writeString(unit.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasurementUnits> CREATOR = new Creator<MeasurementUnits>() {
        @Override
        public MeasurementUnits createFromParcel(Parcel in) {
            return new MeasurementUnits(in);
        }

        @Override
        public MeasurementUnits[] newArray(int size) {
            return new MeasurementUnits[size];
        }
    };

    /**
     * Splits on commas with no trimming, so "MM,NM" style input becomes a two-element array in the
     * same order; toString produces the same comma-joined form.
     */
    public static MeasurementUnits fromString(String s) {
        String[] units = s.split(",");
        MeasurementUnit[] arr = new MeasurementUnit[units.length];
        for(int i=0; i < units.length; i++) {
            arr[i] = MeasurementUnit.getByValue(units[i]);
        }
        return new MeasurementUnits(arr);
    }

    public MeasurementUnit[] getUnits() {
        return units;
    }

    /**
     * Picks the first unit of the requested category from the array and falls back to currentUnit
     * when none matches. For example, with units [INCH, NM] and type TORQUE the result is NM, and
     * with type WEIGHT it is currentUnit.
     */
    public MeasurementUnit getByMeasurementType(MeasurementStep.MeasurementUnitType measurementType, MeasurementUnit currentUnit) {
        MeasurementUnit found = null;
        if(measurementType != null) {
            switch (measurementType) {
                case DISTANCE:
                    found = getDistanceUnit();
                    break;
                case ANGLE:
                    found = getAngleUnit();
                    break;
                case TORQUE:
                    found = getTorqueUnit();
                    break;
                case WEIGHT:
                    found = getWeightUnit();
                    break;
            }
        } else {
            // without a type the distance unit is returned as is, even if none is set
            return getDistanceUnit();
        }
        return found != null ? found : currentUnit;
    }

    /**
     * The angle unit is always DEG, whatever the units array holds.
     */
    private MeasurementUnit getAngleUnit() {
        return MeasurementUnit.DEG;
    }

    /**
     * Returns the first of MM or INCH in array order, so [INCH, MM] gives INCH; null when neither
     * is present.
     */
    private MeasurementUnit getDistanceUnit() {
        for(MeasurementUnit unit : units) {
            if(unit == MeasurementUnit.MM || unit == MeasurementUnit.INCH) {
                return unit;
            }
        }
        return null;
    }

    private MeasurementUnit getTorqueUnit() {
        for(MeasurementUnit unit : units) {
            if(unit == MeasurementUnit.NM || unit == MeasurementUnit.FTLB) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Accepts any of the four weight units and returns whichever comes first in the array.
     */
    private MeasurementUnit getWeightUnit() {
        for(MeasurementUnit unit : units) {
            if(unit == MeasurementUnit.KG || unit == MeasurementUnit.G || unit == MeasurementUnit.LB
                    || unit == MeasurementUnit.OZ) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Joins unit values with commas and no trailing separator, e.g. [MM, NM] becomes their two
     * values separated by one comma.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for(MeasurementUnit unit : units) {

            if(buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append(unit.getValue());
        }
        return buffer.toString();
    }
}
