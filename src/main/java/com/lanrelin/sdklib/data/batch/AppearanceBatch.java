/*
 * Describes a batch whose 25 columns hold values at the 20, 60 and 85 angles for gloss and
 * reflectance, together with haze, log haze, DOI, RSPEC and RIQ, each column wrapping its own
 * units object. Seven primary columns (the three gloss columns, the three reflectance columns and
 * HAZE) each have a MIN and a MAX companion column. The companions are tied to their primary in
 * several ways: limit flags and values set on a primary are copied to both companions,
 * getMinColumnForColumn and getMaxColumnForColumn map a primary to them, and sortColumns places
 * them directly after it. The Misc visible-index set leaves out all fourteen companions. The
 * standard name and the calibration info are kept as strings in the batch header under two keys;
 * the calibration object is serialized on write and deserialized on read.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.Serialize;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.DOIUnit;
import com.lanrelin.sdklib.data.units.DOIUnits;
import com.lanrelin.sdklib.data.units.GlossUnit;
import com.lanrelin.sdklib.data.units.GlossUnits;
import com.lanrelin.sdklib.data.units.HazeLogUnit;
import com.lanrelin.sdklib.data.units.HazeLogUnits;
import com.lanrelin.sdklib.data.units.HazeUnit;
import com.lanrelin.sdklib.data.units.HazeUnits;
import com.lanrelin.sdklib.data.units.RIQUnit;
import com.lanrelin.sdklib.data.units.RIQUnits;
import com.lanrelin.sdklib.data.units.RSpecUnit;
import com.lanrelin.sdklib.data.units.RSpecUnits;
import com.lanrelin.sdklib.data.units.ReflectanceUnit;
import com.lanrelin.sdklib.data.units.ReflectanceUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every column lookup below goes through indexOfDataColumn with a short name from
 * mDefaultDataColumns, such as "20GLOSS" or "HAZEMIN". Renaming one of those strings therefore
 * means changing every literal in this class that refers to it.
 */
public class AppearanceBatch extends Batch
{
    /**
     * Header key under which setStandardName stores the standard name as plain text.
     */
    public static String HEADER_STANDARD_NAME = "STANDARD_NAME";
    /**
     * Header key for the calibration info in serialized string form. getCalibrationInfo and
     * setCalibrationInfo both depend on it.
     */
    public static String HEADER_CALIBRATION_INFO = "CALIBRATION_INFO";

    /**
     * Labels are read through the SDK context's Resources, so ElcoMasterSDK must already hold a
     * context when a batch is constructed.
     */
    public AppearanceBatch()
    {
        // The 25 passed here matches both the 25 mColumns.add calls below and the 25
        // DataColumnInfo entries, so adding or removing a column means changing all three
        // together. Each column wraps a separately created units object from
        // UnitManager.createUnitForBatch. The angle number is written into the label through a
        // format string.
        super(25, NativeReadings.BLOB_NONE);

        // Batch Columns
        // -------------
        Resources res = ElcoMasterSDK.getContext().getResources();

        // 20 GLOSS
        mColumns.add(
                new BatchColumn(String.format("%d\uFFFD", 20), String.format("%d\uFFFD", 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 60 GLOSS
        mColumns.add(
                new BatchColumn(String.format("%d\uFFFD", 60), String.format("%d\uFFFD", 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 85 GLOSS
        mColumns.add(
                new BatchColumn(String.format("%d\uFFFD", 85), String.format("%d\uFFFD", 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // DOI
        mColumns.add(
                new BatchColumn(res.getString(R.string.doi), res.getString(R.string.doi), new DOIUnits(UnitManager.getInstance().createUnitForBatch(DOIUnits.class, DOIUnit.class)), this));

        // LOGHAZE
        mColumns.add(
                new BatchColumn(res.getString(R.string.log_haze), res.getString(R.string.log_haze), new HazeLogUnits(UnitManager.getInstance().createUnitForBatch(HazeLogUnits.class, HazeLogUnit.class)), this));

        // HAZE
        mColumns.add(
                new BatchColumn(res.getString(R.string.haze), res.getString(R.string.haze), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));

        // RSPEC
        mColumns.add(
                new BatchColumn(res.getString(R.string.rspec), res.getString(R.string.rspec), new RSpecUnits(UnitManager.getInstance().createUnitForBatch(RSpecUnits.class, RSpecUnit.class)), this));

        // 20 REF
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_x), 20), String.format(res.getString(R.string.reflectance_x), 20), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 60 REF
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_x), 60), String.format(res.getString(R.string.reflectance_x), 60), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 85 REF
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_x), 85), String.format(res.getString(R.string.reflectance_x), 85), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 20 GLOSSMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_min_x), 20), String.format(res.getString(R.string.gloss_min_x), 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 20 GLOSSMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_max_x), 20), String.format(res.getString(R.string.gloss_max_x), 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 60 GLOSSMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_min_x), 60), String.format(res.getString(R.string.gloss_min_x), 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 60 GLOSSMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_max_x), 60), String.format(res.getString(R.string.gloss_max_x), 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 85 GLOSSMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_min_x), 85), String.format(res.getString(R.string.gloss_min_x), 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 85 GLOSSMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.gloss_max_x), 85), String.format(res.getString(R.string.gloss_max_x), 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));

        // 20 REFMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_min_x), 20), String.format(res.getString(R.string.reflectance_min_x), 20), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 20 REFMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_max_x), 20), String.format(res.getString(R.string.reflectance_max_x), 20), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 60 REFMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_min_x), 60), String.format(res.getString(R.string.reflectance_min_x), 60), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 60 REFMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_max_x), 60), String.format(res.getString(R.string.reflectance_max_x), 60), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 85 REFMIN
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_min_x), 85), String.format(res.getString(R.string.reflectance_min_x), 85), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // 85 REFMAX
        mColumns.add(
                new BatchColumn(String.format(res.getString(R.string.reflectance_max_x), 85), String.format(res.getString(R.string.reflectance_max_x), 85), new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // HAZEMIN
        mColumns.add(
                new BatchColumn(res.getString(R.string.haze_min), res.getString(R.string.haze_min), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));

        // HAZEMAX
        mColumns.add(
                new BatchColumn(res.getString(R.string.haze_max), res.getString(R.string.haze_max), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));

        // RIQ
        mColumns.add(
                new BatchColumn(res.getString(R.string.riq), res.getString(R.string.riq), new RIQUnits(UnitManager.getInstance().createUnitForBatch(RIQUnits.class, RIQUnit.class)), this));

        // Defaults
        // --------
        mDefaultVisibleColumns = new String[] {
                "20GLOSS",
                "60GLOSS",
                "85GLOSS",
                "20REF",
                "60REF",
                "85REF",
                "HAZE",
        };
        // These short names are the keys that every indexOfDataColumn call in this class uses. The
        // seven names in mDefaultVisibleColumns are all drawn from this list, and the entries
        // appear in the same order as the columns added above.
        mDefaultDataColumns = new DataColumnInfo[] {
                new DataColumnInfo("20GLOSS"),
                new DataColumnInfo("60GLOSS"),
                new DataColumnInfo("85GLOSS"),
                new DataColumnInfo("DOI"),
                new DataColumnInfo("LOGHAZE"),
                new DataColumnInfo("HAZE"),
                new DataColumnInfo("RSPEC"),
                new DataColumnInfo("20REF"),
                new DataColumnInfo("60REF"),
                new DataColumnInfo("85REF"),
                new DataColumnInfo("20GLOSSMIN"),
                new DataColumnInfo("20GLOSSMAX"),
                new DataColumnInfo("60GLOSSMIN"),
                new DataColumnInfo("60GLOSSMAX"),
                new DataColumnInfo("85GLOSSMIN"),
                new DataColumnInfo("85GLOSSMAX"),
                new DataColumnInfo("20REFMIN"),
                new DataColumnInfo("20REFMAX"),
                new DataColumnInfo("60REFMIN"),
                new DataColumnInfo("60REFMAX"),
                new DataColumnInfo("85REFMIN"),
                new DataColumnInfo("85REFMAX"),
                new DataColumnInfo("HAZEMIN"),
                new DataColumnInfo("HAZEMAX"),
                new DataColumnInfo("RIQ"),
        };
    }

    /**
     * Get the standard used.
     *
     * @return standard name if set
     */
    public String getStandardName()
    {
        // The empty string is the fallback handed to getHeaderItem for a header that has no
        // standard-name entry.
        return getHeaderItem(HEADER_STANDARD_NAME, "");
    }

    /**
     * Set the standard name used.
     *
     * @param standardName standard name used
     */
    public void setStandardName(String standardName)
    {
        // The name is stored as given under HEADER_STANDARD_NAME, the same key getStandardName
        // reads back.
        setHeaderItem(HEADER_STANDARD_NAME, standardName);
    }

    /**
     * Get the calibration info.
     *
     * @return calibration info
     */
    public AppearanceCalibrationInfo getCalibrationInfo()
    {
        // The fallback is a freshly serialized default AppearanceCalibrationInfo, so a batch with
        // no stored calibration deserializes to a default-constructed object and needs no separate
        // branch. The header keeps only the string, so edits to the returned object are stored
        // only when it is passed back through setCalibrationInfo.
        return Serialize.deserialize(getHeaderItem(HEADER_CALIBRATION_INFO, Serialize.serialize(new AppearanceCalibrationInfo())), AppearanceCalibrationInfo.class);
    }

    /**
     * Set the calibration info at time of measurement.
     *
     * @param calibrationInfo calibration info
     */
    public void setCalibrationInfo(AppearanceCalibrationInfo calibrationInfo)
    {
        // Serializes the whole object into one header string under HEADER_CALIBRATION_INFO, which
        // is the form getCalibrationInfo deserializes.
        setHeaderItem(HEADER_CALIBRATION_INFO, Serialize.serialize(calibrationInfo));
    }

    /**
     * Reports that this batch type does not support collect, whatever its contents.
     */
    @Override
    public boolean supportsCollect()
    {
        return false;
    }

    /**
     * For the Misc type, filters the base class's index list to drop the fourteen MIN/MAX
     * companion columns and keeps the remaining indexes in their original order; any other type
     * returns the base result unchanged. Example: if the base Misc list held the indexes of DOI,
     * 20GLOSSMIN, HAZEMAX and RIQ, the result holds only DOI's and RIQ's.
     */
    @Override
    public int[] getVisibleColumnIndexes(ColumnIndexTypes type)
    {
        int[] columns = super.getVisibleColumnIndexes(type);

        // Only Misc is filtered, so the companions can still show up under other index types if
        // the base class lists them there.
        if (type == ColumnIndexTypes.Misc) {
            ArrayList<Integer> miscColumns = new ArrayList<>();
            // The exclusion list is rebuilt by name on each call, so it follows whatever indexes
            // indexOfDataColumn reports at that moment. contains on these boxed Integers compares
            // by value through equals.
            ArrayList<Integer> miscColumnIndexes = new ArrayList<Integer>(Arrays.asList(
                    indexOfDataColumn("20GLOSSMIN"),
                    indexOfDataColumn("20GLOSSMAX"),
                    indexOfDataColumn("60GLOSSMIN"),
                    indexOfDataColumn("60GLOSSMAX"),
                    indexOfDataColumn("85GLOSSMIN"),
                    indexOfDataColumn("85GLOSSMAX"),
                    indexOfDataColumn("20REFMIN"),
                    indexOfDataColumn("20REFMAX"),
                    indexOfDataColumn("60REFMIN"),
                    indexOfDataColumn("60REFMAX"),
                    indexOfDataColumn("85REFMIN"),
                    indexOfDataColumn("85REFMAX"),
                    indexOfDataColumn("HAZEMIN"),
                    indexOfDataColumn("HAZEMAX")
            ));

            // Keeps each base index that is not a companion, in the base order.
            for (int i = 0; i < columns.length; ++i) {
                if (!miscColumnIndexes.contains(columns[i])) {
                    miscColumns.add(columns[i]);
                }
            }

            // Copies the kept Integers into a primitive int array sized to the kept count, because
            // the method must return int[].
            columns = new int[miscColumns.size()];
            for (int i = 0; i < columns.length; ++i) {
                columns[i] = miscColumns.get(i);
            }
        }

        // For any type other than Misc, this is the same array the base class returned.
        return columns;
    }

    /**
     * EIV statistics are always hidden for this batch; every other statistic type follows the base
     * class's decision.
     */
    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statsType)
    {
        // The early return hides EIV no matter what the base class would report. Removing it would
        // hand EIV back to super.showStatistic.
        if (statsType == StatisticFormat.StatisticTypes.EIV) {
            // Unhide EIV stats if desired here
            return false;
        }

        return super.showStatistic(statsType);
    }

    /**
     * Applies the flag to the given column first. Then, when that column is one of the seven
     * primaries, it applies the same flag and limit type to both of its companions. Example:
     * enabling a limit type on 60REF also enables it on 60REFMIN and 60REFMAX. Setting the flag on
     * a companion directly changes only that companion. Because the companions are updated through
     * super, the mirroring goes one level deep and does not re-enter this override.
     */
    @Override
    public void setLimitEnabled(int colIndex, BatchLimitTypes limitType, boolean enabled)
    {
        // The given column is always updated, even when none of the primary checks below match.
        super.setLimitEnabled(colIndex, limitType, enabled);
        if (colIndex == indexOfDataColumn("20GLOSS")) {
            super.setLimitEnabled(indexOfDataColumn("20GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("20GLOSSMAX"), limitType, enabled);
        }

        if (colIndex == indexOfDataColumn("60GLOSS")) {
            super.setLimitEnabled(indexOfDataColumn("60GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("60GLOSSMAX"), limitType, enabled);
        }

        if (colIndex == indexOfDataColumn("85GLOSS")) {
            super.setLimitEnabled(indexOfDataColumn("85GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("85GLOSSMAX"), limitType, enabled);
        }

        if (colIndex == indexOfDataColumn("20REF")) {
            super.setLimitEnabled(indexOfDataColumn("20REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("20REFMAX"), limitType, enabled);
        }

        if (colIndex == indexOfDataColumn("60REF")) {
            super.setLimitEnabled(indexOfDataColumn("60REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("60REFMAX"), limitType, enabled);
        }

        if (colIndex == indexOfDataColumn("85REF")) {
            super.setLimitEnabled(indexOfDataColumn("85REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("85REFMAX"), limitType, enabled);
        }

        // HAZE mirrors to HAZEMIN and HAZEMAX only. DOI, LOGHAZE, RSPEC and RIQ have no
        // companions, so limits set on them stay on that column alone.
        if (colIndex == indexOfDataColumn("HAZE")) {
            super.setLimitEnabled(indexOfDataColumn("HAZEMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("HAZEMAX"), limitType, enabled);
        }
    }

    /**
     * Mirrors limit values in the same way setLimitEnabled mirrors flags. Example: setting a value
     * of 95.0 for one limit type on 20GLOSS stores 95.0 for that type on 20GLOSS, 20GLOSSMIN and
     * 20GLOSSMAX. The column pairs here must stay identical to those in setLimitEnabled, or
     * companion flags and values drift apart.
     */
    @Override
    public void setLimitValue(int colIndex, BatchLimitTypes limitType, double value)
    {
        // The given column receives the value through super before any mirroring, so non-primary
        // columns still get their own value.
        super.setLimitValue(colIndex, limitType, value);
        if (colIndex == indexOfDataColumn("20GLOSS")) {
            super.setLimitValue(indexOfDataColumn("20GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("20GLOSSMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("60GLOSS")) {
            super.setLimitValue(indexOfDataColumn("60GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("60GLOSSMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("85GLOSS")) {
            super.setLimitValue(indexOfDataColumn("85GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("85GLOSSMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("20REF")) {
            super.setLimitValue(indexOfDataColumn("20REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("20REFMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("60REF")) {
            super.setLimitValue(indexOfDataColumn("60REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("60REFMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("85REF")) {
            super.setLimitValue(indexOfDataColumn("85REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("85REFMAX"), limitType, value);
        }

        if (colIndex == indexOfDataColumn("HAZE")) {
            super.setLimitValue(indexOfDataColumn("HAZEMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("HAZEMAX"), limitType, value);
        }
    }

    /**
     * Maps each of the seven primaries to the index of its MIN companion. It returns -1 for every
     * other index, including DOI, LOGHAZE, RSPEC, RIQ and the companion columns themselves, so
     * callers must check for -1 before using the result as an index.
     */
    @Override
    public int getMinColumnForColumn(int column)
    {
        if (column == indexOfDataColumn("20GLOSS")) {
            return indexOfDataColumn("20GLOSSMIN");
        }

        if (column == indexOfDataColumn("60GLOSS")) {
            return indexOfDataColumn("60GLOSSMIN");
        }

        if (column == indexOfDataColumn("85GLOSS")) {
            return indexOfDataColumn("85GLOSSMIN");
        }

        if (column == indexOfDataColumn("20REF")) {
            return indexOfDataColumn("20REFMIN");
        }

        if (column == indexOfDataColumn("60REF")) {
            return indexOfDataColumn("60REFMIN");
        }

        if (column == indexOfDataColumn("85REF")) {
            return indexOfDataColumn("85REFMIN");
        }

        if (column == indexOfDataColumn("HAZE")) {
            return indexOfDataColumn("HAZEMIN");
        }

        // -1 marks a column that has no MIN companion.
        return -1;
    }

    /**
     * Counterpart of getMinColumnForColumn for the MAX companions, for example 85REF maps to
     * 85REFMAX and anything else to -1. The pairs must match those in getMinColumnForColumn and in
     * the limit overrides.
     */
    @Override
    public int getMaxColumnForColumn(int column)
    {
        if (column == indexOfDataColumn("20GLOSS")) {
            return indexOfDataColumn("20GLOSSMAX");
        }

        if (column == indexOfDataColumn("60GLOSS")) {
            return indexOfDataColumn("60GLOSSMAX");
        }

        if (column == indexOfDataColumn("85GLOSS")) {
            return indexOfDataColumn("85GLOSSMAX");
        }

        if (column == indexOfDataColumn("20REF")) {
            return indexOfDataColumn("20REFMAX");
        }

        if (column == indexOfDataColumn("60REF")) {
            return indexOfDataColumn("60REFMAX");
        }

        if (column == indexOfDataColumn("85REF")) {
            return indexOfDataColumn("85REFMAX");
        }

        if (column == indexOfDataColumn("HAZE")) {
            return indexOfDataColumn("HAZEMAX");
        }

        // -1 marks a column that has no MAX companion.
        return -1;
    }

    /**
     * Returns the given names in a fixed sequence: each primary followed by its MIN and then its
     * MAX, with DOI, LOGHAZE, RSPEC and RIQ last. Example: the input HAZE, 20GLOSSMAX, DOI comes
     * back as 20GLOSSMAX, HAZE, DOI.
     */
    @Override
    public String[] sortColumns(ArrayList<String> columns)
    {
        // The array is sized to the input count, but each name in sortedOrder is placed at most
        // once. Names missing from sortedOrder and repeated names therefore leave null slots at
        // the end; for example, the input RIQ, RIQ yields RIQ, null.
        String[] sortedColumns = new String[columns.size()];
        int index = 0;

        // Any column added to the batch must also be listed here, or sortColumns drops it from the
        // output.
        String[] sortedOrder = {
                "20GLOSS",
                "20GLOSSMIN",
                "20GLOSSMAX",
                "60GLOSS",
                "60GLOSSMIN",
                "60GLOSSMAX",
                "85GLOSS",
                "85GLOSSMIN",
                "85GLOSSMAX",
                "20REF",
                "20REFMIN",
                "20REFMAX",
                "60REF",
                "60REFMIN",
                "60REFMAX",
                "85REF",
                "85REFMIN",
                "85REFMAX",
                "HAZE",
                "HAZEMIN",
                "HAZEMAX",
                "DOI",
                "LOGHAZE",
                "RSPEC",
                "RIQ",
        };

        // Walking sortedOrder instead of the input is what imposes the order, so the input order
        // has no effect on the result.
        for (int i = 0; i < sortedOrder.length; ++i) {
            if (columns.contains(sortedOrder[i])) {
                sortedColumns[index++] = sortedOrder[i];
            }
        }

        return sortedColumns;
    }

    /**
     * Reports a mean plot for every batch of this type.
     */
    @Override
    public boolean hasMeanPlot()
    {
        return true;
    }
}
