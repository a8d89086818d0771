package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * Adds a batch number to BatchMessage, but save() and load() do not carry it.
 */
public class BatchOpenMessage extends BatchMessage {

    private short mBatchNumber;

    @Override
    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.wrap(super.getBytes());
        bb.putShort(mBatchNumber);
        return bb.array();
    }

    public short getBatchNumber() {
        return mBatchNumber;
    }

    public void setBatchNumber(short mBatchNumber) {
        this.mBatchNumber = mBatchNumber;
    }
}
