package com.lanrelin.sdklib.comms.mablethorpe;

/** Remote Control Value Message derived from the base |RemoteControlDescriptionMessage|
 *
 * -- |RemoteControlDescriptionMessage| | -------------------------------------------- | Base |
 * RemoteControlDescriptionMessage | | value | byte[] | The value length is set with setValueSize. |
 * -------------------------------------------- */
public class RemoteControlValueMessage extends RemoteControlDescriptionMessage
{
    // private:
    private byte[] mValue;

    @Override
    public void load()
    {
        super.load();
        // Both load and save need setValueSize first. The length is taken from the array, and a
        // null array throws NullPointerException.
        mByteBuffer.get(mValue);
    }

    @Override
    public void save()
    {
        super.save();
        mByteBuffer.put(mValue);
    }

    public void setValueSize(int size)
    {
        // Replaces the array, so set the size before filling getValue().
        mValue = new byte[size];
    }

    public byte[] getValue()
    {
        return mValue;
    }
}
