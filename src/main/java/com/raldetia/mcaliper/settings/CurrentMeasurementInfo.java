/*
 * Holds the position of a measurement in progress: the part and step indexes, lot number id,
 * sample size and number measured, plus the part numbers and serial numbers gathered so far. The
 * lists are filled through the add methods and read either as lists or as comma-joined strings.
 */
package com.raldetia.mcaliper.settings;

import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;
import java.util.List;

public class CurrentMeasurementInfo {

    // region ==================== Fields ========================================================
    private int partIdx;
    private int stepIdx;
    private int currentLotNumberId;
    /**
     * Raw lists: part numbers hold boxed ints and serial numbers hold strings.
     */
    private ArrayList partNumbers = new ArrayList();
    private ArrayList serialNumbers = new ArrayList();

    private String baseSerialNumber;
    private int sampleSize;
    private int numMeasured;

    // endregion

    // region ==================== Constructors ==================================================

    public CurrentMeasurementInfo(int partIdx, int stepIdx, int currentLotNumberId, int sampleSize, int numMeasured, String baseSerialNumber) {
        this.partIdx = partIdx;
        this.stepIdx = stepIdx;
        this.currentLotNumberId = currentLotNumberId;
        this.sampleSize = sampleSize;
        this.numMeasured = numMeasured;
        this.baseSerialNumber = baseSerialNumber;
    }

    // endregion

    // region ==================== Getters  ======================================================

    public int getPartIdx() {
        return partIdx;
    }

    public int getStepIdx() {
        return stepIdx;
    }

    public int getCurrentLotNumberId() {
        return currentLotNumberId;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getNumMeasured() {
        return numMeasured;
    }

    public void addPartNumber(int partNumber) {
        partNumbers.add(partNumber);
    }

    /**
     * A non-empty serial is appended. An empty one is skipped while the list is still empty, but
     * throws once any serial is stored. For example, "A" then "" throws on the second call, while
     * "" then "A" is accepted.
     */
    public void addSerialNumber(String serialNum) {
        if(!Is.empty(serialNum)) {
            serialNumbers.add(serialNum);
        } else if(!serialNumbers.isEmpty()) {
            throw new RuntimeException("Cannot have a serial number only for some parts.");
        }
    }

    /**
     * Joins with commas and no spaces: part numbers 3 and 17 give "3,17", and no parts give "".
     */
    public String getPartNumbersStr() {
        StringBuilder sb = new StringBuilder();
        for (Object id : partNumbers) {
            if (sb.length() > 0)
                sb.append(",");

            sb.append(id);
        }
        return sb.toString();
    }

    public String getSerialNumbersStr() {
        StringBuilder sb = new StringBuilder();
        for (Object id : serialNumbers) {
            if(sb.length() > 0)
                sb.append(",");

            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public List getPartNumbers() {
        return partNumbers;
    }

    public String getBaseSerialNumber() {
        return baseSerialNumber;
    }

    public List getSerialNumbers() {
        return serialNumbers;
    }

    // endregion
}
