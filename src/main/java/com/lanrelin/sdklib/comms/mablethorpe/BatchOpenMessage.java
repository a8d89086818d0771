/*
 * Builds its bytes from what BatchMessage produces, then appends its own 16-bit little-endian
 * batch number.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchOpenMessage extends BatchMessage {

    private short mBatchNumber;

    @Override
    public byte[] getBytes() {
        byte[] base = super.getBytes();
        // Sized to exactly the base bytes plus two, so array() returns the full message without
        // trimming.
        ByteBuffer bb = ByteBuffer.allocate(base.length + 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(base);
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
