/*
 * Extends Message with one 16-bit batch number, which save writes after the Message fields and
 * load reads back from the same place.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchNumberMessage extends Message {
    private short mBatchNumber;

    public short getBatchNumber() {
        return mBatchNumber;
    }

    public void setBatchNumber(short mBatchNumber) {
        this.mBatchNumber = mBatchNumber;
    }

    @Override
    public void save() {
        super.save();
        mByteBuffer.putShort(mBatchNumber);
    }

    @Override
    public void load() {
        super.load();
        mBatchNumber = mByteBuffer.getShort();
    }
}
