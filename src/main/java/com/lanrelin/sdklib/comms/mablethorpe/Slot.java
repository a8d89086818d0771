/*
 * Keeps one link's state: its protocol, sequence counters, two receive buffers, a queue of
 * outgoing messages and a table of sent messages that still await an acknowledgement. fetchMessage
 * chooses what to send next. An unacknowledged message older than one second is resent first;
 * otherwise the head of the queue goes out. Each non-immediate message it returns stays in the
 * pending table until msgAcked or msgAckAll removes it. setProtocol resets the counters and the
 * queue and drops the link state back to NoLink.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * A slot is like a port, it holds all the information about that port and which protocol has been active on it.
 */
public class Slot
{
    // private:
    private byte mSlot;
    private SlotStates mSlotState;
    private Protocols mProtocol;
    private byte mRXState;
    private SlotBuffer[] mRXBuffers = new SlotBuffer[2];
    private ArrayList<SlotMessage> mTXMessages = new ArrayList<SlotMessage>();
    /**
     * This table has one entry, so at most one non-immediate message can be awaiting an
     * acknowledgement at a time. The next one stays queued until that entry is cleared.
     */
    private TimedSlotMessage[] mTimedTXMessages = new TimedSlotMessage[1];
    private boolean mRXSI = false;// usage depends on the protocol, some use it some don't.
    private boolean mTXSI = false; // usage depends on the protocol, some use it some don't.
    private int mBuffer = 0;
    private byte mRXSequence = 0;
    private byte mTXSequence = 0;
    private byte mLastGoodSequence = 0;
    private int mLastControl = 0;

    public Slot(byte slot, Protocols protocol)
    {
        mSlot = slot;
        for(int i = 0; i < mRXBuffers.length; i++)
        {
            mRXBuffers[i] = new SlotBuffer();
        }

        // mSlotState is still null at this point, so setProtocol moves a new slot to NoLink.
        setProtocol(protocol);
    }

    public SlotStates getSlotState()
    {
        return mSlotState;
    }

    public void setSlotState(SlotStates state)
    {
        mSlotState = state;
    }

    public int getTXMessageCount()
    {
        return mTXMessages.size();
    }

    public SlotBuffer[] getRXBuffers()
    {
        return mRXBuffers;
    }

    /** This function will reset the slot to the initial state for the protocol, please use this carefully as it invalidates any slot cache. */
    public void setProtocol(Protocols protocol)
    {
        mProtocol = protocol;

        // reset the buffers etc. ready for use.
        setBuffer(0);
        setRXSequence((byte) 0);
        setTXSequence((byte) 0);
        setLastGoodSequence((byte) 0);
        setLastControl(0);

        //Clear the TX send queue
        mTXMessages.clear();

        // A Disconnected slot stays Disconnected. Any other state, including Linked, becomes
        // NoLink and has to link again.
        if(mSlotState != SlotStates.Disconnected)
        {
            mSlotState = SlotStates.NoLink;
        }
    }

    public Protocols getProtocol()
    {
        return mProtocol;
    }

    public void addTXMessage(SlotMessage data)
    {
        mTXMessages.add(data);
    }

    /**
     * Clears pending entries without resending anything. Queued messages are left in place.
     */
    public void msgAckAll()
    {
        for(int i = 0; i < mTimedTXMessages.length; i++)
        {
            mTimedTXMessages[i] = null;
        }
    }

    public boolean msgAcked(long time, byte ack)
    {
        boolean gotAck = false;

        // Runs at most two passes. The first compares ack as given; the second runs only when
        // mRXSI is set and the first pass found no match.
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < mTimedTXMessages.length; j++)
            {
                if(null != mTimedTXMessages[j])
                {
                    if(isAcked(mTimedTXMessages[j].getMessage().getSequence(), ack))
                    {
                        mTimedTXMessages[j] = null;
                        if(i > 0 && mRXSI)
                        {
                            mRXSI = false;
                        }
                        gotAck = true;
                    }
                }
            }

            if(gotAck)
            {
                break;
            }

            // this allows us to check for acks on the 128 sequence messages
            if(!mRXSI)
            {
                break;
            }
            if(ack >= 128)
            {
                break;
            }
            // Sets the high bit for the second pass. For example, ack 0x05 becomes 0x85 (-123 as a
            // byte), so a pending message with sequence 0x85 is acknowledged. A match on this pass
            // also clears mRXSI.
            ack = (byte) (0x80 | ack);
        }

        return gotAck;
    }

    public boolean isTimedOut(TimedSlotMessage message)
    {
        // Uses the elapsed time since boot, which does not jump when the wall clock changes. A
        // message becomes due for resend once more than 1000 ms have passed since its entry was
        // recorded.
        return(SystemClock.elapsedRealtime() - message.getWhen()) > 1000;
    }

    public SlotMessage fetchMessage()
    {
        int slotId = -1;
        TimedSlotMessage message = null;
        SlotMessage ret = null;

        for(int i = 0; i < mTimedTXMessages.length; i++)
        {
            if(null != mTimedTXMessages[i] && isTimedOut(mTimedTXMessages[i]))
            {
                // Every timed-out entry has its output position rewound to 0, so a resend starts
                // from the first byte. This happens even to entries that are not picked now.
                mTimedTXMessages[i].getMessage().setOutPtr(0);
                // Among the timed-out entries, the one with the smallest timestamp, meaning the
                // oldest, is resent.
                if(null != message)
                {
                    if(mTimedTXMessages[i].getWhen() < message.getWhen())
                    {
                        message = mTimedTXMessages[i];
                        slotId = i;
                    }
                }
                else
                {
                    message = mTimedTXMessages[i];
                    slotId = i;
                }
            }
        }

        //empty handed? fetch from list
        if(null != message)
        {
            ret = message.getMessage();
        }
        else
        {
            if(mTXMessages.size() > 0)
            {
                SlotMessage res = mTXMessages.get(0);

                // A non-immediate message can leave the queue only when a pending entry is free.
                // Otherwise it stays at the head and null is returned.
                if(!isImmediate(res.getMessage()))
                {
                    slotId = -1;
                    for(int i = 0; i < mTimedTXMessages.length; i++)
                    {
                        if(null == mTimedTXMessages[i])
                        {
                            slotId = i;
                            break;
                        }
                    }
                }
                else
                {
                    // Immediate messages need no pending entry. Index 0 only lets them pass the
                    // check below and is never written for them.
                    slotId = 0;
                }

                if(-1 != slotId)
                {
                    mTXMessages.remove(0);

                    ret = res;
                }
            }
        }

        // Recording a resent message again replaces its entry with a fresh timestamp, which
        // restarts its one-second timeout. Immediate messages are never recorded, so they are sent
        // once and never retried.
        if(null != ret && !isImmediate(ret.getMessage()))
        {
            mTimedTXMessages[slotId] = new TimedSlotMessage(ret);
        }

        return ret;
    }

    public int getLastControl()
    {
        return mLastControl;
    }

    public void setLastControl(int lastControl)
    {
        mLastControl = lastControl;
    }

    public byte getLastGoodSequence()
    {
        return mLastGoodSequence;
    }

    public void setLastGoodSequence(byte lastGoodSequence)
    {
        mLastGoodSequence = lastGoodSequence;
    }

    public byte getTXSequence()
    {
        return mTXSequence;
    }

    public void setTXSequence(byte TXSequence)
    {
        mTXSequence = TXSequence;
    }

    public byte getRXSequence()
    {
        return mRXSequence;
    }

    public void setRXSequence(byte RXSequence)
    {
        mRXSequence = RXSequence;
    }

    public int getBuffer()
    {
        return mBuffer;
    }

    public void setBuffer(int buffer)
    {
        mBuffer = buffer;
    }

    public boolean isTXSI()
    {
        return mTXSI;
    }

    public void setTXSI(boolean TXSI)
    {
        mTXSI = TXSI;
    }

    public boolean isRXSI()
    {
        return mRXSI;
    }

    public void setRXSI(boolean RXSI)
    {
        mRXSI = RXSI;
    }

    public byte getSlot()
    {
        return mSlot;
    }

    public byte getRXState()
    {
        return mRXState;
    }

    public void setRXState(byte RXState)
    {
        mRXState = RXState;
    }

    /** Immediate messages are sent without waiting for an ack. */
    public static boolean isImmediate(byte message)
    {
        // Returns true for exactly the codes 16, 7 and 5. fetchMessage never holds these for
        // acknowledgement or resend.
        return (16 == message || 7 == message || 5 == message);
    }

    public boolean isAcked(byte sequence, byte ack)
    {
        // Compares the signed byte values exactly. The variant with the high bit set is tried by
        // msgAcked, not here.
        return(sequence == ack);
    }
}
