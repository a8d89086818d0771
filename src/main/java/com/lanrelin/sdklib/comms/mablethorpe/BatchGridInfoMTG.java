/*
 * Converts grid progress information to and from a 17-byte little-endian record: two 32-bit
 * counts, one direction byte and four 16-bit size and position values. getBytes serializes through
 * save into a fresh 512-byte buffer and returns only the bytes written. setBytes wraps the given
 * array and reads it through load in the same order.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchGridInfoMTG {
    /**
     * Values for mIncrementDirection. The byte is stored and read back as is, with no check
     * against these values.
     */
    public static final byte IncrementDirectionRight = 0;
    public static final byte IncrementDirectionDown = 1;

    /**
     * Held as a long but carried as a 32-bit int. load sign-extends it, so 0x80000000L comes back
     * as -2147483648 and only values in int range round-trip.
     */
    private long mTotalReadingsInGrid;
    private long mCurrentReadingsInGrid;
    private byte mIncrementDirection;
    /**
     * Held as an int but carried as unsigned 16-bit. 65535 is written as 0xFFFF and read back as
     * 65535 thanks to the 0xffff mask, while 70000 loses its high bits and reads back as 4464.
     */
    private int mNumberOfRows;
    private int mNumberOfColumns;
    private int mCurrentGridRow;
    private int mCurrentGridColumn;

    private ByteBuffer mByteBuffer;
    private final static int MaxMessageSize = 512;


    protected void save() {
        mByteBuffer.putInt((int)mTotalReadingsInGrid);
        mByteBuffer.putInt((int)mCurrentReadingsInGrid);
        mByteBuffer.put(mIncrementDirection);
        mByteBuffer.putShort((short)mNumberOfRows);
        mByteBuffer.putShort((short)mNumberOfColumns);
        mByteBuffer.putShort((short)mCurrentGridRow);
        mByteBuffer.putShort((short)mCurrentGridColumn);
    }

    protected void load() {
        mTotalReadingsInGrid = (long)mByteBuffer.getInt();
        mCurrentReadingsInGrid = (long)mByteBuffer.getInt();
        mIncrementDirection = mByteBuffer.get();
        mNumberOfRows = (int)mByteBuffer.getShort() & 0xffff;
        mNumberOfColumns = (int)mByteBuffer.getShort() & 0xffff;
        mCurrentGridRow = (int)mByteBuffer.getShort() & 0xffff;
        mCurrentGridColumn = (int)mByteBuffer.getShort() & 0xffff;
    }

    public byte[] getBytes() {
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        save();

        // After save the position is 17, so exactly 17 bytes are returned.
        int pos = mByteBuffer.position();
        mByteBuffer.position(0);
        byte[] b = new byte[pos];
        mByteBuffer.get(b, 0, pos);
        return b;
    }

    public void setBytes(byte[] b) {
        mByteBuffer = ByteBuffer.wrap(b);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        load();
    }

    public long getTotalReadingsInGrid() {
        return mTotalReadingsInGrid;
    }

    public void setTotalReadingsInGrid(long mTotalReadingsInGrid) {
        this.mTotalReadingsInGrid = mTotalReadingsInGrid;
    }

    public long getCurrentReadingsInGrid() {
        return mCurrentReadingsInGrid;
    }

    public void setCurrentReadingsInGrid(long mCurrentReadingsInGrid) {
        this.mCurrentReadingsInGrid = mCurrentReadingsInGrid;
    }

    public byte getIncrementDirection() {
        return mIncrementDirection;
    }

    public void setIncrementDirection(byte mIncrementDirection) {
        this.mIncrementDirection = mIncrementDirection;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public void setNumberOfRows(int mNumberOfRows) {
        this.mNumberOfRows = mNumberOfRows;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    public void setNumberOfColumns(int mNumberOfColumns) {
        this.mNumberOfColumns = mNumberOfColumns;
    }

    public int getCurrentGridRow() {
        return mCurrentGridRow;
    }

    public void setCurrentGridRow(int mCurrentGridRow) {
        this.mCurrentGridRow = mCurrentGridRow;
    }

    public int getCurrentGridColumn() {
        return mCurrentGridColumn;
    }

    public void setCurrentGridColumn(int mCurrentGridColumn) {
        this.mCurrentGridColumn = mCurrentGridColumn;
    }
}
