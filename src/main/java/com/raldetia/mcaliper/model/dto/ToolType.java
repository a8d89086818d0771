/*
 * Describes a kind of measuring tool: an optional id, a display name, and one optional precision
 * range for each of eleven units, where a non-null range means the tool supports that unit. It can
 * be sent between Android components as a Parcel, exported as JSON, and used to fill a caller's
 * list of supported units. The Parcel constructor and writeToParcel must keep the same field
 * order, and both use 0 to stand for a missing id. Equality and hashing use only the id.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.caliperdriver.MeasurementUnit;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolType implements Parcelable, JSONSerializable {
    /**
     * Boxed so a missing id can be null; the public constructor always sets it, while the no-arg
     * constructor leaves it null.
     */
    private Long id;
    private String name;
    /**
     * Each precision field doubles as a flag: null means the unit is not offered by this tool, as
     * initUnits and toJSONObject both rely on.
     */
    private ToolPrecisionRange precisionMm;
    private ToolPrecisionRange precisionMicron;
    private ToolPrecisionRange precisionInch;
    private ToolPrecisionRange precisionMils;
    private ToolPrecisionRange precisionDegree;
    private ToolPrecisionRange precisionNm;
    private ToolPrecisionRange precisionFtlb;
    private ToolPrecisionRange precisionKg;
    private ToolPrecisionRange precisionG;
    private ToolPrecisionRange precisionLb;
    private ToolPrecisionRange precisionOz;

    /**
     * Takes a primitive id, so an object built here always has a non-null id.
     */
    public ToolType(long id, String name, ToolPrecisionRange precisionMm, ToolPrecisionRange precisionMicron,
                    ToolPrecisionRange precisionInch, ToolPrecisionRange precisionMils,
                    ToolPrecisionRange precisionDegree, ToolPrecisionRange precisionNm,
                    ToolPrecisionRange precisionFtlb, ToolPrecisionRange precisionKg, ToolPrecisionRange precisionG,
                    ToolPrecisionRange precisionLb, ToolPrecisionRange precisionOz) {
        this.id = id;
        this.name = name;
        this.precisionMm = precisionMm;
        this.precisionMicron = precisionMicron;
        this.precisionInch = precisionInch;
        this.precisionMils = precisionMils;
        this.precisionDegree = precisionDegree;
        this.precisionNm = precisionNm;
        this.precisionFtlb = precisionFtlb;
        this.precisionKg = precisionKg;
        this.precisionG = precisionG;
        this.precisionLb = precisionLb;
        this.precisionOz = precisionOz;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one method without the other would misread every later field.
     */
    protected ToolType(Parcel in) {
        id = in.readLong();
        // writeToParcel encodes a null id as 0, so 0 is turned back into null; a real id of 0
        // therefore cannot survive a parcel round trip.
        if (id == 0) {
            id = null;
        }
        name = in.readString();
        precisionMm = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionMicron = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionInch = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionMils = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionDegree = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionNm = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionFtlb = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionKg = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionG = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionLb = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
        precisionOz = in.readParcelable(ToolPrecisionRange.class.getClassLoader());
    }

    public static final Creator<ToolType> CREATOR = new Creator<ToolType>() {
        @Override
        public ToolType createFromParcel(Parcel in) {
            return new ToolType(in);
        }

        @Override
        public ToolType[] newArray(int size) {
            return new ToolType[size];
        }
    };

    /**
     * Leaves every field null, so toJSONObject on such an object yields an empty JSON object and
     * initUnits yields an empty list.
     */
    public ToolType() {
    }

    public String getName() {
        return name;
    }

    public ToolPrecisionRange getPrecisionMm() {
        return precisionMm;
    }

    public ToolPrecisionRange getPrecisionMicron() {
        return precisionMicron;
    }

    public ToolPrecisionRange getPrecisionInch() {
        return precisionInch;
    }

    public ToolPrecisionRange getPrecisionMils() {
        return precisionMils;
    }

    public long getId() {
        return id;
    }

    /**
     * Hashes only the id, matching equals, so two tool types with the same id but different names
     * or ranges collide and compare equal.
     */
    @Override
    public int hashCode() {
        return ((Long)id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ToolType && ((ToolType)obj).getId() == this.id;
    }

    /**
     * Writes only non-null fields, using short unit keys such as "mm", "deg" or "ftlb"; for
     * example, a tool with id 3, name "Gauge" and only a millimetre range yields keys id, name and
     * mm.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            if (id != null) {
                jo.put("id", id);
            }
            if (name != null) {
                jo.put("name", name);
            }
            if (precisionMm != null) {
                jo.put("mm", precisionMm.toJSONObject());
            }
            if (precisionMicron != null) {
                jo.put("micron", precisionMicron.toJSONObject());
            }
            if (precisionInch != null) {
                jo.put("inch", precisionInch.toJSONObject());
            }
            if (precisionMils != null) {
                jo.put("mils", precisionMils.toJSONObject());
            }
            if (precisionDegree != null) {
                jo.put("deg", precisionDegree.toJSONObject());
            }
            if (precisionNm != null) {
                jo.put("nm", precisionNm.toJSONObject());
            }
            if (precisionFtlb != null) {
                jo.put("ftlb", precisionFtlb.toJSONObject());
            }
            if (precisionKg != null) {
                jo.put("kg", precisionKg.toJSONObject());
            }
            if (precisionG != null) {
                jo.put("g", precisionG.toJSONObject());
            }
            if (precisionLb != null) {
                jo.put("lb", precisionLb.toJSONObject());
            }
            if (precisionOz != null) {
                jo.put("oz", precisionOz.toJSONObject());
            }
        } catch (JSONException e) {
            // JSONObject.put only throws for invalid values such as non-finite numbers, so such a
            // failure is turned into an unchecked exception instead of being declared.
            throw new RuntimeException(e);
        }
        return jo;
    }

    public ToolPrecisionRange getPrecisionDegree() {
        return precisionDegree;
    }

    public ToolPrecisionRange getPrecisionNm() {
        return precisionNm;
    }

    public ToolPrecisionRange getPrecisionFtlb() {
        return precisionFtlb;
    }

    public ToolPrecisionRange getPrecisionKg() {
        return precisionKg;
    }

    public ToolPrecisionRange getPrecisionG() {
        return precisionG;
    }

    public ToolPrecisionRange getPrecisionLb() {
        return precisionLb;
    }

    public ToolPrecisionRange getPrecisionOz() {
        return precisionOz;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Clears the given list and refills it with one unit per non-null precision range, in a fixed
     * order from MM through OZ; a tool with only inch and degree ranges gives [INCH, DEG].
     */
    public void initUnits(ArrayList<MeasurementUnit> availableUnits) {
        availableUnits.clear();
        if (getPrecisionMm() != null) {
            availableUnits.add(MeasurementUnit.MM);
        }
        if (getPrecisionMicron() != null) {
            availableUnits.add(MeasurementUnit.MICRON);
        }
        if (getPrecisionInch() != null) {
            availableUnits.add(MeasurementUnit.INCH);
        }
        if (getPrecisionMils() != null) {
            availableUnits.add(MeasurementUnit.MILS);
        }
        if (getPrecisionDegree() != null) {
            availableUnits.add(MeasurementUnit.DEG);
        }
        if (getPrecisionNm() != null) {
            availableUnits.add(MeasurementUnit.NM);
        }
        if (getPrecisionFtlb() != null) {
            availableUnits.add(MeasurementUnit.FTLB);
        }
        if (getPrecisionKg() != null) {
            availableUnits.add(MeasurementUnit.KG);
        }
        if (getPrecisionG() != null) {
            availableUnits.add(MeasurementUnit.G);
        }
        if (getPrecisionLb() != null) {
            availableUnits.add(MeasurementUnit.LB);
        }
        if (getPrecisionOz() != null) {
            availableUnits.add(MeasurementUnit.OZ);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as 0, the sentinel the Parcel constructor maps back to null.
        if (id == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeParcelable(precisionMm, flags);
        dest.writeParcelable(precisionMicron, flags);
        dest.writeParcelable(precisionInch, flags);
        dest.writeParcelable(precisionMils, flags);
        dest.writeParcelable(precisionDegree, flags);
        dest.writeParcelable(precisionNm, flags);
        dest.writeParcelable(precisionFtlb, flags);
        dest.writeParcelable(precisionKg, flags);
        dest.writeParcelable(precisionG, flags);
        dest.writeParcelable(precisionLb, flags);
        dest.writeParcelable(precisionOz, flags);
    }
}
