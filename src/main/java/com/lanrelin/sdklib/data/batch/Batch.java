/*
 * Keeps one batch of measurement readings in a native-backed NativeReadings store, together with
 * string-valued batch headers, per-column headers, photos, sub-batches and grid layout settings.
 * Typed getters and setters turn fields such as dates, flags, grid sizes, limits and offsets into
 * strings kept in the header maps. Each kind of change carries its own version counter. A caller
 * can pull only entries newer than a version (getHeaders, getColumnHeaders, getPhotos,
 * getReadings) and merge received changes back (the setUpdated methods), which raise the local
 * counters. Shared state is read and written inside synchronized (mLock) blocks.
 */
package com.lanrelin.sdklib.data.batch;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.BaseUnits;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;
import com.lanrelin.sdklib.misc.MultiKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Batch {

    public enum ColumnIndexTypes
    {
        Misc,
        Measurements
    }

    /**
     * Offset added to the created date when it is stored: the stored number is Date milliseconds
     * times 10000 plus this value, and getCreatedDate reverses both steps.
     */
    private static long EPOCH_STORE = 621355968000000000L;

    /**
     * Stored as longitude and latitude when a reading has no Location; since NaN never equals
     * itself, test for it with Double.isNaN rather than ==.
     */
    public static double NO_LOCATION = Double.NaN;
    /**
     * Keys into mHeaders. Every value is kept as a string, and getHeaderItem(key) turns an absent
     * key into an empty string.
     */
    public static String HEADER_CREATED_DATE = "EDITED_DATE";
    public static String HEADER_ORIGINAL_ID = "ORIGINAL_ID";
    public static String HEADER_PROBE_ID = "PROBE_ID";
    public static String HEADER_PROBE_TYPE = "PROBE_TYPE";
    public static String HEADER_GAUGE_TYPE = "GAUGE_TYPE";
    public static String HEADER_GAUGE_ID = "GAUGE_ID";
    public static String HEADER_GAUGE_PCB_ID = "GAUGE_PCB_ID";
    public static String HEADER_NOTE = "NOTE";
    public static String HEADER_HAS_DATETIME = "HAS_DATETIME";
    public static String HEADER_HAS_COLLECT = "HAS_COLLECT";

    /**
     * Collect and grid keys; the grid values are decimal integer strings read with
     * Integer.parseInt.
     */
    public static String HEADER_COLLECT_NAME = "COLLECT_NAME";
    public static String HEADER_COLLECT_PROMPT = "COLLECT_PROMPT";
    public static String HEADER_COLLECT_NEW_BATCH = "COLLECT_NEW_BATCH";
    public static String HEADER_COLLECT_COUNT = "COLLECT_COUNT";
    public static String HEADER_GRID_DIRECTION = "GRID_DIRECTION";
    public static String HEADER_GRID_NUM_COLUMNS = "GRID_NUM_COLUMNS";
    public static String HEADER_GRID_NUM_ROWS = "GRID_NUM_ROWS";
    public static String HEADER_VISIBLE_COLUMNS = "VISIBLE_COLUMNS";
    public static String HEADER_DATA_COLUMNS = "DATA_COLUMNS";
    public static String HEADER_GAUGE_USER_ID = "GAUGE_USER_ID";
    /*
    The following are applied to each column.

    OFFSET VALUE
    Format [V] - Base64 (Double)
     */
    public static String HEADER_HAS_OFFSET = "HAS_OFFSET";
    /**
     * Unlike the keys above, these are stored in mColumnHeaders, paired with a column index, and
     * their values are Base64 text of a double's bytes.
     */
    public static String HEADER_ALT_OFFSET_VALUE = "ALT_OFFSET_VALUE";
    public static String HEADER_OFFSET_VALUE = "OFFSET_VALUE";

    // Per-column header items, keyed by column index and key.
    protected HashMap<MultiKey, BatchHeader> mColumnHeaders = new HashMap<>();

    /**
     * Flag headers are compared to this ignoring case, so the "true" written by Boolean.toString
     * still reads back as set.
     */
    protected static String HEADER_TRUE = "True";

    /**
     * Guards the headers, readings, photos, sub-batches, counters and save handles; every
     * synchronized block in the class locks this object.
     */
    protected Object mLock = new Object();
    /**
     * Only counts as synced in isSynced once statistics have also been received.
     */
    protected boolean mIsSynced = false;
    protected HashMap<String, BatchHeader> mHeaders = new HashMap<>();
    private BatchListener mOnBatchListener;
    public interface BatchListener {
        void onNewReading(NativeReading reading);
    }
    /**
     * Save handles count up from 1; mSaveHandles lists those not yet saved, oldest first.
     */
    protected int mNextSaveHandle = 0;
    protected ArrayList<Integer> mSaveHandles = new ArrayList<>();
    /**
     * -1 means no header has been written yet. Otherwise it is the highest header version handed
     * out locally or merged in by setUpdatedHeaders.
     */
    protected int mHeaderModified = -1;
    protected int mColumnHeaderModified = -1;

    /**
     * Its size, not the constructor's column argument, is what getColumnCount reports and what
     * allocateReading and getReadings size their storage by.
     */
    protected ArrayList<BatchColumn> mColumns = new ArrayList<>();
    /**
     * Starts at -1 and goes up by one for each setUpdatedStatistics call, so -1 means statistics
     * were never received.
     */
    protected int mStatisticModified = -1;
    protected int mPhotoModified = -1;
    /**
     * Ids removed by deletePhoto, held until getPhotosToDelete hands them out.
     */
    protected ArrayList<Integer> mPhotosToDelete = new ArrayList<>();
    protected int mGlobalModified = -1;
    /**
     * Last row passed to deleteAfterAndIncluding; -1 until it is called.
     */
    protected int mDeleteAfterAndIncludingRow = -1;
    /**
     * Sub-batches in the order they were added; only the last one grows or shrinks.
     */
    protected ArrayList<SubBatch> mSubBatches = new ArrayList<>();
    /**
     * Returned by getVisibleColumns and getDataColumns when their header has never been set.
     */
    protected String[] mDefaultVisibleColumns = {};
    protected DataColumnInfo[] mDefaultDataColumns = {};

    /**
     * Native-backed reading store. It is created in the constructor and released by close.
     */
    protected NativeReadings mReadings;
    /**
     * Photos keyed by id. Display order comes from each photo's position, which is kept separately
     * from the id.
     */
    protected HashMap<Integer, BatchPhoto> mPhotos = new HashMap<>();

    /**
     * Selected grid cell as a reading number; -1 means nothing is selected, which
     * initialiseSelected checks for.
     */
    private int mSelectedNumber = -1;

    /**
     * Looks up the localised label through the SDK's application context, so that context must be
     * available when this is called.
     */
    public static String getLimitName(BatchLimitTypes limitType) {
        Resources resources = ElcoMasterSDK.getContext().getResources();
        switch (limitType) {
            case NOMINAL_LIMIT:
                return resources.getString(R.string.nominal);
            case LOW_LIMIT:
                return resources.getString(R.string.low);
            case HIGH_LIMIT:
                return resources.getString(R.string.high);
        }
        // The switch covers all three constants, but Java still needs a statement after it for the
        // method to compile; a null limit type fails earlier, at the switch itself.
        throw new  RuntimeException("getLimitName Invalid Limit");
    }

    /**
     * Returns null, not an empty string, for a null or empty array. Otherwise it returns the items
     * joined by the separator, e.g. ("," , "a", "b") gives "a,b".
     */
    public static String join(String separator, String... aArr) {
        String str = null;

        if ((aArr != null) && (aArr.length > 0)) {
            StringBuffer localStringBuffer = new StringBuffer(aArr[0]);

            for (int i = 1; i < aArr.length; i++)
            {
                localStringBuffer.append(separator).append(aArr[i]);
            }

            str = localStringBuffer.toString();
        }

        return str;
    }

    /**
     * Converts a zero-based index to spreadsheet-style letters. The index is first made one-based,
     * then each pass takes one letter from the right. Trace: 0 gives "A"; 25 gives 26, r=25, "Z";
     * 26 gives 27, r=0, "A", then i=1, r=0, "AA".
     */
    public static String getCellColumnName(int i)
    {
        String name = "";
        int r;
        i++;
        while(i > 0)
        {
            r = (i-1)%26;
            // 65 is the character code of 'A', so r of 0 to 25 maps to 'A' to 'Z'.
            name=(char)(r+65)+name;
            i=(i-r)/26;
        }
        return name;
    }

    /**
     * Unlike getHeaderItem(key), which returns an empty string, this lets the caller choose what
     * an absent key yields.
     */
    protected String getHeaderItem(String key, String defaultValue) {
        synchronized (mLock) {
            BatchHeader headerItem = mHeaders.get(key);
            if (headerItem == null) {
                return defaultValue;
            } else {
                return headerItem.getValue();
            }
        }
    }

    protected boolean hasHeaderItem(String key) {
        synchronized (mLock) {
            BatchHeader headerItem = mHeaders.get(key);
            return headerItem != null;
        }
    }

    /**
     * An absent key reads as an empty string. Numeric getters check for that before parsing, and
     * flag getters treat it as false.
     */
    protected String getHeaderItem(String key) {
        synchronized (mLock) {
            BatchHeader headerItem = mHeaders.get(key);
            if (headerItem == null) {
                return "";
            } else {
                return headerItem.getValue();
            }
        }
    }

    /**
     * An absent column header also reads as an empty string, which the Base64 getters below then
     * pass to the decoder.
     */
    protected String getColumnHeaderItem(int columnIndex, String key) {
        synchronized (mLock) {
            BatchHeader headerItem = mColumnHeaders.get(new MultiKey(columnIndex, key));
            if (headerItem == null) {
                return "";
            } else {
                return headerItem.getValue();
            }
        }
    }

    /**
     * The first write moves the counter from -1 to 0 and then pre-increments, so header versions
     * start at 1. Each write, even one that rewrites an unchanged value, gets a new version.
     */
    protected void setHeaderItem(String key, String value) {
        synchronized (mLock) {
            if (mHeaderModified == -1) mHeaderModified = 0;
            mHeaders.put(key, new BatchHeader(value, ++mHeaderModified));
        }
    }

    /**
     * Same versioning as setHeaderItem, with its own counter for column headers.
     */
    protected void setColumnHeaderItem(int columnIndex, String key, String value) {
        synchronized (mLock) {
            if (mColumnHeaderModified == -1) mColumnHeaderModified = 0;
            mColumnHeaders.put(new MultiKey(columnIndex, key), new BatchHeader(value, ++mColumnHeaderModified));
        }
    }

    /**
     * Create a batch object, every batch object has a fixed number of columns and a blob type.
     * @param columns The number of columns, native code uses this to allocate space for readings.
     * @param blobType This is the format we are going to use for storing "blob" type data.
     */
    public Batch(int columns, int blobType) {
        // The native store is sized by the column count and keeps the blob type; getReadings
        // copies that blob type into its snapshots.
        mReadings = new NativeReadings(columns, blobType);
    }

    public void close() {
        // Releases the native store; call it once the batch is no longer used.
        mReadings.close();
    }

    /**
     * Marks this batch as needing to be stored in persistent storage.
     * @return The save handle.
     */
    public int doSave() {
        // Each call queues a new handle; saving then drains the queue one doneSave per handle.
        // Trace: two calls return 1 and 2; after one doneSave, isSaved(1) is true and isSaved(2)
        // is false.
        synchronized (mLock) {
            int handle = ++mNextSaveHandle;
            mSaveHandles.add(handle);
            return mNextSaveHandle;
        }
    }

    /**
     * @return Whether this batch needs to be saved to the persistent store.
     */
    public boolean needsSaving() {
        synchronized (mLock) {
            return mSaveHandles.size() > 0;
        }
    }

    /**
     * Called when the batch has been saved.
     */
    public void doneSave() {
        // Removes the oldest pending handle; with none pending it does nothing.
        synchronized (mLock) {
            if (mSaveHandles.size() > 0) {
                mSaveHandles.remove(0);
            }
        }
    }

    /**
     * True once the handle is not in the pending list, so it is also true for a handle that was
     * never issued.
     */
    public boolean isSaved(int handle) {
        synchronized (mLock) {
            return  mSaveHandles.indexOf(handle) == -1;
        }
    }

    /**
     * @return Whether this batch has been synced and its statistics have been set.
     */
    public boolean isSynced() {
        // Also needs mStatisticModified to have left -1, which happens on the first
        // setUpdatedStatistics.
        synchronized (mLock) {
            return mIsSynced && mStatisticModified != -1;
        }
    }

    public void setSynced(boolean value) {
        synchronized (mLock) {
            mIsSynced = value;
        }
    }

    public Date getCreatedDate() {
        // Reverses setCreatedDate: subtract the offset, then divide by 10000 to get milliseconds.
        // Integer.parseInt is not used; Long.parseLong throws NumberFormatException if the header
        // is absent, because it then reads as an empty string.
        return new Date((Long.parseLong(getHeaderItem(HEADER_CREATED_DATE)) - EPOCH_STORE) / 10000);
    }

    public void setCreatedDate(Date value) {
        // Example: a Date 1000 ms after the Java epoch is stored as 10000000 plus EPOCH_STORE, and
        // getCreatedDate gives back 1000.
        setHeaderItem(HEADER_CREATED_DATE, Long.toString(((long)value.getTime()) * 10000L + EPOCH_STORE));
    }


    public String getOriginalID() {
        return getHeaderItem(HEADER_ORIGINAL_ID);
    }

    public void setOriginalID(String value) {
        setHeaderItem(HEADER_ORIGINAL_ID, value);
    }

    public String getProbeId() {
        return getHeaderItem(HEADER_PROBE_ID);
    }

    public void setProbeId(String value) {
        setHeaderItem(HEADER_PROBE_ID, value);
    }

    public String getProbeType() {
        return getHeaderItem(HEADER_PROBE_TYPE);
    }

    public void setProbeType(String value) {
        setHeaderItem(HEADER_PROBE_TYPE, value);
    }

    public String getGaugeType() {
        return getHeaderItem(HEADER_GAUGE_TYPE);
    }

    public void setGaugeType(String value) {
        setHeaderItem(HEADER_GAUGE_TYPE, value);
    }

    public String getGaugeId() {
        return getHeaderItem(HEADER_GAUGE_ID);
    }

    public void setGaugeId(String value) {
        setHeaderItem(HEADER_GAUGE_ID, value);
    }

    public String getGaugePCBId() {
        return getHeaderItem(HEADER_GAUGE_PCB_ID);
    }

    public void setGaugePCBId(String value) {
        setHeaderItem(HEADER_GAUGE_PCB_ID, value);
    }


    public String getNote() {
        return getHeaderItem(HEADER_NOTE);
    }

    public void setNote(String value) {
        setHeaderItem(HEADER_NOTE, value);
    }

    public boolean getHasDateTime() {
        final String str = getHeaderItem(HEADER_HAS_DATETIME);
        // An absent header reads as an empty string, which does not match, so the flag is false
        // until it is set.
        return  str.compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public void setHasDateTime(boolean value) {
        setHeaderItem(HEADER_HAS_DATETIME, Boolean.toString(value));
    }

    public boolean getHasOffset() {
        final String str = getHeaderItem(HEADER_HAS_OFFSET);
        return  str.compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public void setHasOffset(boolean value) {
        setHeaderItem(HEADER_HAS_OFFSET, Boolean.toString(value));
    }

    public boolean getHasCollect() {
        final String str = getHeaderItem(HEADER_HAS_COLLECT);
        return  str.compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public boolean excludedHaveReadingNumbers() {
        // True in collect mode or when both grid dimensions are positive; a grid with only one
        // dimension set does not count.
        return getHasCollect() || (getBatchGridColumns()>0 && getBatchGridRows()>0);
    }

    /**
     * Three cases: no header gives the defaults, an empty header gives an empty array, and
     * anything else is split on commas.
     */
    public String[] getVisibleColumns() {
        if (hasHeaderItem(HEADER_VISIBLE_COLUMNS)) {
            String value = getHeaderItem(HEADER_VISIBLE_COLUMNS);
            if (value.isEmpty()) {
                return new String[]{};
            } else {
                return value.split(",");
            }
        } else {
            return mDefaultVisibleColumns;
        }
    }

    public void setVisibleColumns(String[] value) {
        // An empty array is stored as an empty header rather than passed to join, which would
        // return null. This keeps the header present, so getVisibleColumns then returns an empty
        // array instead of the defaults.
        if (value.length > 0) {
            String jv = join(",", value);
            setHeaderItem(HEADER_VISIBLE_COLUMNS, jv);
        } else {
            setHeaderItem(HEADER_VISIBLE_COLUMNS, "");
        }
    }

    public String[] getDefaultVisibleColumns() {
        return mDefaultVisibleColumns;
    }

    /**
     * The data columns for this batch, one info item per data column.
     * @return The data columns for this batch.
     */
    public DataColumnInfo[] getDataColumns() {
        // The header holds comma-separated entries, each with at least two fields split on '|';
        // the first two fields go to DataColumnInfo. An entry without a '|' causes an
        // ArrayIndexOutOfBoundsException. Example: "a|x,b|y" gives two infos, built from ("a","x")
        // and ("b","y").
        if (hasHeaderItem(HEADER_DATA_COLUMNS)) {
            String value = getHeaderItem(HEADER_DATA_COLUMNS);
            if (value.isEmpty()) {
                return new DataColumnInfo[]{};
            } else {
                String colINfos[] = value.split(",");
                DataColumnInfo result[] = new DataColumnInfo[colINfos.length];
                for (int i = 0; i < colINfos.length; i++) {
                    // The bar is escaped because String.split takes a regular expression, in which
                    // a bare '|' would match the empty string.
                    String parts[] = colINfos[i].split("\\|");
                    result[i] = new DataColumnInfo(parts[0], parts[1]);
                }
                return result;
            }
        } else {
            return mDefaultDataColumns;
        }
    }

    /**
     * Each visible column id is mapped to its data column index, or -1 if no data column has that
     * id.
     */
    public int[] getVisibleColumnIndexes(ColumnIndexTypes type) {
        String visibleColumns[] = getVisibleColumns();
        int[] result = new int[visibleColumns.length];
        for (int i = 0; i < visibleColumns.length; i++) {
            result[i] = indexOfDataColumn(visibleColumns[i]);
        }
        return result;
    }

    /**
     * Linear search that reparses the data column header on each call and compares ids with
     * equals; it returns the first match.
     */
    public int indexOfDataColumn(String id) {
        DataColumnInfo dataColumns[] = getDataColumns();
        for (int i = 0; i < dataColumns.length; i++) {
            if (dataColumns[i].getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public String getCollectName() {
        return getHeaderItem(HEADER_COLLECT_NAME);

    }

    public boolean getCollectPrompt() {
        final String str = getHeaderItem(HEADER_COLLECT_PROMPT);
        return  str.compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public boolean getCollectNewBatch() {
        final String str = getHeaderItem(HEADER_COLLECT_NEW_BATCH);
        return  str.compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException when the header is absent or not a number, so
     * only call this when the batch has collect settings.
     */
    public int getCollectCount() {
        String value = getHeaderItem(HEADER_COLLECT_COUNT);
        return Integer.parseInt(value);
    }


    /**
     * Returns 0 when the header is absent, which also makes the grid count as unset in
     * excludedHaveReadingNumbers.
     */
    public int getBatchGridColumns() {
        if (!getHeaderItem(HEADER_GRID_NUM_COLUMNS).isEmpty()){
            return Integer.parseInt(getHeaderItem(HEADER_GRID_NUM_COLUMNS));
        }
        else {
            return 0;
        }
    }

    public void setBatchGridColumns(int value) {
        setHeaderItem(HEADER_GRID_NUM_COLUMNS, Integer.toString(value));
    }

    public int getBatchGridRows() {
        if (!getHeaderItem(HEADER_GRID_NUM_ROWS).isEmpty()){
            return Integer.parseInt(getHeaderItem(HEADER_GRID_NUM_ROWS));
        }
        else {
            return 0;
        }

    }

    public void setBatchGridRows(int value) {
        setHeaderItem(HEADER_GRID_NUM_ROWS, Integer.toString(value));
    }

    /**
     * Stored as 0 for Right and 1 for Down; a missing header or any other number reads as Right.
     */
    public BatchGridDirections getBatchGridDirection() {
        if (!getHeaderItem(HEADER_GRID_DIRECTION).isEmpty()){
            int value=Integer.parseInt(getHeaderItem(HEADER_GRID_DIRECTION));
            switch (value) {
                case 0:
                    return BatchGridDirections.Right;
                case 1:
                    return BatchGridDirections.Down;
                default:
                    return BatchGridDirections.Right;

            }
        }
        else {
            return BatchGridDirections.Right;
        }
    }

    /**
     * Writes the same 0 and 1 codes that getBatchGridDirection reads back.
     */
    public void setBatchGridDirection(BatchGridDirections value) {
        switch (value) {
            case Right:
                setHeaderItem(HEADER_GRID_DIRECTION, Integer.toString(0));
                break;
            case Down:
                setHeaderItem(HEADER_GRID_DIRECTION, Integer.toString(1));
                break;
            default:
                break;

        }
    }

    /**
     * @param date The reading time, or null for a reading without a valid time stamp.
     * @param captured The reading values.
     * @param flags The reading flags.
     * @param miscInfo The "misc" values
     * @param location The location
     * @return The number of the reading.
     */
    public int addReading (Date date, double[] captured, int flags, String miscInfo, Location location) {
        // The new reading takes row number getRowCount() from before it is added, so rows are
        // numbered from 0. Its modified version is one more than the store's highest but never
        // below 1. Example: highest -1 or 0 gives 1, highest 5 gives 6. The listener is called
        // while mLock is held.
        int row;
        synchronized (mLock) {
            // allocateReading calls getColumnCount, which locks mLock again; Java monitors are
            // re-entrant, so this nested lock is fine.
            NativeReading reading = allocateReading();
            for (int i = 0; i < captured.length; i++) {
                reading.setValue(i, captured[i]);
            }
            // With a date, the calendar fields are taken in GMT. Without one, the current local
            // time fills the fields and the valid-date argument is false.
            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);
            }
            row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            // Calendar.MONTH counts from 0, so the +1 passes months as 1 to 12.
            reading.initialise(row,0, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), flags, date != null, Math.max(1, mReadings.getMaxModified() + 1), miscInfo, longitude, latitude, null);
            mReadings.addReading(reading);
            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }

        }
        return row;
    }


    /**
     * Keeps the values and other contents already in the given reading and overwrites only its
     * row, version, date and flags, following the same row and version rules as the other
     * overloads.
     */
    public int addReading (Date date, int flags, NativeReading readingContents) {
        int row;
        synchronized (mLock) {
            row = mReadings.getRowCount();

            // Set the row.
            readingContents.setRow(row);
            // Set the modified, never below 1.
            readingContents.setModified(Math.max(1, mReadings.getMaxModified() + 1));

            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);
            }

            // Set the date.
            readingContents.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), date != null ? true : false);
            // Set the flags.
            readingContents.setFlags(flags);


            mReadings.addReading(readingContents);
            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(readingContents);
            }
        }
        return row;
    }



    /**
     * Same as the overload with miscInfo, but it stores an empty misc string.
     */
    public int addReading (Date date, double[] captured, int flags, Location location) {
        int row;
        synchronized (mLock) {
            NativeReading reading = allocateReading();
            for (int i = 0; i <  captured.length; i++) {
                reading.setValue(i, captured[i]);
            }
            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);
            }
            row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;

            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            reading.initialise(row,0, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), flags, date != null, Math.max(1, mReadings.getMaxModified() + 1), "", longitude, latitude, null);
            mReadings.addReading(reading);
            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }
        }
        return row;
    }



    /**
     * Adds an included reading stamped with the current time.
     * @param captured The reading values.
     * @param location The location, may be null.
     * @param miscInfo The "misc" values
     * @return The number of the reading.
     */
    public int addReading (double[] captured,  Location location, String miscInfo) {
        // Always timestamps with the current local time, marks the date as valid, and sets only
        // the included flag.
        int row;
        synchronized (mLock) {
            NativeReading reading = allocateReading();
            for (int i = 0; i < captured.length; i++) {
                reading.setValue(i, captured[i]);
            }
            Calendar cal = Calendar.getInstance();
            row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            reading.initialise(row,0, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), NativeReading.READING_MASK_INCLUDED, true, Math.max(1, mReadings.getMaxModified() + 1), miscInfo, longitude, latitude, null);

            mReadings.addReading(reading);
            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }
        }
        return row;
    }

    /**
     * Register a BatchListener to be notified when a new reading is added.
     * @param listener
     */
    public void setBatchListener(BatchListener listener) {
        // Only one listener is kept; a new call replaces it, and null stops notifications.
        mOnBatchListener = listener;
    }

    /**
     * Overwrites a reading in place. The row count and the batch's own counters are not touched
     * here.
     */
    public void updateReading(int row, NativeReading contents) {
        synchronized (mLock) {
            mReadings.updateReading(row, contents);
        }
    }

    /**
     * @return Returns the number of columns.
     */
    public int getColumnCount() {
        // Counts mColumns entries, which may differ from the column count given to the
        // constructor.
        synchronized (mLock) {
            return mColumns.size();
        }
    }


    /**
     * Returns BLOB_NONE whatever blob type the batch was built with; the store's own type is read
     * through mReadings.getBlobType.
     */
    public int getBlobType() {
        return NativeReadings.BLOB_NONE;
    }

    /**
     * @return The number of rows.
     */
    public int getRowCount() {
        synchronized (mLock) {
            return mReadings.getRowCount();
        }
    }

    /**
     * Delegates to the native store; the count is of readings it treats as valid, which can be
     * fewer than getRowCount.
     */
    public int getValidCount() {
        synchronized (mLock) {
            return mReadings.getValidCount();
        }
    }

    /**
     * The column's units are looked up before taking mLock. The store and display native units are
     * both passed so the native code can report results in display units. The arrays are filled by
     * the native call, and its int result is returned unchanged.
     */
    public int getMinMaxForChart(int column, int from, int to, float mean, float stdDev, float[] minimums, float[] maximums, float[] averages, float[] deviations) {
        BaseUnits baseUnits = getColumn(column).getUnits();
        BaseUnit storeUnit = baseUnits.getStoreUnit();
        BaseUnit displayUnit = baseUnits.getDisplayUnit();
        synchronized (mLock) {
            return  mReadings.getMinMaxForChart(column, from, to, mean, stdDev, storeUnit.getNativeUnit(), displayUnit.getNativeUnit(), minimums, maximums, averages, deviations);
        }
    }

    /**
     * The native call takes bin0 before positives, the opposite of this method's parameter order.
     */
    public boolean getHistogramCells(int column, double mean, double std, int bins, int[] positives, int bin0) {
        BaseUnits baseUnits = getColumn(column).getUnits();
        BaseUnit storeUnit = baseUnits.getStoreUnit();
        BaseUnit displayUnit = baseUnits.getDisplayUnit();
        synchronized (mLock) {
            return mReadings.getHistogramCells(column, mean, std, bins, storeUnit.getNativeUnit(), displayUnit.getNativeUnit(), bin0, positives);
        }
    }

    /**
     * Maps the n-th valid reading to its row number through the native store.
     */
    public int getRowForValid(int valid) {
        synchronized (mLock) {
            return  mReadings.getRowForValid(valid);
        }
    }

    /**
     * Allocates a reading for the purpose of reading data.
     * @return A NativeReading object used to as the conduit between Java and C for reading data.
     */
    public NativeReading allocateReading() {
        // The reading is sized to the current column count and tied to this batch; it is filled by
        // getReading or by the addReading methods.
        return new NativeReading(getColumnCount(), this);
    }

    public void getReading(int row, NativeReading readingContents) {
        synchronized (mLock) {
            mReadings.getReading(row, readingContents);
        }
    }

    public void getStatistics(int column, NativeStatistic statistic) {
        synchronized (mLock) {
            mReadings.getStatistics(column, statistic);
        }
    }

    /**
     * Returns the headers modified after maxVersion, so 0 if you want all.
     * @param maxVersion
     * @return
     */
    public  HashMap<String, BatchHeader> getHeaders(int maxVersion) {
        // Returns a new map but shares the BatchHeader objects. Header versions start at 1, so a
        // maxVersion of 0 returns every header.
        HashMap<String, BatchHeader> headers = new HashMap<>();

        synchronized (mLock) {
            for (Map.Entry<String, BatchHeader> entry : mHeaders.entrySet()) {
                BatchHeader batchHeader = entry.getValue();
                if (batchHeader.getModified() > maxVersion) {
                    headers.put(entry.getKey(), batchHeader);
                }
            }
        }
        return headers;
    }

    /**
     * Same filtering as getHeaders, applied to the per-column headers, with MultiKey keys.
     */
    public  HashMap<MultiKey, BatchHeader> getColumnHeaders(int maxVersion) {
        HashMap<MultiKey, BatchHeader> headers = new HashMap<>();

        synchronized (mLock) {
            for (Map.Entry<MultiKey, BatchHeader> entry : mColumnHeaders.entrySet()) {
                BatchHeader batchHeader = entry.getValue();
                if (batchHeader.getModified() > maxVersion) {
                    headers.put(entry.getKey(), batchHeader);
                }
            }
        }
        return headers;
    }

    /**
     * Get the photos modified since maxVersion, as a new map.
     * @param maxVersion
     * @return
     */
    public HashMap<Integer, BatchPhoto> getPhotos(int maxVersion) {
        // Entries whose photo version is above maxVersion, in a new map that shares the BatchPhoto
        // objects.
        HashMap<Integer, BatchPhoto > photos = new HashMap<>();

        synchronized (mLock) {
            for (Map.Entry<Integer, BatchPhoto> entry : mPhotos.entrySet()) {
                BatchPhoto photo = entry.getValue();
                if (photo.getModified() > maxVersion) {
                    photos.put(entry.getKey(), photo);
                }
            }
        }
        return photos;
    }

    /**
     * Returns a copy of the readings modified since maxVersion.
     * @param maxVersion
     * @return
     */
    public NativeReadings getReadings(int maxVersion) {
        // Builds a separate store with the same column count and blob type and copies in the
        // readings above maxVersion, so the caller gets its own store while this batch keeps its
        // own.
        synchronized (mLock) {
            NativeReadings readings = new NativeReadings(mColumns.size(), mReadings.getBlobType());
            readings.copyFrom(mReadings, maxVersion);
            return readings;
        }
    }

    public ArrayList<SubBatch> getSubBatches() {
        synchronized (mLock) {
            // A new list so callers can iterate it without holding mLock; the SubBatch objects are
            // the same ones this batch keeps.
            return new ArrayList<>(mSubBatches);
        }
    }

    /**
     * Incoming entries replace local ones with the same key, and the counter rises to the highest
     * incoming version. Example: local 3 and incoming versions up to 7 set it to 7, so the next
     * local setHeaderItem writes version 8.
     */
    public void setUpdatedHeaders(HashMap<String, BatchHeader> updatedHeaders) {
        synchronized (mLock) {
            mHeaders.putAll(updatedHeaders);
            Iterator<BatchHeader> it = updatedHeaders.values().iterator();
            while (it.hasNext()) {
                BatchHeader header = it.next();
                mHeaderModified = Math.max(mHeaderModified, header.getModified());
            }
        }
    }

    /**
     * Same merge as setUpdatedHeaders, applied to the column headers and their counter.
     */
    public void setUpdatedColumnHeaders(HashMap<MultiKey, BatchHeader> updatedColumnHeaders) {
        synchronized (mLock) {
            mColumnHeaders.putAll(updatedColumnHeaders);
            Iterator<BatchHeader> it = updatedColumnHeaders.values().iterator();
            while (it.hasNext()) {
                BatchHeader header = it.next();
                mColumnHeaderModified = Math.max(mColumnHeaderModified, header.getModified());
            }
        }
    }


    /**
     * Set the mode behaviour appropriate for the behaviour of this batch.
     * @param collect
     */
    public void setCollectMode(boolean collect) {
        // Only passes the flag to the native store.
        synchronized (mLock) {
            mReadings.setCollectMode(collect);
        }
    }

    public void setUpdatedReadings(NativeReadings updatedReadings) {
        synchronized (mLock) {
            // Copy everything when empty, otherwise merge the partial update.
            if (mReadings.getRowCount() == 0) {
                // -1 is passed as the version so that every reading in the update is copied.
                mReadings.copyFrom(updatedReadings,  -1);
            } else {
                mReadings.updateFromPartial(updatedReadings);
            }
            // The extra batch info is refreshed after each update, so subclass values reach the
            // native store with the new readings.
            byte[] info = getExtraBatchInfo();
            mReadings.setBatchInfo(info);
        }
    }

    /**
     * Copies only statistics, then refreshes the batch info. The increment takes the counter from
     * -1 to 0 on the first call, which is what isSynced checks.
     */
    public void setUpdatedStatistics(NativeReadings updatedReadings) {
        synchronized (mLock) {
            mReadings.copyStatisticsFrom(updatedReadings);
            byte[] info = getExtraBatchInfo();
            mReadings.setBatchInfo(info);
            mStatisticModified++;
        }
    }

    public int getReadingModified() {
        synchronized (mLock) {
            return mReadings.getMaxModified();
        }
    }

    public int getStatisticModified() {
        synchronized (mLock) {
             return mStatisticModified;
        }
    }

    public int getHeaderModified() {
        synchronized (mLock) {
            return mHeaderModified;
        }
    }

    public int getColumnHeaderModified() {
        synchronized (mLock) {
            return mColumnHeaderModified;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside mColumns.
     */
    public BatchColumn getColumn(int i) {
        synchronized (mLock) {
            return mColumns.get(i);
        }
    }

    public int getPhotoCount() {
        synchronized (mLock) {
            return mPhotos.size();
        }
    }

    /**
     * Updates any photos in the list that are different from the current ones and sets the photo modified to the maximum
     * of any modified of each new one found.
     * @param updatedPhotos
     */
    public void setUpdatedPhotos(HashMap<Integer, BatchPhoto> updatedPhotos, boolean resetMaxVersion) {
        // With resetMaxVersion set, existing photos are dropped before merging, so only the
        // incoming ones remain. The photo counter rises to the highest incoming version, but is
        // not lowered by the reset.
        synchronized (mLock) {
            if (resetMaxVersion) {
                mPhotos.clear();
            }
            mPhotos.putAll(updatedPhotos);
            Iterator<BatchPhoto> it = updatedPhotos.values().iterator();
            while (it.hasNext()) {
                BatchPhoto photo = it.next();
                mPhotoModified = Math.max(mPhotoModified, photo.getModified());
            }

            // now reinforce the sort order.
            // we'll do this simplisticly by collecting up the sort order first.
            TreeMap<Integer, Integer> sortedPhotos = new TreeMap<>();
            // Positions are collected in a TreeMap so they can be read back in ascending order.
            Iterator<Map.Entry<Integer, BatchPhoto>> mit = mPhotos.entrySet().iterator();

            while (mit.hasNext()) {
                Map.Entry<Integer, BatchPhoto> entry = mit.next();
                sortedPhotos.put(entry.getValue().getPosition(), entry.getKey());
            }
            // Renumbers positions from 0 with no gaps, keeping their order. Example: positions 2,
            // 5 and 9 become 0, 1 and 2. The renumbering does not change the photos' versions.
            int i = 0;
            for (Map.Entry<Integer, Integer> entry : sortedPhotos.entrySet())
            {
                mPhotos.get(entry.getValue()).setPosition(i++);
            }
        }
    }

    public BatchPhoto getPhoto(int id) {
        synchronized (mLock) {
            return mPhotos.get(id);
        }
    }

    /**
     * Linear scan of every photo; returns null when no photo has that position.
     */
    public BatchPhoto getPhotoViaPosition(int position) {
        synchronized (mLock) {
            Iterator<BatchPhoto> iter = mPhotos.values().iterator();

            while(iter.hasNext()) {
                BatchPhoto photo = iter.next();
                if (photo.getPosition() == position) return photo;
            }
        }
        return null;
    }

    /**
     * Same scan as getPhotoViaPosition, but it returns the photo's id, or -1 when none matches.
     */
    public int getPhotoPositionId(int position) {
        synchronized (mLock) {
            Iterator<Map.Entry<Integer, BatchPhoto>> iter = mPhotos.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<Integer, BatchPhoto> entry = iter.next();
                if (entry.getValue().getPosition() == position) return entry.getKey();
            }
        }
        return -1;
    }

    public int getPhotoModified() {
        synchronized (mLock) {
            return mPhotoModified;
        }
    }


    /**
     * Issues the next photo version, starting at 1 the first time; deletePhoto uses it to mark
     * moved photos as changed.
     */
    public int getNextPhotoModified() {
        synchronized (mLock) {
            if (mPhotoModified == -1) mPhotoModified = 0;
            return ++mPhotoModified;
        }
    }

    public int getGlobalModified() {
        synchronized (mLock) {
            return mGlobalModified;
        }
    }

    public void setGlobalModified(int value) {
        synchronized (mLock) {
            mGlobalModified = value;
        }
    }

    /**
     * Records the id for getPhotosToDelete and closes the gap in positions. Example: positions 0,
     * 1 and 2, deleting the one at 1, leaves 0 and 1. Each moved photo gets a new version so that
     * getPhotos reports it. An unknown id changes nothing.
     */
    public void deletePhoto(int id) {
        synchronized (mLock) {
            BatchPhoto removed = mPhotos.get(id);
            if (removed != null) {
                int position = removed.getPosition();
                mPhotosToDelete.add(id);
                mPhotos.remove(id);
                // We also need to adjust the position.
                Iterator<BatchPhoto> it = mPhotos.values().iterator();
                while (it.hasNext())
                {

                    BatchPhoto photo = it.next();
                    if (photo.getPosition() > position)
                    {
                        photo.setPosition(photo.getPosition() - 1);
                        photo.setModified(getNextPhotoModified());
                    }
                }
            }
        }
    }

    /**
     * The new id is one more than the largest existing id, or 0 when there are none. The photo's
     * position and version are left as the caller set them.
     */
    public void addPhoto(BatchPhoto photo) {
        synchronized (mLock) {
            // we need to ensure the index is the max.
            Iterator<Integer> it = mPhotos.keySet().iterator();
            int index = -1;
            while (it.hasNext())
            {
                index = Math.max(index, it.next());
            }
            mPhotos.put(index + 1, photo);
        }
    }

    /**
     * Returns a copy, so the caller's list is unaffected by the optional clear that follows.
     */
    public ArrayList<Integer> getPhotosToDelete(boolean clear) {
        synchronized (mLock) {
            ArrayList<Integer> dc = new ArrayList<>(mPhotosToDelete);
            if (clear) mPhotosToDelete.clear();
            return dc;
        }
    }

    /**
     * Column-header keys for each limit; the enabled flag and the value are kept under separate
     * keys.
     */
    protected  String getLimitEnabledColumnHeader(BatchLimitTypes limitType) {
        switch (limitType) {
            case NOMINAL_LIMIT:
                return "NOMINAL_LIMIT_ENABLED";
            case LOW_LIMIT:
                return "LOW_LIMIT_ENABLED";
            case HIGH_LIMIT:
                return  "HIGH_LIMIT_ENABLED";
        }
        throw new RuntimeException("getLimitEnabledColumnHeader Invalid Limit");
    }

    protected  String getLimitValueColumnHeader(BatchLimitTypes limitType) {
        switch (limitType) {
            case NOMINAL_LIMIT:
                return "NOMINAL_LIMIT_VALUE";
            case LOW_LIMIT:
                return "LOW_LIMIT_VALUE";
            case HIGH_LIMIT:
                return  "HIGH_LIMIT_VALUE";
        }
        throw new RuntimeException("getLimitValueColumnHeader Invalid Limit");
    }

    /**
     * The flag is stored as one Base64-encoded byte; a decode error or an empty result reads as
     * not enabled.
     */
    public boolean getLimitEnabled(int columnIndex, BatchLimitTypes limitType) {
        byte[] limitEnabled;
        try {
            limitEnabled= Base64.decode(getColumnHeaderItem(columnIndex, getLimitEnabledColumnHeader(limitType)));
        } catch (IOException e) {
            return false;
        }
        return limitEnabled.length > 0  &&  MiscUtil.byteToBoolean(limitEnabled[0]);
    }

    /**
     * Reads a double from its Base64 bytes; a decode error or empty bytes reads as 0.
     */
    public double getLimitValue(int columnIndex, BatchLimitTypes limitType) {
        byte[] limitValue;
        try {
            limitValue= Base64.decode(getColumnHeaderItem(columnIndex, getLimitValueColumnHeader(limitType)));
        } catch (IOException e) {
            return 0;
        }
        return limitValue.length > 0 ? MiscUtil.byteArrayToDouble(limitValue) : 0;
    }

    /**
     * Built from the runtime class name, so each subclass gets its own preference key.
     */
    public String getDisplayStatisticsPrefKey() {
        return getClass().getSimpleName() + "Statistics";
    }
    /*
     OFFSET VALUE
     Format [V] - Base64 (Double)
     */

    public void setAltOffset(int columnIndex, double value) {
        // The double is turned into bytes by MiscUtil and then into Base64 text; getAltOffsetValue
        // reverses both steps.
        setColumnHeaderItem(columnIndex, HEADER_ALT_OFFSET_VALUE, Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    public double getAltOffsetValue(int columnIndex) {
        byte[] altOffsetValue;
        try {
            altOffsetValue = Base64.decode(getColumnHeaderItem(columnIndex, HEADER_ALT_OFFSET_VALUE));
        } catch (IOException e) {
            return 0;
        }
        return altOffsetValue.length > 0 ? MiscUtil.byteArrayToDouble(altOffsetValue) : 0;
    }




    /**
     * Same encoding as setAltOffset, under the main offset key.
     */
    public void setOffset(int columnIndex, double value) {
        setColumnHeaderItem(columnIndex, HEADER_OFFSET_VALUE, Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    public double getOffsetValue(int columnIndex) {
        byte[] offsetValue;
        try {
            offsetValue = Base64.decode(getColumnHeaderItem(columnIndex, HEADER_OFFSET_VALUE));
        } catch (IOException e) {
            return 0;
        }
        return offsetValue.length > 0 ? MiscUtil.byteArrayToDouble(offsetValue) : 0;
    }


    /**
     * Stores the flag as one byte in Base64, which getLimitEnabled reads back from the first
     * decoded byte.
     */
    public void setLimitEnabled(int columnIndex, BatchLimitTypes limitType, boolean value) {
        setColumnHeaderItem(columnIndex, getLimitEnabledColumnHeader(limitType), Base64.encodeBytes(new byte[] { MiscUtil.booleanToByte(value) }));
    }

    public void setLimitValue(int columnIndex, BatchLimitTypes limitType, double value) {
        setColumnHeaderItem(columnIndex, getLimitValueColumnHeader(limitType), Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    /**
     * By default the same localised label as getLimitName.
     */
    public String getAlternativeLimitName(BatchLimitTypes limitType) {
        return getLimitName(limitType);
    }

    public int getDeleteAfterAndIncludingRow() {
        synchronized (mLock) {
            return mDeleteAfterAndIncludingRow;
        }
    }

    /**
     * Truncates the readings to the first row rows. One reading is removed from the last sub-batch
     * per dropped row, and a sub-batch that empties is removed, so later removals move to the one
     * before it. Example: 10 rows and row 7 give 3 removals and a row count of 7. A negative row
     * leaves the readings alone but is still recorded.
     */
    public void deleteAfterAndIncluding(final int row) {
        synchronized (mLock) {

            if (row >= 0) {
                int count = mReadings.getRowCount();

                for (int i = 0; i < count - row; i++)
                {
                    removeReadingFromLastSubBatch();
                }
                mReadings.setRowCount(row);
            }
            mDeleteAfterAndIncludingRow = row;
        }
    }

    /**
     * Appends a sub-batch; addReadingToLastSubBatch and removeReadingFromLastSubBatch only ever
     * change the one added last.
     */
    public void addSubBatch(String prefix, int count) {
        synchronized (mLock) {
            mSubBatches.add(new SubBatch(prefix, count));
        }
    }

    /**
     * Does nothing when there are no sub-batches.
     */
    public void addReadingToLastSubBatch() {
        synchronized (mLock) {
            int size = mSubBatches.size();
            if (size > 0) {
                mSubBatches.get(size - 1).increaseRowCount();
            }
        }
    }

    /**
     * Removes the last sub-batch once its count falls to zero; with no sub-batches it does
     * nothing.
     */
    public void removeReadingFromLastSubBatch() {
        synchronized (mLock) {
            int size = mSubBatches.size();
            if (size > 0) {
                if (mSubBatches.get(size - 1).decreaseRowCount() == 0) {
                    mSubBatches.remove(size - 1);
                }
            }
        }
    }

    public int getSubBatchCount() {
        synchronized (mLock) {
            return mSubBatches.size();
        }
    }

    /**
     * The extra info stored about this batch.  The returned value is passed to the native part
     * of the batch; subclasses add batch specific values.
     * @return The batch info stored for each batch.
     */
    public byte[] getExtraBatchInfo() {

        return new byte[] {};
    }

    public String getReadingDateType() {
        return "REAL";
    }


    /**
     * Two localised labels, time then location, looked up through the SDK context.
     */
    public String[] getReadingInfos() {
        Resources resources = ElcoMasterSDK.getContext().getResources();
        return new String[]{resources.getString(R.string.reading_time), resources.getString(R.string.reading_location)};
    }

    public String getReadingInfoPopupTitle() {
        return "";
    }

    public boolean hasReadingInfoPopup(int column) {
        return false;
    }

    public void showReadingInfoPopup(Activity activity, int row) {
    }

    public boolean supportsCollect() {
        return true;
    }

    public boolean hasMeanPlot() {
        return false;
    }


    /**
     * Keeps the given order and only copies into an array; updateColumnsForReading stores whatever
     * this returns.
     */
    public String[] sortColumns(ArrayList<String> columns) {

        String []result = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            result[i] = columns.get(i);
        }
        return result;
    }

    /**
     * Adds in new columns to this batch based on the values passed in.
     * @param values Adds in new columns to this batch based on the values passed in. Only values
     *               that are not NaN will add a new column.
     */
    public void updateColumnsForReading(double values[]) {
        // values is indexed by data column and needs at least as many entries as there are data
        // columns. Ids of non-NaN values that are not yet visible are appended after the current
        // visible columns. Example: visible {a}, data columns a, b, c and values {1, NaN, 2} give
        // {a, c}.
        DataColumnInfo columns[] = getDataColumns();
        ArrayList<String> valuesToAdd = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            if (!Double.isNaN(values[i])) {
                valuesToAdd.add(columns[i].getId());
            }
        }
        ArrayList<String> sortedVisibles = new ArrayList<>(Arrays.asList(getVisibleColumns()));
        for (String valueToAdd : valuesToAdd) {
            if (!sortedVisibles.contains(valueToAdd)) {
                sortedVisibles.add(valueToAdd);
            }
        }
        setVisibleColumns(sortColumns(sortedVisibles));
    }

    /**
     * Maps a grid row and column to a reading number, following the grid direction.
     * @param row
     * @param column
     * @return
     */
    public int rowColumnToReadingNumber(int row, int column) {
        // Right fills rows first and Down fills columns first. Example with 3 columns and 4 rows,
        // row 1 and column 2: Right gives 1*3+2 = 5, and Down gives 2*4+1 = 9.
        switch (getBatchGridDirection()) {

            case Right:
               return row * getBatchGridColumns() + column;

            case Down:
                return column * getBatchGridRows() + row;
        }
        return -1;
    }

    /**
     * Maps a reading number to a grid row and column, following the grid direction.
     * Use result.getRow() and result.getColumn().
     * @param readingNumber
     * @return
     */
    public RowColumnInfo readingNumberToRowColumn(int readingNumber) {
        // The inverse of rowColumnToReadingNumber. Example with 3 columns and 4 rows: Right maps 5
        // to (5/3, 5%3) = (1, 2), and Down maps 9 to (9%4, 9/4) = (1, 2). A zero grid dimension
        // makes the division throw ArithmeticException.
        switch (getBatchGridDirection()) {

            case Right:
                return new RowColumnInfo(readingNumber / getBatchGridColumns(), readingNumber % getBatchGridColumns());

            case Down:
                return new RowColumnInfo(readingNumber % getBatchGridRows(), readingNumber / getBatchGridRows());
        }
        return new RowColumnInfo(-1, -1);
    }

    public int getDefaultReadingInfo() {
        return 0;
    }

    public int getSelectedNumber() {
        synchronized (mLock) {
            return mSelectedNumber;
        }
    }

    public void setSelectedNumber(int value) {
        synchronized (mLock) {
            mSelectedNumber = value;
        }
    }

    /**
     * Moves to the next grid cell, wrapping round the grid.
     */
    public void nextSelectedNumber() {
        synchronized (mLock) {
            // Wraps to 0 past the last cell. Example: in a 2 by 3 grid, 5 advances to 0. With no
            // grid set, the product is 0, so it always becomes 0.
            if (++mSelectedNumber >= (getBatchGridRows() * getBatchGridColumns())) mSelectedNumber = 0;
        }
    }

    /**
     * When nothing is selected yet, selects the cell after the valid readings, wrapping round the grid.
     */
    public void initialiseSelected() {
        synchronized (mLock) {
            // Only acts when nothing is selected, the grid has cells, and there are valid
            // readings. It then selects the cell after the last valid reading, or 0 when the grid
            // is full. Example: 6 cells and 4 valid readings select 4, while 6 valid readings
            // select 0. Otherwise the selection stays -1.
            int sel = ( getBatchGridRows() * getBatchGridColumns());
            if (mSelectedNumber == -1) {
                if (sel > 0) {
                    if (getValidCount() > 0) {
                        mSelectedNumber = getValidCount();
                        if (mSelectedNumber >= sel) mSelectedNumber = 0;
                    }
                }
            }
        }
    }

    /**
     * Each direction has a numeric code and a string resource id for its label.
     */
    public enum BatchGridDirections {
        Right(0, R.string.right),
        Down(1, R.string.down);

        private final int mValue;
        private final int mNameId;

        private BatchGridDirections(int value, int nameId) {
            mValue = value;
            mNameId = nameId;
        }

        private final static Map<Integer, BatchGridDirections> intToTypeMap = new HashMap<>();
        static {
            for (BatchGridDirections type : BatchGridDirections.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        /**
         * Takes a byte code; an unknown code gives Right, the same fallback that
         * getBatchGridDirection uses for header values.
         */
        public static BatchGridDirections fromInt(byte i) {
            BatchGridDirections type = intToTypeMap.get((int)i);
            if (type == null)
                return Right;
            return type;
        }

        /**
         * Returns the code as a byte, matching what fromInt takes.
         */
        public byte getValue() {
            return (byte)mValue;
        }

        /**
         * Needs the SDK context to resolve the label.
         */
        public String getName() {
            Resources resources = ElcoMasterSDK.getContext().getResources();
            return resources.getString(mNameId);
        }
    }


    /**
     * Whether to show the given statistic.
     * @param type
     * @return
     */
    public boolean showStatistic(StatisticFormat.StatisticTypes type) {
        // Default hooks for subclasses: every statistic is shown, and there are no min or max
        // partner columns (-1), no manual live reading and no display-value statistics.
        return true;
    }

    public int getMinColumnForColumn(int i) {
        return -1;
    }

    public int getMaxColumnForColumn(int i) {
        return -1;
    }

    public boolean hasManualLiveReading() {
        return false;
    }

    public void showLiveReadingPopup(Activity activity, Location location) {

    }

    public boolean getUseDisplayValueForStats() {
        return false;
    }

    /**
     * An inner, non-static class, so it can only be created through a Batch instance;
     * readingNumberToRowColumn returns it with -1 fields when neither direction matches.
     */
    public class RowColumnInfo {
        private int mRow;
        private int mColumn;

        public RowColumnInfo(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }
        public void setRow(int value) {
            mRow = value;
        }
        public int getColumn() {
            return mColumn;
        }
        public void setColumn(int value) {
            mColumn = value;
        }
    }

    /**
     * Selects which limit a column-header key or label refers to; each constant maps to its own
     * key names.
     */
    public enum BatchLimitTypes {
        HIGH_LIMIT,
        LOW_LIMIT,
        NOMINAL_LIMIT
    }


}
