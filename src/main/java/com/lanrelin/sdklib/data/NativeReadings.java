/*
 * Wraps a handle from Native.create for a readings table with a given column count and blob type,
 * and passes each row, statistics, chart and histogram call to Native with that handle. Where
 * Native reports failure with false, the wrapper throws NativeReadingsException instead. mHasRows
 * records whether rows were added or copied in, so freeRows calls Native.freeRows at most once per
 * fill. close frees the rows first, then destroys the handle and sets it to 0, and finalize calls
 * close.
 */
package com.lanrelin.sdklib.data;

public class NativeReadings {
    /**
     * Blob type codes go to the constructor and from there to Native.create; getBlobType hands the
     * same value back.
     */
    public static int BLOB_NONE = 0;
    public static int BLOB_ADHESION = 1;
    public static int BLOB_SURFACECLEANLINESS = 2;

    public static int UNIT_MM = 1;
    /**
     * UNIT_MICRON is 0 and UNIT_MM is 1, so the numeric codes do not follow the order the units
     * are declared in.
     */
    public static int UNIT_MICRON = 0;
    public static int UNIT_MILS = 2;
    public static int UNIT_INCH = 3;

    public static int UNIT_PERCENT = 4;

    public static int UNIT_CELSIUS = 5;
    public static int UNIT_FAHRENHEIT = 6;
    public static int UNIT_CELSIUS_RELATIVE = 7;
    public static int UNIT_FAHRENHEIT_RELATIVE = 8;
    public static int UNIT_GRAMS_PER_KILOGRAM = 9;
    public static int UNIT_GRAINS_PER_POUND = 10;

    public static int UNIT_OTHER = 11;

    public static int UNIT_MICROGRAMS_PER_CENTIMETRE_SQUARED = 12;
    public static int UNIT_MILIGRAMS_PER_METRE_SQUARED = 13;
    public static int UNIT_MICROSIEMENS_PER_CENTIMETRE = 14;
    public static int UNIT_MILISIEMENS_PER_CENTIMETRE = 15;
    public static int UNIT_PARTS_PER_MILLION = 16;
    public static int UNIT_PERCENT_SALINITY = 17;
    public static int UNIT_MEGAPASCALS = 18;
    public static int UNIT_POUNDS_PER_SQUARE_INCH = 19;
    public static int UNIT_NEWTON = 20;
    public static int UNIT_NEWTON_PER_MILIMETRE_SQUARED = 21;

    public static int UNIT_GLOSS = 22;
    public static int UNIT_REFLECTANCE = 23;
    public static int UNIT_HAZE = 24;
    public static int UNIT_DOI = 25;
    public static int UNIT_LOGHAZE = 26;
    public static int UNIT_RSPEC = 27;
    public static int UNIT_RIQ = 28;
    public static int UNIT_METRES_PER_SECOND = 29;
    public static int UNIT_INCHES_PER_MICROSECOND = 30;

    /**
     * A handle of 0 means there is none: the constructor rejects 0 and close sets it back to 0.
     */
    private long mHandle;
    private int mBlobType;
    /**
     * Set only after a successful addReading or copied from the source in copyFrom; freeRows
     * clears it.
     */
    private boolean mHasRows = false;

    public NativeReadings(int columnCount, int blobType)
    {
        mBlobType = blobType;
        mHandle = Native.create(columnCount, blobType);
        // Throwing here means no instance is ever built with a zero handle.
        if(mHandle == 0)
            throw new NativeReadingsException("Unable to allocate native readings");
    }

    @Override
    protected void finalize()
    {
        close();
    }

    public void freeRows(){
        // The flag guard means a second freeRows, or one after close, does nothing until rows are
        // added again.
        if(mHasRows) {
            mHasRows = false;
            Native.freeRows(mHandle);
        }
    }

    public void close()
    {
        // Rows are freed before the handle is destroyed, because freeRows passes mHandle, which is
        // zeroed just below.
        freeRows();
        // The zero check makes close safe to repeat, for example an explicit close followed later
        // by finalize.
        if(mHandle != 0) {
            Native.destroy(mHandle);
            mHandle = 0;
        }
    }

    public void getReading( int row, NativeReading reading )
    {
        if(!Native.getReading(mHandle, row, reading))
            throw new NativeReadingsException("Unable to get native reading");
    }

    public void addReading( NativeReading reading ){
        if(!Native.addReading(mHandle, reading))
            throw new NativeReadingsException("Unable to add native reading");
        // The flag is set only after Native succeeds, so a failed add leaves it as it was.
        mHasRows = true;
    }

    public void updateReading( int row, NativeReading reading ){
        if(!Native.updateReading(mHandle, row, reading))
            throw new NativeReadingsException("Unable to update native reading");
    }

    public int getRowCount(){
        return Native.getRowCount(mHandle);
    }

    public void setRowCount( int rowCount){
        Native.setRowCount(mHandle, rowCount);
    }

    public void setBatchInfo( byte[] batchInfo ){
        Native.setBatchInfo( mHandle, batchInfo );
    }

    public int getValidCount(){
        return Native.getValidCount(mHandle);
    }
    public int getMaxModified(){
        return Native.getMaxModified(mHandle);
    }
    public void updateFromPartial( NativeReadings partial ){
        if(!Native.updateFromPartial(mHandle, partial.mHandle))
            throw new NativeReadingsException("Unable to update from native readings");
    }
    public void copyFrom( NativeReadings from, int limit ) {
        // Native.copy takes the source handle first and the destination second; limit is passed
        // through unchanged.
        if(!Native.copy( from.mHandle, mHandle, limit ))
            throw new NativeReadingsException("Unable to copy readings from native readings");
        // The flag is taken from the source, so a later freeRows here reaches Native only if the
        // source had rows flagged.
        mHasRows = from.mHasRows;
    }

    public void updateStatistics( int row, NativeStatisticHelper statisticHelper)
    {
        if(!Native.updateStatistics( mHandle, row, statisticHelper ))
            throw new NativeReadingsException("Unable to update the statistics");
    }

    public void getStatistics( int column, NativeStatistic statistic)
    {
        if(!Native.getStatistics( mHandle, column, statistic ))
            throw new NativeReadingsException("Unable to get the statistics");

        // The valid count is overwritten after Native fills the statistic, so it always shows this
        // table's getValidCount at the time of the call.
        statistic.setValidCount( getValidCount() );
    }

    public void copyStatisticsFrom( NativeReadings rhs ){
        // rhs is the source and this object the destination, the same order as in copyFrom.
        if(!Native.copyStatistics( rhs.mHandle, mHandle ))
            throw new NativeReadingsException("Unable to statitics copy from native readings");
    }

    public int getRowForValid( int currentRow ){
        return Native.getRowForValid(mHandle, currentRow);
    }

    public int getMinMaxForChart( int valueColumn, int xMin, int xMax, float chartLow, float chartHigh, int chartWidth, int chartHeight, float[] xPixels, float[] yPixels, float[] xThumbnailPixels, float[] yThumbnailPixels ){
        // The caller supplies the four pixel arrays and Native writes into them; the int result is
        // returned without being checked.
        return Native.getMinMaxForChart(mHandle, valueColumn, xMin, xMax, chartLow, chartHigh, chartWidth, chartHeight, xPixels, yPixels, xThumbnailPixels, yThumbnailPixels);
    }

    public boolean getHistogramCells( int column, double minimum, double maximum, int minRow, int maxRow, int xCellCount, int yCellCount, int[] cellData ){
        return Native.getHistogramCells(mHandle, column, minimum, maximum, minRow, maxRow, xCellCount, yCellCount, cellData);
    }

    public void setCollectMode( boolean collectMode ){
        Native.setCollectMode( mHandle, collectMode );
    }

    public int getBlobType(){
        // Kept on the Java side from the constructor, so no Native call is made.
        return mBlobType;
    }
}
