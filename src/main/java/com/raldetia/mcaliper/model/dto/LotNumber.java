/*
 * Holds one lot's measurement record, carrying its id, lot number text, sample size, measured
 * count, serial numbers, user id and operator name, and moves it between Android components as a
 * Parcelable. The parcel constructor and writeToParcel must handle the fields in the same order.
 * Apart from these, the class only has getters, so values are fixed once it is built.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class LotNumber implements Parcelable {
    private int id;
    private String lotNumber;
    private int sampleSize;
    private int numMeasured;
    private String serialNumber;
    private String baseSerialNumber;
    private long userId;
    private String operatorName;

    public LotNumber(int id, String lotNumber, int sampleSize, int numMeasured, String serialNumber, String baseSerialNumber, long userId, String operatorName) {
        this.id = id;
        this.lotNumber = lotNumber;
        this.sampleSize = sampleSize;
        this.numMeasured = numMeasured;
        this.serialNumber = serialNumber;
        this.baseSerialNumber = baseSerialNumber;
        this.userId = userId;
        this.operatorName = operatorName;
    }

    /**
     * Reads lotNumber before id, which differs from the public constructor's argument order but
     * matches writeToParcel; reordering either method alone would shift every later field.
     */
    protected LotNumber(Parcel in) {
        lotNumber = in.readString();
        id = in.readInt();
        sampleSize = in.readInt();
        numMeasured = in.readInt();
        serialNumber = in.readString();
        baseSerialNumber = in.readString();
        userId = in.readLong();
        operatorName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lotNumber);
        dest.writeInt(id);
        dest.writeInt(sampleSize);
        dest.writeInt(numMeasured);
        dest.writeString(serialNumber);
        dest.writeString(baseSerialNumber);
        dest.writeLong(userId);
        dest.writeString(operatorName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework uses this Creator to rebuild instances and typed arrays from a parcel.
     */
    public static final Creator<LotNumber> CREATOR = new Creator<LotNumber>() {
        @Override
        public LotNumber createFromParcel(Parcel in) {
            return new LotNumber(in);
        }

        @Override
        public LotNumber[] newArray(int size) {
            return new LotNumber[size];
        }
    };

    public String getLotNumber() {
        return lotNumber;
    }

    public int getId() {
        return id;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getNumMeasured() {
        return numMeasured;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getBaseSerialNumber() {
        return baseSerialNumber;
    }

    public long getUserId() {
        return userId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Yields only the lot number text, so a lot prints as its lot number rather than as its
     * fields.
     */
    @Override
    public String toString() {
        return lotNumber;
    }
}
