package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Used to contain a message for the slot without the slot number being in the message payload, this is so we don't have to re-form the message when we get
 * an ack from the protocol.
 */
public class SlotMessage
{
    // private:
    private byte mSlot;
    private byte mMessage;
    /**
     * Compared with incoming acks by Slot.isAcked.
     */
    private byte mSequence;
    private byte mPriority;
    /**
     * How far the payload has been sent; Slot.fetchMessage rewinds it to 0 before a resend.
     */
    private int mOutPtr;
    private byte[] mPayload;

    public SlotMessage(byte slot, byte message, byte sequence, byte priority, int size)
    {
        mSlot = slot;
        mMessage = message;
        mPriority = priority;
        mSequence = sequence;

        // A size of 0 leaves the payload null, so readers must check for null before using it.
        if(size != 0)
        {
            mPayload = new byte[size];
        }
        else
        {
            mPayload = null;
        }

        mOutPtr = 0;
    }

    public byte getSlot()
    {
        return mSlot;
    }

    public void setSlot(byte slot)
    {
        mSlot = slot;
    }

    public byte getMessage()
    {
        return mMessage;
    }

    public void setMessage(byte message)
    {
        mMessage = message;
    }

    public byte getSequence()
    {
        return mSequence;
    }

    public void setSequence(byte sequence)
    {
        mSequence = sequence;
    }

    public byte getPriority()
    {
        return mPriority;
    }

    public void setPriority(byte priority)
    {
        mPriority = priority;
    }

    public byte[] getPayload()
    {
        return mPayload;
    }

    public void setPayload(byte[] payload)
    {
        mPayload = payload;
    }

    public int getOutPtr()
    {
        return mOutPtr;
    }

    public void setOutPtr(int outPtr)
    {
        mOutPtr = outPtr;
    }
}
