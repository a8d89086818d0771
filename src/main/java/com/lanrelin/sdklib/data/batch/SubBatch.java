/*
 * A named group of rows with a running row count. Every read and write holds the per-instance
 * lock, so increments and decrements from different threads don't interleave. increaseRowCount and
 * decreaseRowCount return the updated count, and the count is not stopped from going below zero.
 */
package com.lanrelin.sdklib.data.batch;

public class SubBatch {

    protected String mName;
    protected int mRowCount;
    protected Object mLock = new Object();

    public SubBatch (String name, int rowCount) {
        this.mName = name;
        this.mRowCount = rowCount;
    }

    public String getName() {
        synchronized (mLock) {
            return mName;
        }
    }

    public void setName(String name) {
        synchronized (mLock) {
            mName = name;
        }
    }

    public int getRowCount() {
        synchronized (mLock) {
            return mRowCount;
        }
    }

    public void setRowCount(int rowCount) {
        synchronized (mLock) {
            mRowCount = rowCount;
        }
    }

    public int increaseRowCount() {
        synchronized (mLock) {
            // The pre-increment returns the new value; for example, 4 becomes 5 and 5 is returned.
            return ++mRowCount;
        }
    }

    public int decreaseRowCount() {
        synchronized (mLock) {
            return --mRowCount;
        }
    }
}
