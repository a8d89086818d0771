package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.AdhesionBatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stands in for the gauge SDK's native library (libelcomastersdk, behind {@link Native}'s JNI
 * bindings), which can't be had: a Robolectric shadow of Native (set in robolectric.properties)
 * that keeps in-memory reading stores, one per handle, for the native methods the SDK calls. A
 * handle is a key into a static map of stores; 0 is never issued. Every method locks the class,
 * since the SDK calls in from its connection threads and from the UI.
 */
@Implements(Native.class)
public class ShadowNative {

    /**
     * No library to load.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * One stored reading, copied from and to NativeReading.
     */
    private static final class Row {
        int mRow, mId, mYear, mMonth, mDay, mHour, mMinute, mSecond, mModified, mFlags;
        boolean mHasTime;
        String mType, mComment;
        double mLongitude, mLatitude;
        double[] mValue;
        byte[] mData;

        Row copy(int columns) {
            Row row = new Row();
            row.set(this, columns);
            return row;
        }

        void set(Row from, int columns) {
            mRow = from.mRow; mId = from.mId; mYear = from.mYear; mMonth = from.mMonth; mDay = from.mDay;
            mHour = from.mHour; mMinute = from.mMinute; mSecond = from.mSecond; mModified = from.mModified;
            mFlags = from.mFlags; mHasTime = from.mHasTime; mType = from.mType; mComment = from.mComment;
            mLongitude = from.mLongitude; mLatitude = from.mLatitude;
            mValue = resize(from.mValue, columns);
            mData = from.mData == null ? null : from.mData.clone();
        }

        /**
         * Included by the user and not excluded by the gauge.
         */
        boolean isValid() {
            return (mFlags & NativeReading.READING_MASK_INCLUDED) != 0
                    && (mFlags & NativeReading.READING_MASK_GAUGE_EXCLUDED) == 0;
        }
    }

    private static final class Store {
        int mColumns;
        ArrayList<Row> mRows = new ArrayList<>();
        /**
         * Highest modified value stored so far; setRowCount does not lower it.
         */
        int mMaxModified;
        /**
         * Limits and units per column, set by updateStatistics; null until then.
         */
        NativeStatisticHelper[] mStatistics;
        byte[] mBatchInfo = new byte[0];

        void add(Row row) {
            mRows.add(row);
            mMaxModified = Math.max(mMaxModified, row.mModified);
        }
    }

    private static final HashMap<Long, Store> sStores = new HashMap<>();
    private static long sNextHandle = 1;

    private static double[] resize(double[] values, int columns) {
        double[] result = new double[columns];
        for (int i = 0; i < columns; i++) {
            result[i] = values != null && i < values.length ? values[i] : Double.NaN;
        }
        return result;
    }

    private static Row toRow(NativeReading reading, int row, int columns) {
        Row r = new Row();
        r.mRow = row;
        r.mId = reading.getId();
        r.mYear = reading.mYear;
        r.mMonth = reading.mMonth;
        r.mDay = reading.mDay;
        r.mHour = reading.mHour;
        r.mMinute = reading.mMinute;
        r.mSecond = reading.mSecond;
        r.mModified = reading.getModified();
        r.mFlags = reading.getFlags();
        r.mHasTime = reading.getHasTime();
        r.mType = reading.getType();
        r.mComment = reading.getComment();
        r.mLongitude = reading.getLongitude();
        r.mLatitude = reading.getLatitude();
        r.mValue = resize(reading.mValue, columns);
        r.mData = reading.getData() == null ? null : reading.getData().clone();
        return r;
    }

    /**
     * Rows of the store's valid readings, in order.
     */
    private static ArrayList<Row> validRows(Store store) {
        ArrayList<Row> valid = new ArrayList<>();
        for (Row row : store.mRows) {
            if (row.isValid()) {
                valid.add(row);
            }
        }
        return valid;
    }

    // Unit families; readings convert only within one.
    private static final int[] UNIT_FAMILY = new int[31];
    /**
     * Value of one unit in its family's base unit (micron, degree Celsius, g/kg, µS/cm, MPa, m/s),
     * with the factors the unit classes use. Fahrenheit and newton are worked out apart.
     */
    private static final double[] UNIT_FACTOR = new double[31];
    static {
        unit(NativeReadings.UNIT_MICRON, 1, 1);
        unit(NativeReadings.UNIT_MM, 1, 1000);
        unit(NativeReadings.UNIT_MILS, 1, 25.4);
        unit(NativeReadings.UNIT_INCH, 1, 25400);
        unit(NativeReadings.UNIT_CELSIUS, 2, 1);
        unit(NativeReadings.UNIT_FAHRENHEIT, 2, 1);
        unit(NativeReadings.UNIT_CELSIUS_RELATIVE, 3, 1);
        unit(NativeReadings.UNIT_FAHRENHEIT_RELATIVE, 3, 5.0 / 9.0);
        unit(NativeReadings.UNIT_GRAMS_PER_KILOGRAM, 4, 1);
        unit(NativeReadings.UNIT_GRAINS_PER_POUND, 4, 0.0648 * 2.20462);
        unit(NativeReadings.UNIT_MICROSIEMENS_PER_CENTIMETRE, 5, 1);
        unit(NativeReadings.UNIT_MILISIEMENS_PER_CENTIMETRE, 5, 1000);
        unit(NativeReadings.UNIT_PARTS_PER_MILLION, 5, 2);
        unit(NativeReadings.UNIT_PERCENT_SALINITY, 5, 2 * 10000);
        unit(NativeReadings.UNIT_MICROGRAMS_PER_CENTIMETRE_SQUARED, 5, 1 / 0.008421052631578947);
        unit(NativeReadings.UNIT_MILIGRAMS_PER_METRE_SQUARED, 5, 1 / (0.008421052631578947 * 10));
        unit(NativeReadings.UNIT_MEGAPASCALS, 6, 1);
        unit(NativeReadings.UNIT_NEWTON_PER_MILIMETRE_SQUARED, 6, 1);
        unit(NativeReadings.UNIT_POUNDS_PER_SQUARE_INCH, 6, 1 / 145.0377);
        unit(NativeReadings.UNIT_NEWTON, 6, 1);
        unit(NativeReadings.UNIT_METRES_PER_SECOND, 7, 1);
        unit(NativeReadings.UNIT_INCHES_PER_MICROSECOND, 7, 1e6 / 39.37007874015748);
    }

    private static void unit(int unit, int family, double factor) {
        UNIT_FAMILY[unit] = family;
        UNIT_FACTOR[unit] = factor;
    }

    /**
     * Area of the adhesion dolly in mm², from the dolly code at the start of the batch info.
     */
    private static double dollyArea(Store store) {
        double radius = AdhesionBatch.DollySize.fromInt(store.mBatchInfo.length > 0 ? store.mBatchInfo[0] : 0).getDiameter() / 2.0;
        return radius * radius * Math.PI;
    }

    /**
     * Converts a value between two UNIT_* units; other pairs pass it through unchanged.
     */
    private static double convert(Store store, double value, int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= UNIT_FAMILY.length || to >= UNIT_FAMILY.length
                || UNIT_FAMILY[from] == 0 || UNIT_FAMILY[from] != UNIT_FAMILY[to]) {
            return value;
        }
        double base;
        if (from == NativeReadings.UNIT_FAHRENHEIT) {
            base = (value - 32) * (5.0 / 9.0);
        } else if (from == NativeReadings.UNIT_NEWTON) {
            base = value / dollyArea(store);
        } else {
            base = value * UNIT_FACTOR[from];
        }
        if (to == NativeReadings.UNIT_FAHRENHEIT) {
            return (base / (5.0 / 9.0)) + 32;
        } else if (to == NativeReadings.UNIT_NEWTON) {
            return base * dollyArea(store);
        }
        return base / UNIT_FACTOR[to];
    }

    @Implementation
    protected static synchronized int getMaxModified(long handle) {
        Store store = sStores.get(handle);
        return store == null ? 0 : store.mMaxModified;
    }

    /**
     * @param numRows NativeReadings passes its blob type here, not a row count; the store keeps
     *                each reading's mData whatever the type and needs neither.
     * @return The new store's handle.
     */
    @Implementation
    protected static synchronized long create(int numColumns, int numRows) {
        Store store = new Store();
        store.mColumns = Math.max(0, numColumns);
        long handle = sNextHandle++;
        sStores.put(handle, store);
        return handle;
    }

    @Implementation
    protected static synchronized void destroy(long handle) {
        sStores.remove(handle);
    }

    /**
     * Replaces target's readings with copies of handle's readings modified after columns (the
     * version NativeReadings passes; -1 copies all). Each copy keeps its row number.
     */
    @Implementation
    protected static synchronized boolean copy(long handle, long target, int columns) {
        Store from = sStores.get(handle);
        Store to = sStores.get(target);
        if (from == null || to == null) {
            return false;
        }
        ArrayList<Row> rows = new ArrayList<>();
        for (Row row : from.mRows) {
            if (row.mModified > columns) {
                rows.add(row.copy(to.mColumns));
            }
        }
        to.mRows.clear();
        to.mMaxModified = 0;
        for (Row row : rows) {
            to.add(row);
        }
        return true;
    }

    /**
     * Copies the statistic settings (limits and units per column) from handle to target.
     */
    @Implementation
    protected static synchronized boolean copyStatistics(long handle, long target) {
        Store from = sStores.get(handle);
        Store to = sStores.get(target);
        if (from == null || to == null) {
            return false;
        }
        to.mStatistics = from.mStatistics == null ? null : from.mStatistics.clone();
        return true;
    }

    /**
     * Drops the readings from row numRows on; a larger count changes nothing.
     */
    @Implementation
    protected static synchronized void setRowCount(long handle, int numRows) {
        Store store = sStores.get(handle);
        if (store == null) {
            return;
        }
        while (store.mRows.size() > Math.max(0, numRows)) {
            store.mRows.remove(store.mRows.size() - 1);
        }
    }

    @Implementation
    protected static synchronized int getRowCount(long handle) {
        Store store = sStores.get(handle);
        return store == null ? 0 : store.mRows.size();
    }

    /**
     * Counts the readings flagged included and not gauge-excluded.
     */
    @Implementation
    protected static synchronized int getValidCount(long handle) {
        Store store = sStores.get(handle);
        return store == null ? 0 : validRows(store).size();
    }

    /**
     * @return The row of the index-th valid reading, or -1 when there is none.
     */
    @Implementation
    protected static synchronized int getRowForValid(long handle, int index) {
        Store store = sStores.get(handle);
        if (store == null || index < 0) {
            return -1;
        }
        int valid = 0;
        for (int row = 0; row < store.mRows.size(); row++) {
            if (store.mRows.get(row).isValid() && valid++ == index) {
                return row;
            }
        }
        return -1;
    }

    /**
     * The store keeps readings the same way in either mode, so this does nothing.
     */
    @Implementation
    protected static synchronized void setCollectMode(long handle, boolean mode) {
    }

    /**
     * Fills reading through its initialise (so subclasses decode mData), then its comment and
     * values.
     */
    @Implementation
    protected static synchronized boolean getReading(long handle, int rowToRead, NativeReading reading) {
        Store store = sStores.get(handle);
        if (store == null || reading == null || rowToRead < 0 || rowToRead >= store.mRows.size()) {
            return false;
        }
        Row row = store.mRows.get(rowToRead);
        reading.initialise(row.mRow, row.mId, row.mYear, row.mMonth, row.mDay, row.mHour, row.mMinute, row.mSecond,
                row.mFlags, row.mHasTime, row.mModified, row.mType, row.mLongitude, row.mLatitude,
                row.mData == null ? null : row.mData.clone());
        reading.setComment(row.mComment);
        for (int i = 0; i < reading.mValue.length && i < row.mValue.length; i++) {
            reading.mValue[i] = row.mValue[i];
        }
        return true;
    }

    @Implementation
    protected static synchronized boolean updateReading(long handle, int rowToUpdate, NativeReading reading) {
        Store store = sStores.get(handle);
        if (store == null || reading == null || rowToUpdate < 0 || rowToUpdate >= store.mRows.size()) {
            return false;
        }
        store.mRows.set(rowToUpdate, toRow(reading, rowToUpdate, store.mColumns));
        store.mMaxModified = Math.max(store.mMaxModified, reading.getModified());
        return true;
    }

    /**
     * Appends a copy of reading; its modified value raises the store's maximum.
     */
    @Implementation
    protected static synchronized boolean addReading(long handle, NativeReading reading) {
        Store store = sStores.get(handle);
        if (store == null || reading == null) {
            return false;
        }
        store.add(toRow(reading, store.mRows.size(), store.mColumns));
        return true;
    }

    /**
     * Computes the column's statistics over the valid readings that have a value (not NaN), in
     * store units, with the limits and units last set by updateStatistics. When that asks for
     * display values, each value is first rounded as displayed. The standard deviation is the
     * sample one (n - 1).
     */
    @Implementation
    protected static synchronized boolean getStatistics(long handle, int column, NativeStatistic statistics) {
        Store store = sStores.get(handle);
        if (store == null || statistics == null || column < 0 || column >= store.mColumns) {
            return false;
        }
        NativeStatisticHelper helper = store.mStatistics == null ? null : store.mStatistics[column];
        ArrayList<Double> values = new ArrayList<>();
        for (Row row : validRows(store)) {
            double value = row.mValue[column];
            if (Double.isNaN(value)) {
                continue;
            }
            if (helper != null && helper.isUseDisplayValueForStats() && helper.getScaler() > 0) {
                double display = convert(store, value, helper.getStoreUnit(), helper.getDisplayUnit());
                display = Math.round(display / helper.getScaler()) * helper.getScaler();
                value = convert(store, display, helper.getDisplayUnit(), helper.getStoreUnit());
            }
            values.add(value);
        }
        int count = values.size();
        double sum = 0, min = 0, max = 0;
        for (int i = 0; i < count; i++) {
            double value = values.get(i);
            sum += value;
            min = i == 0 ? value : Math.min(min, value);
            max = i == 0 ? value : Math.max(max, value);
        }
        double mean = count > 0 ? sum / count : 0;
        double squares = 0;
        for (double value : values) {
            squares += (value - mean) * (value - mean);
        }
        double deviation = count > 1 ? Math.sqrt(squares / (count - 1)) : 0;
        int aboveHigh = 0, belowLow = 0, aboveEqualNominal = 0, belowNominal = 0;
        if (helper != null) {
            for (double value : values) {
                if (helper.getLimitEnabled(helper.HIGH_LIMIT_INT) && value > helper.getLimitValue(helper.HIGH_LIMIT_INT)) {
                    aboveHigh++;
                }
                if (helper.getLimitEnabled(helper.LOW_LIMIT_INT) && value < helper.getLimitValue(helper.LOW_LIMIT_INT)) {
                    belowLow++;
                }
                if (helper.getLimitEnabled(helper.NOMINAL_LIMIT_INT)) {
                    if (value >= helper.getLimitValue(helper.NOMINAL_LIMIT_INT)) {
                        aboveEqualNominal++;
                    } else {
                        belowNominal++;
                    }
                }
            }
        }
        statistics.set(count, mean, deviation, min, max, aboveHigh, belowLow, aboveEqualNominal, belowNominal);
        return true;
    }

    /**
     * Merges the partial store target (as made by copy) into handle: each of its readings
     * replaces the one at its row, or is appended when its row is past the end.
     */
    @Implementation
    protected static synchronized boolean updateFromPartial(long handle, long target) {
        Store store = sStores.get(handle);
        Store partial = sStores.get(target);
        if (store == null || partial == null) {
            return false;
        }
        for (Row row : partial.mRows) {
            Row copy = row.copy(store.mColumns);
            if (copy.mRow >= 0 && copy.mRow < store.mRows.size()) {
                store.mRows.set(copy.mRow, copy);
                store.mMaxModified = Math.max(store.mMaxModified, copy.mModified);
            } else {
                copy.mRow = store.mRows.size();
                store.add(copy);
            }
        }
        return true;
    }

    /**
     * Keeps the batch's extra info; the adhesion dolly code in it sizes newton conversions.
     */
    @Implementation
    protected static synchronized void setBatchInfo(long handle, byte[] batchInfo) {
        Store store = sStores.get(handle);
        if (store != null) {
            store.mBatchInfo = batchInfo == null ? new byte[0] : batchInfo.clone();
        }
    }

    /**
     * Drops every reading and resets the modified maximum.
     */
    @Implementation
    protected static synchronized void freeRows(long handle) {
        Store store = sStores.get(handle);
        if (store != null) {
            store.mRows.clear();
            store.mMaxModified = 0;
        }
    }

    /**
     * Sets the limits and units getStatistics uses for the column.
     */
    @Implementation
    protected static synchronized boolean updateStatistics(long handle, int column, NativeStatisticHelper statistics) {
        Store store = sStores.get(handle);
        if (store == null || column < 0 || column >= store.mColumns) {
            return false;
        }
        if (store.mStatistics == null) {
            store.mStatistics = new NativeStatisticHelper[store.mColumns];
        }
        store.mStatistics[column] = statistics;
        return true;
    }

    /**
     * Chart data for the valid readings from validStartIndex up to (not including)
     * validEndIndex, split evenly into as many groups as the arrays hold (at most one per
     * reading). Batch passes, in order: the column's mean and standard deviation in store units
     * (scalex, scaley), its store and display units (pathStartIndex, numPathIndices), then arrays
     * for each group's minimum, maximum and mean in display units (minArray, maxArray, xArray)
     * and its mean's distance from the column mean in standard deviations (yArray). A group
     * without a value gets NaN.
     * @return The number of groups filled.
     */
    @Implementation
    protected static synchronized int getMinMaxForChart(long handle, int column, int validStartIndex, int validEndIndex, float scalex, float scaley, int pathStartIndex, int numPathIndices, float[] minArray, float[] maxArray, float[] xArray, float[] yArray) {
        Store store = sStores.get(handle);
        if (store == null || column < 0 || column >= store.mColumns) {
            return 0;
        }
        ArrayList<Row> valid = validRows(store);
        int start = Math.max(0, validStartIndex);
        int count = Math.min(validEndIndex, valid.size()) - start;
        int groups = Math.min(Math.min(minArray.length, maxArray.length), Math.min(xArray.length, yArray.length));
        groups = Math.min(groups, count);
        for (int group = 0; group < groups; group++) {
            int first = start + (int) ((long) group * count / groups);
            int last = start + (int) ((long) (group + 1) * count / groups);
            double min = Double.NaN, max = Double.NaN, sum = 0;
            int values = 0;
            for (int i = first; i < last; i++) {
                double value = valid.get(i).mValue[column];
                if (!Double.isNaN(value)) {
                    min = values == 0 ? value : Math.min(min, value);
                    max = values == 0 ? value : Math.max(max, value);
                    sum += value;
                    values++;
                }
            }
            double mean = values > 0 ? sum / values : Double.NaN;
            minArray[group] = (float) convert(store, min, pathStartIndex, numPathIndices);
            maxArray[group] = (float) convert(store, max, pathStartIndex, numPathIndices);
            xArray[group] = (float) convert(store, mean, pathStartIndex, numPathIndices);
            yArray[group] = scaley > 0 ? (float) ((mean - scalex) / scaley) : 0;
        }
        return Math.max(0, groups);
    }

    /**
     * Counts the column's valid readings into numSlices cells one standard deviation wide.
     * Batch passes, in order: the column's mean and standard deviation in store units (minRange,
     * maxRange), the cell count, its store and display units (trendStartIndex, trendEndIndex;
     * not needed, as a unit change moves no value to another cell), the cell whose lower edge is
     * the mean (validStartIndex), and the cells (heightArray). Values beyond the first or last
     * cell count in it.
     */
    @Implementation
    protected static synchronized boolean getHistogramCells(long handle, int column, double minRange, double maxRange, int numSlices, int trendStartIndex, int trendEndIndex, int validStartIndex, int[] heightArray) {
        Store store = sStores.get(handle);
        if (store == null || heightArray == null || column < 0 || column >= store.mColumns
                || numSlices <= 0 || numSlices > heightArray.length || !(maxRange > 0)) {
            return false;
        }
        for (int i = 0; i < numSlices; i++) {
            heightArray[i] = 0;
        }
        for (Row row : validRows(store)) {
            double value = row.mValue[column];
            if (Double.isNaN(value)) {
                continue;
            }
            double cell = validStartIndex + Math.floor((value - minRange) / maxRange);
            heightArray[(int) Math.max(0, Math.min(numSlices - 1, cell))]++;
        }
        return true;
    }
}
