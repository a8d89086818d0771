package com.lanrelin.sdklib.comms.mablethorpe;

import android.os.SystemClock;

/**
 * Timed slot message, used mainly so we know if we get a time out for non immediate messages so the message can be resent.
 */
public class TimedSlotMessage
{
    private SlotMessage mMessage;
    private long mWhen;

    public TimedSlotMessage(SlotMessage message)
    {
        mMessage = message;
        // Stamped with elapsedRealtime at creation. Slot resends after 1000 ms and picks the
        // smallest mWhen first.
        mWhen = SystemClock.elapsedRealtime();
    }

    public SlotMessage getMessage()
    {
        return mMessage;
    }

    public void setMessage(SlotMessage message)
    {
        mMessage = message;
    }

    public long getWhen()
    {
        return mWhen;
    }

    public void setWhen(long when)
    {
        mWhen = when;
    }
}
