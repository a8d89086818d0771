/*
 * Holds one slot's byte buffer along with an input position and an end-of-message index.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Used to abstract the read and write buffers for a slot.
 */
public class SlotBuffer
{
    // private:
    private byte[] mBuffer;
    private int mInPtr;
    private int mEndOfMessage;

    public SlotBuffer()
    {
        // The default size is 1280 bytes, but setBuffer can swap in any array, so its length is
        // not fixed.
        mBuffer = new byte[1280];
        mInPtr = 0;
        mEndOfMessage = 0;
    }

    public byte[] getBuffer()
    {
        return mBuffer;
    }

    public void setBuffer(byte[] buffer)
    {
        mBuffer = buffer;
    }

    public int getInPtr()
    {
        return mInPtr;
    }

    public void setInPtr(int inPtr)
    {
        mInPtr = inPtr;
    }

    public int getEndOfMessage()
    {
        return mEndOfMessage;
    }

    public void setEndOfMessage(int endOfMessage)
    {
        mEndOfMessage = endOfMessage;
    }
}
