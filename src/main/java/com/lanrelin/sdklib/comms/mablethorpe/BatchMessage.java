/*
 * Extends Message with two 16-bit counts, appended to the shared buffer after whatever Message
 * writes and read back after Message's own fields.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchMessage extends Message {
    private short mPortionCount;
    private short mBatchCount;

    public short getPortionCount() {
        return mPortionCount;
    }

    public void setPortionCount(short mPortionCount) {
        this.mPortionCount = mPortionCount;
    }

    public short getBatchCount() {
        return mBatchCount;
    }

    public void setBatchCount(short mBatchCount) {
        this.mBatchCount = mBatchCount;
    }

    @Override
    public void save() {
        super.save();
        // The wire order is batch count, then portion count, the reverse of the field order. load
        // follows the same order.
        mByteBuffer.putShort(mBatchCount);
        mByteBuffer.putShort(mPortionCount);
    }

    @Override
    public void load() {
        super.load();
        mBatchCount = mByteBuffer.getShort();
        mPortionCount = mByteBuffer.getShort();
    }
}
