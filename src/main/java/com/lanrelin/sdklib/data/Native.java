/*
 * Declares the JNI entry points of the native library loaded when the class is first initialised.
 * create returns a long, and every other method takes a long as its first argument, which is
 * passed back to the native side on each call. The class only forwards calls, holds no Java state
 * and cannot be instantiated.
 */
package com.lanrelin.sdklib.data;

public final class Native {
    static {
        // The library loads once, during class initialisation, before any native method can run;
        // if it cannot be found, the first use of Native throws UnsatisfiedLinkError.
        System.loadLibrary("elcomastersdk");
    }
    /**
     * The private constructor stops instances from being created, because every member is static.
     */
    private Native() {}

    /**
     * Each method's behaviour is defined in the native library, and the Java side forwards its
     * arguments unchanged.
     */
    public static native int getMaxModified(long handle);

    /**
     * The returned long is the value that destroy and the other methods take as their first
     * argument.
     */
    public static native long create(int numColumns, int numRows);

    public static native void destroy(long handle);

    public static native boolean copy(long handle, long target, int columns);

    public static native boolean copyStatistics(long handle, long target);

    public static native void setRowCount(long handle, int numRows);

    public static native int getRowCount(long handle);

    public static native int getValidCount(long handle);

    public static native int getRowForValid(long handle, int index);

    public static native void setCollectMode(long handle, boolean mode);

    /**
     * The NativeReading argument is passed by reference, so the native side receives the caller's
     * object itself.
     */
    public static native boolean getReading(long handle, int rowToRead, NativeReading reading);

    public static native boolean getReadings(long handle, long target, int handle2);

    public static native boolean updateReading(long handle, int rowToUpdate, NativeReading reading);

    public static native boolean addReading(long handle, NativeReading reading);

    public static native boolean getStatistics(long handle, int column, NativeStatistic statistics);

    public static native boolean saveReadings(long handle, long target, int handle2);

    public static native boolean updateFromPartial(long handle, long target);

    public static native void setBatchInfo(long handle, byte[] batchInfo);

    public static native void freeRows(long handle);

    public static native boolean updateStatistics(long handle, int column, NativeStatisticHelper statistics);

    public static native int getMinMaxForChart(long handle, int column, int validStartIndex, int validEndIndex, float scalex, float scaley, int pathStartIndex, int numPathIndices, float[] minArray, float[] maxArray, float[] xArray, float[] yArray);

    public static native boolean getHistogramCells(long handle, int column, double minRange, double maxRange, int numSlices, int trendStartIndex, int trendEndIndex, int validStartIndex, int[] heightArray);
}
