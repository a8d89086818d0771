/*
 * Batch for surface-cleanliness readings with five columns: an overall cleanliness value and four
 * quadrant values, all using SurfaceCleanlinessUnits that default to micrograms per square
 * centimetre. Limits set on the overall column are copied to the four quadrants, and the Misc list
 * of visible columns leaves the quadrants out. Readings are read into
 * NativeSurfaceCleanlinessReading objects. Header items hold the scaling limit as a Base64-encoded
 * double, its enabled flag, the cleanliness mode and the profile correction.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.SurfaceCleanlinessUnits;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SurfaceCleanlinessBatch extends Batch {

    /**
     * These header keys have no HEADER_ prefix but are used the same way as the others.
     */
    public static String PROFILE_CORRECTION = "PROFILE_CORRECTION";
    public static String CLEANLINESS_MODE = "CLEANLINESS_MODE";
    public static String HEADER_SCALING_LIMIT_ENABLED = "SCALING_LIMIT_ENABLED";
    public static String HEADER_SCALING_LIMIT = "SCALING_LIMIT";

    public SurfaceCleanlinessBatch() {
        // The count of 5 matches the five columns added below, which are in the same order as the
        // five DataColumnInfo ids: cleanliness first, then quadrants 1 to 4.
        super(5, NativeReadings.BLOB_SURFACECLEANLINESS);

        Resources resources = ElcoMasterSDK.getContext().getResources();

        mColumns.add(new BatchColumn(
                resources.getString(R.string.surface_cleanliness),
                resources.getString(R.string.surface_cleanliness),
                new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class,
                        MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        mColumns.add(new BatchColumn(
                resources.getString(R.string.q1_top_left),
                resources.getString(R.string.q1_top_left),
                new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class,
                        MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        mColumns.add(new BatchColumn(
                resources.getString(R.string.q2_top_right),
                resources.getString(R.string.q2_top_right),
                new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class,
                        MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        mColumns.add(new BatchColumn(
                resources.getString(R.string.q3_bottom_left),
                resources.getString(R.string.q3_bottom_left),
                new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class,
                        MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        mColumns.add(new BatchColumn(
                resources.getString(R.string.q4_bottom_right),
                resources.getString(R.string.q4_bottom_right),
                new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class,
                        MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        // Only the overall value is visible by default.
        mDefaultVisibleColumns = new String [] { "CLEANLINESS" };
        mDefaultDataColumns = new DataColumnInfo [] {
                new DataColumnInfo("CLEANLINESS"),
                new DataColumnInfo("QUADRANT1"),
                new DataColumnInfo("QUADRANT2"),
                new DataColumnInfo("QUADRANT3"),
                new DataColumnInfo("QUADRANT4")
        };

        setHasOffset(true);
    }

    @Override
    public int [] getVisibleColumnIndexes (ColumnIndexTypes type) {
        // Other index types pass through unchanged.
        int [] visibleIndexes = super.getVisibleColumnIndexes(type);

        if (type == ColumnIndexTypes.Misc) {

            // Create new visible indexes without the quadrants

            ArrayList<Integer> tmpVisibleIndexes = new ArrayList<>();
            // For example, if the quadrants sit at indexes 1 to 4, the visible list [0, 2, 5]
            // becomes [0, 5].
            ArrayList<Integer> quadrantList = new ArrayList<>(
                    Arrays.asList(
                            indexOfDataColumn("QUADRANT1"),
                            indexOfDataColumn("QUADRANT2"),
                            indexOfDataColumn("QUADRANT3"),
                            indexOfDataColumn("QUADRANT4")));

            for (int index = 0; index < visibleIndexes.length; index++) {
                // contains compares boxed Integers with equals, so matching is by value.
                if (!quadrantList.contains(visibleIndexes[index])) {
                    tmpVisibleIndexes.add(visibleIndexes[index]);
                }
            }

            // Copies the filtered list into a primitive array in its original order.
            int [] newVisibleIndexes = new int[tmpVisibleIndexes.size()];
            for (int index = 0; index < newVisibleIndexes.length; index++) {
                newVisibleIndexes[index] = tmpVisibleIndexes.get(index);
            }

            return newVisibleIndexes;

        } else {
            return visibleIndexes;
        }
    }

    @Override
    public int getBlobType() {
        return NativeReadings.BLOB_SURFACECLEANLINESS;
    }

    @Override
    public NativeReading allocateReading() {
        // Passing the column count gives the reading room for all five values.
        return new NativeSurfaceCleanlinessReading(getColumnCount(), this);
    }

    // The EIV statistic is never shown for this batch type

    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statistic) {
        if (statistic == StatisticFormat.StatisticTypes.EIV) {
            return false;
        }

        return super.showStatistic(statistic);
    }

    @Override
    public boolean getUseDisplayValueForStats () {
        return true;
    }

    @Override
    public void setLimitEnabled (int column, BatchLimitTypes limit, boolean enabled) {
        super.setLimitEnabled(column, limit, enabled);

        // Only a change to the overall column fans out to the quadrants, while a quadrant can
        // still be set on its own. Calling super keeps the copies from re-entering this override.
        if (column == indexOfDataColumn("CLEANLINESS")) {
            super.setLimitEnabled(indexOfDataColumn("QUADRANT1"), limit, enabled);
            super.setLimitEnabled(indexOfDataColumn("QUADRANT2"), limit, enabled);
            super.setLimitEnabled(indexOfDataColumn("QUADRANT3"), limit, enabled);
            super.setLimitEnabled(indexOfDataColumn("QUADRANT4"), limit, enabled);
        }
    }

    @Override
    public void setLimitValue (int column, BatchLimitTypes limit, double value) {
        super.setLimitValue(column, limit, value);

        if (column == indexOfDataColumn("CLEANLINESS")) {
            super.setLimitValue(indexOfDataColumn("QUADRANT1"), limit, value);
            super.setLimitValue(indexOfDataColumn("QUADRANT2"), limit, value);
            super.setLimitValue(indexOfDataColumn("QUADRANT3"), limit, value);
            super.setLimitValue(indexOfDataColumn("QUADRANT4"), limit, value);
        }
    }

    @Override
    public boolean hasReadingInfoPopup (int reading) {
        // A new reading is allocated on each call only to inspect one reading. A value of -1 means
        // no reading is given and returns false without a lookup.
        NativeSurfaceCleanlinessReading scReading = (NativeSurfaceCleanlinessReading)allocateReading();

        if (reading != -1) {
            getReading (reading, scReading);

            if (scReading.isIsExtendedReading()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getReadingInfoPopupTitle () {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.reading_details);
    }

    public double getScalingLimit () {
        byte [] limitBytes;
        try {
            // A decode IOException gives 0, and an empty decoded array also gives 0.
            limitBytes = Base64.decode(getHeaderItem(HEADER_SCALING_LIMIT));
        } catch (IOException ex) {
            return 0;
        }

        return limitBytes.length > 0 ? MiscUtil.byteArrayToDouble(limitBytes) : 0;
    }

    public void setScalingLimit (double limit) {
        // Stores the double's bytes as Base64 text, which getScalingLimit reverses.
        setHeaderItem(HEADER_SCALING_LIMIT, Base64.encodeBytes(MiscUtil.doubleToByteArray(limit)));
    }

    public boolean getScalingLimitEnabled () {
        // The comparison ignores case, so "true" written by Boolean.toString and "TRUE" both count
        // as enabled.
        return getHeaderItem(HEADER_SCALING_LIMIT_ENABLED).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public void setScalingLimitEnabled (boolean enabled) {
        setHeaderItem(HEADER_SCALING_LIMIT_ENABLED, Boolean.toString(enabled));
    }

    /**
     * Any text Integer.parseInt rejects, including null, gives the default; for example, "abc"
     * with a default of 0 returns 0.
     */
    public int getIntFromString (String value, int defaultValue) {
        int intValue;

        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException nfEx) {
            intValue = defaultValue;
        }

        return intValue;
    }

    public SurfaceCleanlinessMode getSurfaceCleanlinessMode () {
        // Unlike SingleColumnBatch's parsing, a bad value falls back to 0, which is Normal. An
        // unmapped number still gives null from fromInteger.
        return SurfaceCleanlinessMode.fromInteger(getIntFromString(getHeaderItem(CLEANLINESS_MODE), 0));
    }

    public void setSurfaceCleanlinessMode (SurfaceCleanlinessMode mode) {
        setHeaderItem(CLEANLINESS_MODE, Integer.toString(SurfaceCleanlinessMode.toInteger(mode)));
    }

    public SurfaceCleanlinessProfileCorrection getSurfaceCleanlinessProfileCorrection () {
        // Both a bad value and an unmapped number end up as None.
        return SurfaceCleanlinessProfileCorrection.fromInteger(getIntFromString(getHeaderItem(PROFILE_CORRECTION), 0));
    }

    public void setSurfaceProfileCorrection (SurfaceCleanlinessProfileCorrection profileCorrection) {
        setHeaderItem(PROFILE_CORRECTION, Integer.toString(SurfaceCleanlinessProfileCorrection.toInteger(profileCorrection)));
    }
}
