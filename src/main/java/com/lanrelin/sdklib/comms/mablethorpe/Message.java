package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base message whose first two bytes are the little endian message id. An override of save or load
 * must call super first so the id stays at the front.
 */
public class Message {
    /**
     * This caps the getBytes output. Writing more than 4096 bytes throws BufferOverflowException.
     */
    private static final int MaxMessageSize = 4096;
    // protocol id data
    private short mMsg;

    // all messages have a byte buffer for the data
    protected ByteBuffer mByteBuffer;

    public short getMsg() {
        return mMsg;
    }

    public void setMsg(short msg) {
        mMsg = msg;
    }

    //------------------------------------------------------------------------------
    protected void save() {
        mByteBuffer.putShort(mMsg);
    }

    //------------------------------------------------------------------------------
    protected void load() {
        // An input shorter than 2 bytes throws BufferUnderflowException.
        mMsg = mByteBuffer.getShort();
    }

    //------------------------------------------------------------------------------
    public byte[] getBytes() {
        // allocate a byte buffer fr the maximum message size
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);

        // except bytes are always little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // serialise the data
        save();

        // get the actual serialised size
        int actualSize = mByteBuffer.position();

        // reset the byte buffer position, ready to read contents
        ((Buffer) mByteBuffer).position(0);

        // create an actual size buffer
        byte[] actualBuffer = new byte[actualSize];

        // get the contents of the byte buffer
        mByteBuffer.get(actualBuffer, 0, actualSize);

        // The array length equals the bytes written, for example 2 for a message with only an id.
        return actualBuffer;
    }

    //------------------------------------------------------------------------------
    public void setBytes(byte[] byteBuffer) {
        // wrap the buffer in a bytebuffer
        mByteBuffer = ByteBuffer.wrap(byteBuffer);

        // ALL bytes contain all internals as little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // de-serialise
        load();
    }
}
